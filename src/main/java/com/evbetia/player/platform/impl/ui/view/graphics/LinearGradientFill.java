/*
 * Builds a background drawable whose linear gradient is rebuilt each time the drawable is resized.
 * The gradient line is chosen from the data's rotation, snapped to one of four directions, and
 * stretched outward by the padding on each side. Colors and stop ratios come from the data, and
 * CLAMP repeats the end colors beyond the line.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.LinearGradientData;

public class LinearGradientFill extends GradientFillBase {
	
	@Override
	public Drawable createBackground(Shape shape, IFillData data, final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom) {
		final LinearGradientData gradientData = (LinearGradientData)data;

		// ShapeDrawable calls resize with its current bounds, so the endpoints always track the
		// real size instead of being fixed at creation.
		final ShapeDrawable.ShaderFactory shader = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				float x0;
				float y0;
				float x1;
				float y1;

				// snap the rotation to the nearest multiple of 45 degrees
				int rotation = Math.floorMod((int)Math.round(gradientData.rotation / 45.0) * 45, 180);
				// floorMod keeps results between 0 and 135, so -45 becomes 135. 45 and 90 get their
				// own branch too. For example 270 and -90 become 90, -135 becomes 45, while 0 and
				// 180 take the horizontal case.
				if (rotation == 135) {
					// Starts at the bottom-left of the padded box. For width 100 and height 50
					// with no padding the line runs from (0,50) to (75,-25), so the top-right
					// corner projects exactly onto the end color.
					x0 = -paddingLeft;
					y0 = height + paddingBottom;
					x1 = (width + paddingRight + paddingLeft + height + paddingTop + paddingBottom) / 2.0f - paddingLeft ;
					y1 = ((height + paddingTop + paddingBottom) - (width + paddingLeft + paddingRight)) / 2.0f - paddingTop;

				} else if (rotation == 45) {
					// Starts at the padded top-left. For width 100 and height 50 with no padding
					// it ends at (75,75), where the bottom-right corner (100,50) projects onto the
					// line, so that corner gets the last color.
					x0 = -paddingLeft;
					y0 = 0.0f - paddingTop;
					x1 = (width + paddingRight + paddingLeft +  height + paddingTop + paddingBottom) / 2.0f - paddingLeft;
					y1 = (height + paddingTop + paddingBottom + width + paddingLeft + paddingRight) / 2.0f - paddingTop;

				} else if (rotation == 90) {
					// Vertical case: x stays fixed and y spans the height extended by top and
					// bottom padding.
					x0 = 0.0f;
					y0 = -paddingTop;
					x1 = 0.0f;
					y1 = height + paddingBottom;

				} else {
					// Horizontal case: the line spans the width extended by left and right
					// padding, so the visible bounds cover only the middle part of the gradient.
					x0 = -paddingLeft;
					y0 = 0.0f;
					x1 = width + paddingRight;
					y1 = 0.0f;
				}

				return new LinearGradient(x0, y0, x1, y1, gradientData.getColors(), gradientData.getRatios(), Shader.TileMode.CLAMP);
			}
	    };

		// PaintDrawable draws the given shape and asks the shader factory for a shader on every
		// size change; dithering reduces banding in the gradient.
		PaintDrawable background = new PaintDrawable();
		background.setShape(shape);
		background.setShaderFactory(shader);
		background.setDither(true);
		return background;
	}
}
