package com.evbetia.player.model.widget.base;

/**
 * Widget that only shows its error text, for content the player can't play.
 */
public class ErrorWidgetModel extends WidgetModel<ErrorWidgetModel> {

    @Override
    public void init(int order) {
        super.init(order);
        if (getUpdateHandler() == null) {
            setNotifyUpdateHandler();
        }
    }
}
