package com.evbetia.player.model.widget.base;

/**
 * A child widget model that shows one field of the data its group assigns (see
 * SocialMediaWidgetModel.setMedia).
 */
public interface IRenderTargetModel {

	void setRenderData(Object data, String displayLabel, String cachePrefix, String id);
}
