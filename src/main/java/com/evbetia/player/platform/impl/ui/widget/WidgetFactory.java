/*
 * Overrides three class lookups of the inherited default widget factory, so social video, social
 * image and shape models resolve to the widget classes in this package.
 */
package com.evbetia.player.platform.impl.ui.widget;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialVideo;
import com.evbetia.player.ui.widget.DefaultWidgetFactory;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.IWidgetMapper;

/**
 * Widget factory methods override.
 */
public class WidgetFactory extends DefaultWidgetFactory implements IWidgetMapper
{
    @Override
    public Class<? extends IWidget<? extends SocialVideo>> getSocialVideoWidgetClass() {
        // Each method returns a class object, not an instance, and the bounded wildcard ties each
        // widget class to the model type it renders.
        return SocialVideoWidget.class;
    }

    @Override
    public Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass() {
        return SocialImageWidget.class;
    }

    @Override
    public Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass() {
        return ShapeWidget.class;
    }
}
