/*
 * Tracks whether a web page announced and then signalled that loading finished, and delivers that
 * signal to one listener. The page calls the annotated methods from JavaScript. The methods are
 * synchronized because those calls arrive on a WebView background thread rather than the UI
 * thread.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.webkit.JavascriptInterface;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.function.Consumer;

public class WebPageApi
{
	public boolean willDispatchLoadFinish;
	public boolean isLoadFinishDispatched; 
	public Consumer<Void> loadFinishListener;
	
	public WebPageApi()
	{
		this.willDispatchLoadFinish = false;
		this.isLoadFinishDispatched = false;
	}
	
	@JavascriptInterface
	public synchronized void setWillDispatchLoadFinish()
	{
        AppContext.logger().trace(this, "setWillDispatchLoadFinish");
		this.willDispatchLoadFinish = true;
	}
	
	@JavascriptInterface
	public synchronized void dispatchLoadFinish()
	{
		// Only the first call notifies the listener; later calls just log a warning.
		if(!this.isLoadFinishDispatched)
		{
            AppContext.logger().trace(this, "dispatchLoadFinish");
			this.isLoadFinishDispatched = true;
			if(this.loadFinishListener != null)
			{
				this.loadFinishListener.accept(null);
			}
		}
		else
		{
			AppContext.logger().warn(this, "dispatchLoadFinish called twice");
		}
	}
	
	public synchronized void setLoadFinishListener(Consumer<Void> listener)
	{
		if(this.loadFinishListener != listener)
		{
			// A listener set after the signal is called at once and not kept, so it still sees the
			// event once; setting the current listener again does nothing.
			if(this.isLoadFinishDispatched)
			{
				if(listener != null)
				{
					listener.accept(null);
					this.loadFinishListener = null;
				}	
			}
			else
			{
				this.loadFinishListener = listener;
			}
		}
	}
	
	public synchronized boolean isLoadFinishDispatched()
	{
		return this.isLoadFinishDispatched;
	}
	
	public synchronized boolean willDispatchLoadFinish()
	{
		return this.willDispatchLoadFinish;
	}
}
