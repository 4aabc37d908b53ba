package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Widget that shows a web page.
 *
 * @param <T> the widget model's own type
 */
public abstract class BrowserWidgetModel<T extends BrowserWidgetModel<T>> extends WidgetModel<T> {

    @Expose
    protected String url;
    /**
     * Reload period of the page; 0 for none.
     */
    @Expose
    protected int reloadInterval;
    @Expose
    protected boolean isVideoPage;

    @Override
    public void init(int order) {
        super.init(order);
        if (getUpdateHandler() == null) {
            setNotifyUpdateHandler();
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getReloadInterval() {
        return reloadInterval;
    }

    /**
     * Whether the page plays video and needs the video-capable page view.
     */
    public boolean isVideoPage() {
        return isVideoPage;
    }

    public boolean isShowDebugInfo() {
        return false;
    }
}
