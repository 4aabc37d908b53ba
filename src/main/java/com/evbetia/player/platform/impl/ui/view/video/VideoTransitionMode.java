package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How video items take part in transitions. Every mode but OFF may show a cached first frame as a
 * cover while the player starts.
 */
public enum VideoTransitionMode {
    /** No transitions for video; the view is created at start and reports prepared at once. */
    OFF(false, true, false),
    /** The player view is created ahead, before the transition. */
    PERFORMANCE(true, false, true),
    /** Transitions run over a snapshot of the screen behind the video. */
    BACKGROUND(true, false, false),
    /** The player view is created at start and stays transparent until the video shows. */
    HIGH_COMPATIBILITY(true, true, false);

    private final boolean coverEnabled;
    private final boolean compatibilityMode;
    private final boolean createAheadMode;

    VideoTransitionMode(boolean coverEnabled, boolean compatibilityMode, boolean createAheadMode) {
        this.coverEnabled = coverEnabled;
        this.compatibilityMode = compatibilityMode;
        this.createAheadMode = createAheadMode;
    }

    public boolean isCoverEnabled() {
        return coverEnabled;
    }

    public boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    public boolean isCreateAheadMode() {
        return createAheadMode;
    }
}
