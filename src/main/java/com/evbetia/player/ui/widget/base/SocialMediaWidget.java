package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;

/**
 * One social item: its child widgets show the fields the model assigns them by render id.
 */
public class SocialMediaWidget extends ContainerWidget<SocialMediaWidgetModel> {
}
