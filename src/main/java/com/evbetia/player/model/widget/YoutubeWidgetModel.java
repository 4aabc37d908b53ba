package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;

/**
 * Widget playing a YouTube video, or a playlist when the id starts with "PL".
 */
public class YoutubeWidgetModel extends WidgetModel<YoutubeWidgetModel> {

	@Expose public String videoId;

	public String getVideoId() {
		return videoId;
	}
}
