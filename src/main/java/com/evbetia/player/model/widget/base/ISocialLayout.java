package com.evbetia.player.model.widget.base;

/**
 * Placement of the user picture and user label on a social item. Offsets and the picture size are
 * percentages of the widget size.
 */
public interface ISocialLayout {

	Float getUserOffsetX();

	Float getUserOffsetY();

	Boolean getShowUserPic();

	Float getUserPicSize();

	boolean isUserPicLeft();

	boolean isUserPicTop();

	Boolean getShowUserLabel();

	TextFormatData getUserLabelFormat();

	String getUserLabelText();

	String getLayoutId();
}
