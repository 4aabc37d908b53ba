package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.GroupWidgetModel;

/**
 * Shows all child widgets of a group together.
 */
public class GroupWidget extends ContainerWidget<GroupWidgetModel> {
}
