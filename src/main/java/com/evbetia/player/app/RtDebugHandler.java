package com.evbetia.player.app;

/**
 * Receives the actions sent through RtDebug.
 */
public interface RtDebugHandler {
    void setAction(String action);
}
