/*
 * Holds a slideshow container's shuffle, play count and start-paused settings, read from JSON. It
 * installs a notify update handler when none was configured, ignores skip reports from its
 * children and reports no skip reason of its own.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;

public class SlideshowWidgetModel extends ContainerWidgetModel<SlideshowWidgetModel> {
	@Expose public boolean shuffle = false;
	@Expose public int playCount = 0;
	@Expose public boolean startInPausedState = false;
	
	@Override
	public void init(int mode) {
		super.init(mode);
		if (getUpdateHandler() == null){
			//simple initialization, no update handler
			setNotifyUpdateHandler();
		}
	}

	/**
	 * A child's skip report ends here and is not acted on.
	 */
	@Override
	public void onChildSkipCreative(WidgetModel<?> creative, String reason) {
		//NOP - do nothing
	}

	@Override
	public String getCreativeSkipReason() {
		return null;
	}

}
