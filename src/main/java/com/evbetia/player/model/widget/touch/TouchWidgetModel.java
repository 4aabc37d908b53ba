/*
 * Holds the action settings of a touch area, decides whether a touch does anything, and carries
 * out the send-event action. update copies geometry and order from the creative model, then the
 * touch fields from ActionData, then the root. hasAnyEffect matches the action name against the
 * data that action needs. sendEvent sends one background HTTP POST per target player ip.
 * getHttpRequestUrl evaluates the templated request url and dispatches a content update when
 * template content changes.
 */
package com.evbetia.player.model.widget.touch;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.ActionData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchHttpRequestModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationModel;
import com.evbetia.player.model.widget.touch.data.TouchSendEventModel;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.actions.Actions;
import com.evbetia.player.ui.widget.base.IClicksReporter;
import com.evbetia.player.util.CollectionsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * Model data for touch widget
 */

public class TouchWidgetModel extends WidgetModel<TouchWidgetModel> {

    /**
     * Set only by updateTouchData, and only when clicks are reported or aggregated and the widget
     * implements IClicksReporter. For any recognised action, its presence alone makes hasAnyEffect
     * true.
     */
    public IClicksReporter clicksReporter = null;
    @Expose
    public String action;
    @Expose
    public String targetSlideshowId;
    @Expose
    public String targetCreativeKey;
    @Expose
    public WebPopupProperties webPopup;

    @Expose
    public TouchOpenApplicationModel application;

    @Expose
    public TouchSendEventModel event;
    @Expose
    public TouchHttpRequestModel httpRequest;
    @Expose
    public Long slideshowPauseDuration;
    /**
     * Passed to evaluateTemplate, so a content change in a template used by the http url
     * dispatches UPDATE_CONTENT to this model's listeners.
     */
    WidgetModel<TouchWidgetModel>.TemplateChangeListener changeListener = new WidgetModel<TouchWidgetModel>.TemplateChangeListener() {
        @Override
        public void onContentChange(CharSequence content) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
    };
    /**
     * Templates used when evaluating the http request url
     */
    private List<TemplateEngine.ITemplate> templates = new ArrayList<>(1);

    /**
     * Default constructor
     */
    public TouchWidgetModel() {
        // Starts as the creative action, which hasAnyEffect still treats as inactive until
        // targetCreativeKey is non-blank.
        this.action = Actions.ACTION_CREATIVE.getActionName();
    }

    public TouchWidgetModel(ActionData actionData, WidgetModel<?> creativeModel,
                            IWidget<?> widget) {
        update(actionData, creativeModel, widget);
    }

    public void update(ActionData actionData, WidgetModel<?> creativeModel, IWidget<?> widget) {
        // get coordinates
        if (creativeModel != null) {
            height = creativeModel.height;
            width = creativeModel.width;
            left = creativeModel.left;
            top = creativeModel.top;
            // With a null creativeModel, geometry, order and root all keep their current values.
            setOrder(creativeModel.getOrder());
        }
        // get fields
        updateTouchData(actionData, widget);

        if (creativeModel != null) {
            setRoot(creativeModel.getRoot());
        }
    }

    public void updateTouchData(ActionData actionData, IWidget<?> widget) {
        // get fields
        if (actionData != null) {
            action = actionData.action;
            targetCreativeKey = actionData.targetCreativeKey;
            targetSlideshowId = actionData.targetSlideshowId;
            slideshowPauseDuration = actionData.slideshowPauseDuration;
            webPopup = actionData.webPopup;
            event = actionData.event;
            application = actionData.application;
            httpRequest = actionData.httpRequest;
        } else {
            // Only the targets and the action are cleared here; webPopup, event, application,
            // httpRequest and slideshowPauseDuration keep their earlier values.
            this.targetSlideshowId = null;
            this.targetCreativeKey = null;
            this.action = null;
        }

        // need clicks data collecting
        if (actionData != null && (actionData.reportClicks || actionData.aggregateClicks) &&
                widget instanceof IClicksReporter) {
            clicksReporter = (IClicksReporter) widget;
        } else {
            this.clicksReporter = null;
        }

    }

    /**
     * Check if this model has any reaction on any event (clicks, etc)
     *
     * @return <bold>true</bold> if this model performs any actions or reports any data
     */
    public boolean hasAnyEffect() {
        boolean hasEffect = false;
        // An unrecognised action name yields null, so the result is false even when a clicks
        // reporter is set.
        final Actions action = Actions.getTouchWidgetActionByActionName(this.action);
        if (action != null) {
            // The slideshow next, previous and pause actions need no extra data. Creative needs a
            // non-blank target key, and send-http-request needs a non-blank url. For example,
            // creative with a blank key and no reporter gives false.
            if ((action == Actions.ACTION_CREATIVE && StringUtils.isNotBlank(targetCreativeKey)) ||
                    (action == Actions.ACTION_SEND_HTTP_REQUEST && httpRequest != null && StringUtils.isNotBlank(httpRequest.url)) ||
                    action == Actions.ACTION_SLIDESHOW_NEXT || action == Actions.ACTION_SLIDESHOW_PREVIOUS ||
                    action == Actions.ACTION_SLIDESHOW_PAUSE ||

                    (action == Actions.ACTION_OPEN_WEB_PAGE && getWebPopup() != null) ||
                    (action == Actions.ACTION_SEND_EVENT && getSendEventModel() != null) ||
                    (action == Actions.ACTION_OPEN_APPLICATION && getOpenApplicationModel() != null) ||
                    clicksReporter != null) {
                hasEffect = true;
            }
        }
        return hasEffect;
    }

    public void sendEvent() {
        // The event model must be non-null here. playerIps takes priority over playerIp: with ips
        // ["a","b"] and playerIp "c", requests go only to a and b.
        if (!CollectionsUtil.isEmpty(event.getPlayerIps())) {
            for (String ip : event.getPlayerIps()) {
                sendEventByIp(ip);
            }
        } else if (!StringUtils.isEmpty(event.getPlayerIp())) {
            sendEventByIp(event.getPlayerIp());
        } else {
            AppContext.logger().error(this, "setEvent error: ip is empty");
        }
    }

    public String getHttpRequestUrl() {
        // The same templates list is handed to every evaluation of the url. A missing httpRequest
        // gives null.
        return (httpRequest != null) ? evaluateTemplate(httpRequest.url,
                changeListener, templates) : null;
    }

    public WebPopupProperties getWebPopup() {
        // A popup with a blank url counts as absent, so open-web-page then has no effect in
        // hasAnyEffect.
        return webPopup != null && !StringUtils.isBlank(webPopup.url) ? webPopup : null;
    }

    public TouchSendEventModel getSendEventModel() {
        return event;
    }

    public TouchOpenApplicationModel getOpenApplicationModel() {
        return application;
    }

    private void sendEventByIp(String ip) {
        // Each ip gets its own single-thread executor, so requests to several players run in
        // parallel and sendEvent returns without waiting for any of them.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();

            TouchSendEventIHttpConnectionHandler connHandler = new TouchSendEventIHttpConnectionHandler(event);

            NotifyUpdateHandler<TouchWidgetModel> handler =
                    new NotifyUpdateHandler<TouchWidgetModel>(this);

            // The url is "http://ip:port" plus the event uri; it is null when the ip or the port
            // is empty.
            String httpURL = event.getPlayerFullUrl(ip);
            // The tag includes the ip, so the requests for different players carry distinct tags.
            String tag = "touchWidgetModel.sendEvent." + ip;

            try {
                loader.loadData(handler, httpURL, tag, connHandler, null);
            } catch (IOException | InterruptedException e) {
                AppContext.logger().error(this, "sendEventByIp error:", e);
            }
        });
        // shutdown still lets the already queued request run to completion, after which the worker
        // thread ends.
        executor.shutdown();
    }
}
