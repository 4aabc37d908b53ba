/*
 * Gson data holder for one widget action: its name, the target creative or slideshow, the optional
 * payloads for web popup, event, application launch and HTTP request, and the click reporting
 * flags.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;

/**
 * Gson-mapped action of a widget: run on touch, or by a trigger such as the end of the widget.
 */
public class ActionData {
    @Expose
    public String action;
    @Expose
    public String targetCreativeKey;
    @Expose
    public String targetSlideshowId;
    @Expose
    public Long slideshowPauseDuration;
    @Expose
    public WebPopupProperties webPopup;
    @Expose
    public TouchSendEventModel event;
    @Expose
    public TouchOpenApplicationModel application;
    @Expose
    public TouchHttpRequestModel httpRequest;
    /**
     * False when the JSON leaves the key out, because Gson builds the object through its
     * no-argument constructor, where the initialiser runs.
     */
    @Expose
    public boolean reportClicks = false;
    @Expose
    public boolean aggregateClicks = false;
    @Expose
    public String aggregateClicksName;

    /**
     * Shows only the action and its two targets, leaving the payloads out of log lines.
     */
    @Override
    public String toString() {
        return "ActionData(action=" + action + ", targetCreativeKey=" + targetCreativeKey + ", targetSlideshowId=" + targetSlideshowId + ")";
    }
}
