/*
 * Reports, when a photo's play ends, how long and how often it was shown and how often it was
 * clicked.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.ActionData;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class PhotoWidget extends ImageWidgetBase<PhotoWidgetModel>
{
    @Override
    public void reportPlayEnd()
    {
        TimeCounter timeCounter = getPlayCounter();
        timeCounter.end();
        getParent();
        RootWidget rootWidget = getRoot();
        PhotoWidgetModel model = getModel();
        ImpressionData impData = model.getImpressionData();
        // Play counting is enabled only when a root widget exists and has play reporting turned
        // on.
        impData.enablePlayCount(rootWidget != null && rootWidget.isPlayReportEnabled());
        // Nothing is reported when there was neither a counted play nor a click.
        if (impData.isReportingEnabled() && (timeCounter.getCount() > 0 || clickCount.get() > 0))
        {
            PhotoWidgetModel photo = getModel();
            ActionData actionData = photo.touch;
            boolean aggregateClicks = actionData != null && actionData.aggregateClicks;
            String aggregateClicksName = actionData != null ? actionData.aggregateClicksName : null;
            // Missing touch data reports no click aggregation and no aggregate name.
            // clickCount.getAndSet(0) passes the clicks and clears them in one step, so any clicks
            // made after the read count toward the next report.
            rootWidget.reportPlay(
                    getModel().getMediaKey(),
                    ImpressionData.MediaTypes.image.name(),
                    photo.name,
                    photo.getWidth(),
                    photo.getHeight(),
                    aggregateClicks,
                    aggregateClicksName,
                    timeCounter.getTotalTime(),
                    timeCounter.getCount(),
                    clickCount.getAndSet(0), impData);
        }
        // The counter is reset whether or not a report was sent.
        timeCounter.reset();
    }
}
