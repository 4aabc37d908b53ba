package com.evbetia.player.app;

/**
 * A playing host (the viewer) that tells its listeners when it pauses and resumes.
 */
public interface IPlayStateDispatcher {

    boolean isPaused();

    void addPauseResumeListener(IPauseResumeListener listener);

    void removePauseResumeListener(IPauseResumeListener listener);
}
