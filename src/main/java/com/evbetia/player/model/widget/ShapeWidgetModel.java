/*
 * Holds a shape widget whose JSON shapeData names one of the ShapeId shapes. getShapeId resolves
 * that name lazily and caches the enum value once found. init installs a notify update handler
 * when no other handler was configured.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.base.WidgetModel;

public class ShapeWidgetModel extends WidgetModel<ShapeWidgetModel> {
	@Expose private ShapeData shapeData;
	ShapeId shapeId = null;
	
	public ShapeWidgetModel() {
	}

	@Override
	public void init(int mode) {
		super.init(mode);
		// This fallback runs after super.init, so a handler set up there is kept.
		if (getUpdateHandler() == null){
			//simple initialization, no update handler
			setNotifyUpdateHandler();
		}
	}

	public ShapeData getShapeData() {
		return shapeData;
	}

	public void setShapeData(ShapeData shapeData) {
		this.shapeData = shapeData;
	}
	
	public ShapeId getShapeId(){
		// Only a non-null result is cached. An unknown or missing name makes every call retry and
		// log again. Matching is case-sensitive, so valueOf throws for "Box" and the exception is
		// caught here.
		if (this.shapeId == null){
			try{
				String shapeId = shapeData != null ? shapeData.shapeId : null;
				this.shapeId = (shapeId != null) ? ShapeId.valueOf(shapeId) : null;
			} catch(Exception e){
				logError("Unknown shape " + (shapeData != null ? shapeData.shapeId : "null.null") + ", please update player");
			}
			if (this.shapeId == null){
				logError("no shapeId, wont display");
			}
		}
		return shapeId;
	}

	public static enum ShapeId {
		box,square,
		triangleUp,triangleDown,triangleLeft,triangleRight,
		oval,circle,
		line, lineLeft, lineTop, lineBottom,
		rightArrow,leftArrow,downArrow,upArrow,circarrowleftdown,circarrowrightdown,thinkSouthEastArrow,
		rhombus,
		pentagon, hexagon,
		ellipseSpeechBubble, rectangleSpeechBubble, balloonSpeechBubble,
		crossedOutCircle,
		roundedRectangle
	};

	public static class ShapeData extends ModelData {
		@Expose public String shapeType;
		@Expose public String shapeId;
		@Expose public String data;
	}
}
