package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WebVideo;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;

/**
 * Video widget of a downloaded web video.
 */
public class WebVideoWidget extends VideoWidgetBase<WebVideo> {
}
