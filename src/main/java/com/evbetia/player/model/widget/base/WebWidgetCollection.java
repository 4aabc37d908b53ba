package com.evbetia.player.model.widget.base;

public class WebWidgetCollection extends WidgetCollection {

    public WebWidgetCollection(String widgetType, String widgetGroup, int order, int iteratorStartOrder) {
        super(widgetType, widgetGroup, order, iteratorStartOrder);
    }

    @Override
    public void initIterator(int iteratorStartOrder) {
        this.iterator = new ListAuditableWidgetModelIterator(iteratorStartOrder);
    }
}
