package com.evbetia.player.platform.impl.ui.view.video;

/**
 * How a looping video starts over: by the player itself, by seeking back, or by reloading the
 * player (after the old one is gone, or with the new one created ahead).
 */
public enum VideoLoopMode {
    OFF(false, false, false, false),
    DEVICE(true, true, false, false),
    REWIND(true, false, false, false),
    RELOAD_COMPATIBLE(true, false, true, false),
    RELOAD_CREATE_AHEAD(true, false, true, true);

    private final boolean loopEnabled;
    private final boolean loopByDevice;
    private final boolean loopByReload;
    private final boolean createAhead;

    VideoLoopMode(boolean loopEnabled, boolean loopByDevice, boolean loopByReload, boolean createAhead) {
        this.loopEnabled = loopEnabled;
        this.loopByDevice = loopByDevice;
        this.loopByReload = loopByReload;
        this.createAhead = createAhead;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public boolean isLoopByDevice() {
        return loopByDevice;
    }

    public boolean isLoopByReload() {
        return loopByReload;
    }

    public boolean isLoopByReloadCreateAhead() {
        return loopByReload && createAhead;
    }
}
