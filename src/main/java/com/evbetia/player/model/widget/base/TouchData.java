/*
 * Holds the touch settings for a widget, every field marked @Expose for Gson; action holds an
 * action name such as those in TouchWidgetActions.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;

public class TouchData {
    @Expose
    public WebPopupProperties webPopup;
    /**
     * Both click flags default to false when absent.
     */
    @Expose
    public boolean reportClicks = false;
    @Expose
    public boolean aggregateClicks = false;
    @Expose
    public String aggregateClicksName;
    @Expose
    public String action;
    @Expose
    public String targetSlideshowId;
    @Expose
    public String targetCreativeKey;
    /**
     * A boxed Long, so null means no pause duration was given.
     */
    @Expose
    public Long slideshowPauseDuration;

    @Expose
    public TouchSendEventModel event;
    @Expose
    public TouchOpenApplicationModel application;
    @Expose
    public TouchHttpRequestModel httpRequest;
}
