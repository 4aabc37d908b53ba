/*
 * Selects a fill or stroke handler by the data object's type string and forwards drawing calls to
 * it. reload fills two maps with the default handlers. getFill and getStroke look a handler up in
 * those maps and throw a RuntimeException when the type is unknown. The IFill and IStroke methods
 * delegate through those lookups. createShapeBackground layers a fill under a stroke and returns a
 * single drawable, a LayerDrawable or null. The maps are public and mutable, so a handler can be
 * swapped at runtime until the next reload.
 */
package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidGraphicsFactory implements IFill, IStroke {
	/**
	 * Shared instance; createShapeBackground routes its lookups through this object's maps, not
	 * through the receiver's.
	 */
	public static final AndroidGraphicsFactory instance = new AndroidGraphicsFactory();
	
	public Map<String, IStroke> strokeHandlers = new HashMap<>(2);
	
	public Map<String, IFill> fillHandlers = new HashMap<>(3);
	
	public AndroidGraphicsFactory()
	{
		reload();
	}

	/**
	 * Clearing first means any handler added or replaced by callers is dropped and only the five
	 * defaults remain; returns this so it can be chained.
	 */
	public AndroidGraphicsFactory reload() {
        fillHandlers.clear();
        fillHandlers.put("SolidColor", new SolidFill());
        fillHandlers.put("LinearGradient", new LinearGradientFill());
        fillHandlers.put("RadialGradient", new RadialGradientFill());

        strokeHandlers.clear();
        strokeHandlers.put("SolidColorStroke", new SolidStroke());
        strokeHandlers.put("SolidColorDash", new DashStroke());
		return this;
	}
	
	public IStroke getStroke(IStrokeData data)
	{
		// The lookup is an exact, case-sensitive string match, and data must be non-null or
		// getObjectType throws before the lookup.
		IStroke stroke = strokeHandlers.get(data.getObjectType());
		if (stroke == null)
		{
			throw new RuntimeException("stroke handler not found for " + data.getObjectType());
		}
		return stroke;
	}
	
	public IFill getFill(IFillData data)
	{
		IFill fill = fillHandlers.get(data.getObjectType());
		if (fill == null)
		{
			throw new RuntimeException("fill handler not found for " + data.getObjectType());
		}
		return fill;
	}

    @Override
    public Drawable createFrame(Shape shape, IStrokeData data) {
		IStroke stroke = getStroke(data);
        return stroke.createFrame(shape, data);
    }

    @Override
    public void setupFrame(Paint paint, IStrokeData data) {
		IStroke stroke = getStroke(data);
        stroke.setupFrame(paint, data);
    }

    @Override
    public Drawable createBackground(Shape shape, IFillData data) {
    	IFill fill = getFill(data);
    	return fill.createBackground(shape, data);
    }

	@Override
	public Drawable createBackground(Shape shape, IFillData data, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		IFill fill = getFill(data);
		return fill.createBackground(shape, data, paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

    /**
     * Either data argument may be null to skip that layer.
     */
    public Drawable createShapeBackground(Shape shape, IFillData fillData, IStrokeData strokeData) {

        List<Drawable> backgrounds = new ArrayList<>();

        if (fillData != null) {
            Drawable background = instance.createBackground(shape, fillData);
            backgrounds.add(background);
        }

        if (strokeData != null) {
            Drawable frame = instance.createFrame(shape, strokeData);
            backgrounds.add(frame);
        }

        // LayerDrawable draws its array in order, so the fill sits underneath and the frame is
        // painted over it; one layer is returned unwrapped.
        if(backgrounds.size() > 0) {
            return (backgrounds.size() == 1)
                    ? backgrounds.get(0)
                    : new LayerDrawable(backgrounds.toArray(new Drawable[0]));
        }

        return null;
    }
}
