package com.evbetia.player.app;

/**
 * Told when the playing host (the viewer) pauses and resumes.
 */
public interface IPauseResumeListener {

    void onPause();

    void onResume();
}
