/*
 * Supplies the widget classes the default factory asks for, mapping social image models to
 * SocialImageWidget and shape models to ShapeWidget.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;

public class WidgetFactory extends DefaultWidgetFactory implements IWidgetMapper {

    @Override
    protected Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass() {
        return SocialImageWidget.class;
    }

    @Override
    protected Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass() {
        return ShapeWidget.class;
    }
}
