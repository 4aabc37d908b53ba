package com.evbetia.player.app.event.camera;

/**
 * One reading of a camera's audience counts.
 */
public interface ICameraStatus {

    boolean hasAudience();
}
