/*
 * Plain holder for the counts from one camera reply. It mirrors the twelve fields of
 * AudienceStatus so that update can copy them one to one, and every count starts at 0.
 */
package com.evbetia.player.app.audience.trumedia;

public class TruMediaCameraStatus {

    public int presenceMales = 0;
    public int presenceFemales = 0;
    public int presenceUnknown = 0;
    public int presenceChildren = 0;
    public int presenceAdults = 0;
    public int presenceSeniors = 0;
    public int viewersMales = 0;
    public int viewersFemales = 0;
    public int viewersUnknown = 0;
    public int viewersChildren = 0;
    public int viewersAdults = 0;
    public int viewersSeniors = 0;
}
