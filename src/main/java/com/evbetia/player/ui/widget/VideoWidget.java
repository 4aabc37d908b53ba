/*
 * Reports video playback to the root widget when play ends. The report carries total play time,
 * play count and the clicks accumulated since the last sent report, along with the model's size,
 * name and touch aggregation settings.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.base.ActionData;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class VideoWidget extends VideoWidgetBase<VideoWidgetModel> {
    public VideoWidget() {

    }

    @Override
    public void reportPlayEnd(TimeCounter playCounter) {
        RootWidget root = getRoot();
        ImpressionData impressionData = getModel().getImpressionData();
        // Play counting is enabled only when a root exists and allows play reports; this flag is
        // set on every call, before the reporting check.
        impressionData.enablePlayCount(root != null && root.isPlayReportEnabled());

        // A report needs at least one play or one click, so zero plays with two clicks still
        // reports. getAndSet(0) clears the click counter only when a report is sent, so otherwise
        // clicks carry over to the next call.
        if(impressionData.isReportingEnabled() && (playCounter.getCount() > 0 || clickCount.get() > 0)) {
            VideoWidgetModel model = getModel();
            ActionData touch = model.touch;
            boolean isAggregated = touch != null && touch.aggregateClicks;
            // Without touch data there is no aggregation and the aggregate name is null.
            String aggregatedName = touch != null ? touch.aggregateClicksName : null;

            root.reportPlay(getModel().getMediaKey(), ImpressionData.MediaTypes.video.name(), model.name,
                    model.getWidth(), model.getHeight(),
                    isAggregated, aggregatedName,
                    playCounter.getTotalTime(),
                    playCounter.getCount(), clickCount.getAndSet(0),
                    impressionData);
        } else {
            AppContext.logger().debug(this, "not reporting: isPlayReportEnabled="
                    + (root != null ? root.isPlayReportEnabled() : "nullroot")
                    + ", playCounter=" + playCounter);
        }
    }

}
