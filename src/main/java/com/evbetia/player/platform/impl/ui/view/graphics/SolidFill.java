/*
 * Makes a one-colour ShapeDrawable background for a shape; the padded overload ignores its padding
 * and gives the same drawable.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.SolidFillData;

/**
 * Fills the shape with one colour; padding has no effect on a solid fill.
 */
public class SolidFill implements IFill {

	@Override
	public Drawable createBackground(Shape shape, IFillData data) {
		// The cast means the data must be a SolidFillData; any other fill data throws
		// ClassCastException.
		SolidFillData solid = (SolidFillData) data;
		ShapeDrawable background = new ShapeDrawable(shape);
		background.getPaint().setStyle(Paint.Style.FILL);
		// The paint colour comes from the data's colour and alpha through
		// GraphicsUtil.getColorValue.
		background.getPaint().setColor(GraphicsUtil.getColorValue(solid.color, solid.alpha));
		return background;
	}

	@Override
	public Drawable createBackground(Shape shape, IFillData data, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		return createBackground(shape, data);
	}
}
