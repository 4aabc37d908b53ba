/*
 * Holds a touch region's settings (action, target creative or slideshow, pause length, web popup)
 * and, when clicks are to be reported, the reporter that receives them. `update` copies geometry
 * and draw order from a parent model and then calls `updateTouchData`, which fills or clears the
 * touch fields. `hasAnyEffect` combines these fields to tell whether a touch would do anything at
 * all.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.TouchData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.TouchWidget;
import com.evbetia.player.ui.widget.base.IClicksReporter;

import org.apache.commons.lang3.StringUtils;

public class TouchWidgetModel extends WidgetModel<TouchWidgetModel> {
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

    public IClicksReporter clicksReporter = null;

    public TouchWidgetModel() {
        // Only this constructor defaults the action to "creative"; the data-based constructor
        // leaves it to whatever `updateTouchData` sets.
        this.action = TouchWidget.ACTION_CREATIVE;
    }

    public TouchWidgetModel(TouchData data, WidgetModel<?> parentModel, IWidget<?> snapshot) {
        this.update(data, parentModel, snapshot);
    }

    public void update(TouchData data, WidgetModel<?> parentModel, IWidget<?> snapshot) {
        // With no parent model, the current size, position and order are kept as they are.
        if (parentModel != null) {
            this.height = parentModel.height;
            this.width = parentModel.width;
            this.left = parentModel.left;
            this.top = parentModel.top;
            this.setOrder(parentModel.getOrder());
        }
        updateTouchData(data, snapshot);
    }

    public void updateTouchData(TouchData data, IWidget<?> snapshot) {
        if (data != null) {
            this.action = data.action;
            this.targetCreativeKey = data.targetCreativeKey;
            this.targetSlideshowId = data.targetSlideshowId;
            this.slideshowPauseDuration = data.slideshowPauseDuration;
            this.webPopup = data.webPopup;
        } else {
            this.targetSlideshowId = null;
            this.targetCreativeKey = null;
            this.action = null;
        }

        // The reporter is set only when the data asks for reporting or aggregation and the
        // snapshot implements `IClicksReporter`; in every other case it is reset, so an old
        // reporter never outlives new data.
        if (data != null && (data.reportClicks || data.aggregateClicks)
                && snapshot instanceof IClicksReporter) {
            this.clicksReporter = (IClicksReporter) snapshot;
        } else {
            this.clicksReporter = null;
        }
    }

    /**
     * Matching by prefix covers every slideshow action, for example "slideshowNext" with a
     * non-blank `targetSlideshowId`; with a blank id and no reporter the result is false.
     */
    public boolean hasAnyEffect() {
        return TouchWidget.ACTION_CREATIVE.equals(action) && StringUtils.isNotBlank(targetCreativeKey)
                || action != null && action.startsWith(TouchWidget.ACTION_SLIDESHOW_PREFIX) && StringUtils.isNotBlank(targetSlideshowId)
                || TouchWidget.ACTION_OPEN_WEB_PAGE.equals(action) && getWebPopup() != null
                || clicksReporter != null;
    }

    public WebPopupProperties getWebPopup() {
        // A popup whose url is blank counts as no popup, both here and for the web-page action.
        return webPopup != null && !StringUtils.isBlank(webPopup.url) ? webPopup : null;
    }

}
