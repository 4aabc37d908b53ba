package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped web page popup opened by a touch action; dismissDelay is in seconds.
 */
public class WebPopupProperties {
    @Expose
    public String url;
    @Expose
    public Long dismissDelay;
    @Expose
    public TitleBar titleBar;

    public static class TitleBar {
        @Expose
        public Integer color;
        @Expose
        public String caption;
        @Expose
        public boolean closeButton;
    }
}
