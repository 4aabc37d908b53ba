/*
 * Base model for a widget that shows one social data item, optionally with a user picture and a
 * user label placed by an ISocialLayout. The constructor stores the item, layout and size and
 * copies the container's current children. initBaseLayout must then be called to add the picture
 * and label and to install the child list. The picture's cache names are collected for
 * getCacheNames, while getUrl and getId read through to the item.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.TextWidgetModel;

import java.util.ArrayList;
import java.util.List;

public abstract class SocialWidgetModelBase<T extends ContainerWidgetModel<T>> extends ContainerWidgetModel<T> implements IWebMedia {
	
	ISocialData data;

	List<WidgetModel<?>> children;
	
	ISocialLayout layout;

	WebImage userPic;
	float userPicSize;

	TextWidgetModel userLabel;

	String displayLabel;
	
	/**
	 * Filled by initBaseLayout from the user picture; it stays empty when no picture is shown.
	 */
	List<String> cacheNames = new ArrayList<String>(2);
	
	public SocialWidgetModelBase(float rootWidth, float rootHeight, float widgetWidth, float widgetHeight,
			ISocialLayout layout, String userLabelText, String labelPrefix,
			String cacheFolder, ISocialData data) {
		super();
		// data must be non-null. The label is the label prefix, " photo " and the item id.
		this.displayLabel = labelPrefix + " photo "+ data.getId();
		this.data = data;
		this.layout = layout;
		setWidth(widgetWidth);
		setHeight(widgetHeight);
		children = new ArrayList<WidgetModel<?>>(super.getChildren());
	}
	
	public void initBaseLayout (float rootWidth, float rootHeight, float widgetWidth, float widgetHeight,
								   ISocialLayout layout, String userLabelText, String labelPrefix,
			String cacheFolder, ISocialData data
			){
		// add user pic
		if ( layout.getShowUserPic() && data.getUserPicUrl()!=null ) {			
			// The size is a percentage of rootWidth, rounded. For example, 10 with rootWidth
			// 500 gives 50.
			userPicSize = Math.round( layout.getUserPicSize().floatValue() * rootWidth / 100 );			
			userPic = new WebImage(labelPrefix, data.getUserPicUrl(), cacheFolder, "userpic."+data.getUserId());
			cacheNames.addAll(userPic.getCacheNames());
			// Offsets are percentages of the root size, measured from the chosen edge. For
			// example, with rootWidth 500, offset 2, widgetWidth 400 and size 50, a right-side
			// picture gets left 400 - 10 - 50 = 340.
			if ( layout.isUserPicLeft() ) {
				userPic.setLeft(layout.getUserOffsetX() * rootWidth / 100);
			}
			else {
				userPic.setLeft( widgetWidth-layout.getUserOffsetX() * rootWidth / 100 - userPicSize);
			}
			if ( layout.isUserPicTop() ) {
				userPic.setTop(layout.getUserOffsetY() * rootHeight / 100);
			}
			else {
				userPic.setTop( widgetHeight-layout.getUserOffsetY() * rootHeight / 100 - userPicSize);
			}
			userPic.setWidth(userPicSize);
			userPic.setHeight(userPicSize);
			children.add(userPic);
			// The label is placed at the same left and top as the picture.
			addUserLabel(userLabelText, userPic.getLeft(), userPic.getTop(), children );
		}
		else {			
			// Without a picture, the label uses the offsets from the left and top edges, whatever
			// the side flags say.
			addUserLabel( userLabelText, layout.getUserOffsetX() * rootWidth / 100, layout.getUserOffsetY() * rootHeight / 100 , children );
		}

		// Replaces the container's children with the constructor's copy plus the picture and label
		// added here.
		super.setChildren(children);
		
	}
	
	private void addUserLabel(String userLabelText, float labelLeft, float labelTop, List<WidgetModel<?>> children) {
		if ( layout.getShowUserLabel() ) {
			userLabel = new TextWidgetModel();
			userLabel.setText(userLabelText);
			userLabel.setTextFormat(layout.getUserLabelFormat());
			userLabel.setLeft( labelLeft );
			userLabel.setTop( labelTop );
			// The width runs from the label's left to the widget's right edge; the height is fixed
			// at 200.
			userLabel.setWidth( getWidth()-labelLeft );						
			userLabel.setHeight(200);
			
			children.add(userLabel);
		}
		
	}

	public ISocialData getData() {
		return data;
	}
	
	public WebImage getUserPic() {
		return userPic;
	}

	@Override
	public CharSequence getUrl() {
		return data.getContentUrl();
	}

	public ISocialLayout getLayout() {
		return layout;
	}
	
	public String getId() {
		return getData().getId();
	}
	
	@Override
	public String getDisplayName() {		
		return displayLabel;
	}

	@Override
	public List<String> getCacheNames() {
		return cacheNames;
	}
	
}
