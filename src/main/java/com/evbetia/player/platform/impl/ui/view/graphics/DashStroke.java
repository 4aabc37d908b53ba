/*
 * Builds the plain stroke frame from SolidStroke and then gives its paint a dash effect of dash
 * length followed by gap length, starting with zero phase.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.DashStrokeData;
import com.evbetia.player.model.graphics.IStrokeData;

public class DashStroke extends SolidStroke {
	@Override
	public Drawable createFrame(Shape shape, IStrokeData data) {
		// Throws ClassCastException when the data is not DashStrokeData.
		DashStrokeData dash = (DashStrokeData)data;
		ShapeDrawable frame = (ShapeDrawable) super.createFrame(shape, dash);
		Paint p = frame.getPaint();
		float[] dashPattern = new float[] {dash.dash, dash.gap};
		p.setPathEffect(new DashPathEffect(dashPattern, 0.0f));
		return frame;
	}
}
