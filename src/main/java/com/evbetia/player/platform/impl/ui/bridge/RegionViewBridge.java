/*
 * Wraps an Android view and replaces its background in several ways. It can set a plain color, a
 * rounded fill, a rounded fill with a border, an arbitrary Drawable object, a rectangle built from
 * fill and stroke model data, or an image file. Each setter installs a new background and discards
 * the previous one, so the last call wins.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.view.IRegionView;

import java.io.File;

public class RegionViewBridge extends ViewBridge implements IRegionView {

	public RegionViewBridge(View view) {
		super(view);
	}

	@Override
	public Object getBackground() {
		return view.getBackground();
	}

	@Override
	public void setBackgroundColor(int color) {
		view.setBackgroundColor(color);
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void setRoundedBackgroundColor(int color, int radius) {
		// RoundRectShape takes eight values, an x/y radius pair for each of the four corners, so
		// radius 10 rounds every corner by 10 px; the null inner rectangle makes the shape solid.
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] { radius, radius,
				radius, radius, radius, radius, radius, radius }, null, null));
		shape.getPaint().setColor(color);
		view.setBackground(shape);
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void setRoundedBackgroundColor(int colorFill, int radius, int strokeWidth,
			int colorStroke) {
		// GradientDrawable is used here because it supports a stroke as well as a fill and corner
		// radius.
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(colorFill);
		shape.setCornerRadius(radius);
		shape.setStroke(strokeWidth, colorStroke);
		view.setBackground(shape);
	}

	@Override
	public void setBackground(Object background) {
		// A null argument clears the background silently, while any other non-Drawable value is
		// logged and then also clears it.
		if (background instanceof Drawable) {
			view.setBackground((Drawable) background);
		} else {
			if (background != null)
				logError("unsupported background object " + background);
			view.setBackground(null); // unset
		}
	}

	@Override
	public void setBackground(IFillData fill, IStrokeData stroke) {
		// The model fill and stroke are drawn on a plain rectangle, so this background has no
		// rounded corners.
		Drawable background = AndroidGraphicsFactory.instance.createShapeBackground(
				new RectShape(), fill, stroke);
		view.setBackground(background);
	}

	@Override
	public void setBackgroundImage(File imagePath) {
		// Drawable.createFromPath returns null when the file cannot be decoded, which leaves the
		// view with no background; a null File throws before that.
		view.setBackground(Drawable.createFromPath(imagePath.getPath()));
	}

}
