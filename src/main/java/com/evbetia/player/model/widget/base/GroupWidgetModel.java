package com.evbetia.player.model.widget.base;

/**
 * Plain group of widgets.
 */
public class GroupWidgetModel extends GroupWidgetModelBase<GroupWidgetModel> {
}
