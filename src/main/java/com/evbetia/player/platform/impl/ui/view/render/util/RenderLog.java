package com.evbetia.player.platform.impl.ui.view.render.util;

import com.evbetia.player.app.conf.AppContext;

/**
 * Logging for the render threads, and the colours of the debug slice marks.
 */
public final class RenderLog {

    public static final int[] debugcolors = {
            0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff, 0xffff8000, 0xff8000ff
    };

    private RenderLog() {
    }

    public static void trace(String tag, String message) {
        if (AppContext.logger().isTrace(tag)) {
            AppContext.logger().trace(tag, message);
        }
    }

    public static void error(String tag, String message) {
        AppContext.logger().error(tag, message);
    }
}
