/*
 * Contract for turning fill data into a background drawable for a shape, with an overload that
 * also takes padding on each side.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;

public interface IFill extends IGraphics
{
	public Drawable createBackground(Shape shape, IFillData data);

	public Drawable createBackground(Shape shape, IFillData data, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom);
}
