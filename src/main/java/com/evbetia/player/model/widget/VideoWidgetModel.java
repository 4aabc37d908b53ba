/*
 * Exposes a video widget's playback settings: loop flag, start and end times, and sound volume.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.base.MediaWidgetModel;

public class VideoWidgetModel extends MediaWidgetModel<VideoWidgetModel> implements IVideoFile {
	
	@Expose public boolean isLoopEnabled = true;

	@Expose public Float soundVolume;

	@Expose public float start;
	@Expose public float end;

	@Override
	public float getSoundVolume() {
		if (soundVolume != null && !soundVolume.isNaN()) {
			return soundVolume / 100;
		} else {
			return -1f;
		}
	}

	@Override
	public float getStart() {
		return start;
	}
	
	@Override
	public float getEnd() {
		return end;
	}
	
	@Override
	public boolean isLoopEnabled() {
		return isLoopEnabled;
	}
}
