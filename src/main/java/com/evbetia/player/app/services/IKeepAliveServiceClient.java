/*
 * Defines the keep-alive action string and the call that sends it.
 */
package com.evbetia.player.app.services;

import android.content.Context;

public interface IKeepAliveServiceClient {
	
	String SERVICE_KEEP_ALIVE = "KEEP_SERVICE_ALIVE";

	void keepAlive(Context ctx);
}
