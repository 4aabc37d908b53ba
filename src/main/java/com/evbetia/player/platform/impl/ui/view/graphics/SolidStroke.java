/*
 * Creates a ShapeDrawable for the shape. Its paint is set to stroke style, with width from the
 * data and color from the data's color and alpha combined by GraphicsUtil.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidStrokeData;

public class SolidStroke implements IStroke
{
	@Override
	public Drawable createFrame(Shape shape, IStrokeData data) {
		ShapeDrawable frame = new ShapeDrawable(shape);
		// Goes through the overridable setupFrame, so subclasses get the same paint setup before
		// adding their own effects.
		setupFrame(frame.getPaint(), data);
		return frame;
	}

	@Override
	public void setupFrame(Paint paint, IStrokeData data) {
		// Throws ClassCastException when the data is not SolidStrokeData, before the paint is
		// touched.
		SolidStrokeData solid = (SolidStrokeData)data;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(data.getFrameWidth());
		paint.setColor(GraphicsUtil.getColorValue(solid.color, solid.alpha));
	}

}
