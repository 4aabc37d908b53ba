/*
 * Lets a source of audience data be handed the shared status to fill.
 */
package com.evbetia.player.app.audience;

public interface IAudienceProvider {
    public void setAudienceStatus(AudienceStatus audienceStatus);
}
