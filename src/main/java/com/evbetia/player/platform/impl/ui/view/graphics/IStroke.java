/*
 * Contract for stroke handlers: build a frame drawable for a shape, or configure an existing Paint
 * from the same stroke data.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IStrokeData;

public interface IStroke extends IGraphics
{

	Drawable createFrame(Shape shape, IStrokeData data);

	void setupFrame(Paint paint, IStrokeData data);
}
