package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;

/**
 * Base of the gradient fills; without padding the gradient spans the drawable's bounds.
 */
public abstract class GradientFillBase implements IFill {

	@Override
	public Drawable createBackground(Shape shape, IFillData data) {
		return createBackground(shape, data, 0, 0, 0, 0);
	}
}
