/*
 * Builds the web page URL for a channel before the page widget starts. On first init, with no url
 * yet, a non-empty channelId gives an embed URL with autoplay on and controls and title off;
 * otherwise url becomes an empty string. The url is passed to the parent through setUrl before the
 * parent's init runs.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

import org.apache.commons.lang3.StringUtils;

public class UstreamWidgetModel extends WebpageWidgetModel {
	
	public UstreamWidgetModel() {
		super();		
	}
	
	@Expose private String channelId;
	@Expose private Boolean showDebugInfo;
	
	@Override
	public void init(int scheme) {
		if (!isInitialized() && url == null) {		
			if (!StringUtils.isEmpty(channelId)) {
				url = "http://www.ustream.tv/embed/" + getChannelId() + "?autoplay=true&controls=false&showtitle=false";
			} else {
				url = ""; 
			}
			super.setUrl(url);		
		} 		
		super.init(scheme);
	}
	
	public String getChannelId() {
		return channelId;
	}
	
	@Override
	public String getUrl() {
		return url;
	}	
	
	@Override
	public boolean isShowDebugInfo() {
		return showDebugInfo != null && showDebugInfo;
	}
	
	String url = null;

}
