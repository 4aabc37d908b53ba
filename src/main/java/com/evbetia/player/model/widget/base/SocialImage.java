package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

public class SocialImage extends SocialWidgetModelBase<SocialImage> implements IWebMedia {
	WebImage image;

	public SocialImage(float x, float y, float width, float height, ISocialLayout layout,
			String accountId, String baseCacheName, String slotName, ISocialData data) {
		super(x, y, width, height, layout, accountId, baseCacheName, slotName, data);
		image = new WebImage(baseCacheName, data.getContentUrl(), slotName, "photo." + data.getId());
		// The image's cache names are recorded on this widget; initBaseLayout runs only after the
		// image has been added as a child.
		cacheNames.addAll(image.getCacheNames());
		image.setWidth(width);
		image.setHeight(height);
		children.add(image);
		initBaseLayout(x, y, width, height, layout, accountId, baseCacheName, slotName, data); 
	}

	@Override
	public CharSequence getUrl() {
		return data.getContentUrl();
	}

	@Override
	public MediaType getMediaType() {
		return MediaType.image;
	}

}
