/*
 * Holds the authorization token passed to the RSS update handler.
 */
package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;

public class TokenData {
	@Expose
	public String token;
}
