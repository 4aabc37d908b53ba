/*
 * Builds one social post entry whose content is an image. The constructor creates a web image from
 * the content URL, cached as "photo." plus the post id, adds its cache names, sizes it to the
 * entry and adds it as a child before the base layout is built.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

public class SocialImage extends SocialWidgetModelBase<SocialImage> implements IWebMedia {
	WebImage image;

	public SocialImage(float rootWidth, float rootHeight, float width, float height, ISocialLayout layout,
			String userLabelText, String labelPrefix, String cachePrefix, ISocialData data) {
		super(rootWidth, rootHeight, width, height, layout, userLabelText, labelPrefix, cachePrefix, data);
		image = new WebImage(labelPrefix, data.getContentUrl(), cachePrefix, "photo." + data.getId());
		cacheNames.addAll(image.getCacheNames());
		image.setWidth(width);
		image.setHeight(height);
		children.add(image);
		initBaseLayout(rootWidth, rootHeight, width, height, layout, userLabelText, labelPrefix, cachePrefix, data); 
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
