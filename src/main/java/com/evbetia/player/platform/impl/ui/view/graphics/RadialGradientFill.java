/*
 * Builds a background drawable with a radial gradient that is recreated on every resize. The
 * gradient starts as a circle fitted to the shorter side and is then stretched along the longer
 * axis. The result is an ellipse spanning the whole bounds, with colors and stop ratios from the
 * data and end colors clamped.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.RadialGradientData;

public class RadialGradientFill extends GradientFillBase {
	
	@Override
	public Drawable createBackground(Shape shape, IFillData data, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		final RadialGradientData gradientData = (RadialGradientData)data;
		
		final ShapeDrawable.ShaderFactory shader = new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					// The circle sits in the top-left square of the shorter side. For example,
					// width 200 and height 100 give centre (50,50) and radius 50, and the x-scale
					// of 2 below moves this to centre (100,50) with radii 100 by 50.
					float x0 = Math.min(width, height) / 2.0f;
					float y0 = Math.min(width, height) / 2.0f;
					float r = Math.min(width, height) / 2.0f;
					Shader radialGradient = new RadialGradient(x0, y0, r, gradientData.getColors(), gradientData.getRatios(), Shader.TileMode.CLAMP);

					// Skips scaling when a side is zero, which avoids dividing by zero, and when
					// the bounds are square, since the circle already fits.
					if (width > 0 && height > 0 && width != height) {
						Matrix scale = new Matrix();
						if (width > height) {
							scale.setScale((float) width / height, 1.0f);
						} else {
							scale.setScale(1.0f, (float) height / width);
						}
						radialGradient.setLocalMatrix(scale);
					}

					return radialGradient;
				}
		    };

		PaintDrawable background = new PaintDrawable();
		background.setShape(shape);
		background.setShaderFactory(shader);
		background.setDither(true);
		return background;
	}
}
