/*
 * Kaltura playlist widget that, on creation, sets its inherited error text to report Kaltura as
 * unsupported.
 */
package com.evbetia.player.model.widget.kaltura;

import com.evbetia.player.model.widget.base.ErrorWidgetModel;

public class KalturaPlaylistWidgetModel extends ErrorWidgetModel {
    {
		setErrorText("Kaltura is not supported");
	}
}
