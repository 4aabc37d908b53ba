/*
 * Web page view that waits until its page is ready, then injects a shared JavaScript asset that
 * drives video playback, and pauses and removes the page's videos when stopped. When the view's
 * own URL starts loading, a fresh PageHandler is bound as the nvPageHandler JavaScript interface
 * and begins probing. The probe calls back update, which posts a StateUpdater to the UI thread;
 * when the state and location match, it calls initVideoPage. After that, the page can request play
 * or reload through the same interface.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class WebVideoPageView extends WebpageView 
{
	public static class WebVideoPageViewBridge extends WebPageViewBridge implements IWebVideoPageView
	{
		public WebVideoPageViewBridge(WebVideoPageView view)
		{
			super(view);
		}
	}
	
	/**
	 * Shared by all instances; initExternalScript fills it once with the asset text prefixed by
	 * javascript: so that it can be passed to loadUrl.
	 */
	public static String externalScript = "";
	public static boolean isExternalScriptInitialized = false;
	public boolean showDebugBox;
	
	public boolean isPageInitialized = false;
	public PageHandler pageHandler;
	/**
	 * Passed to the page as window.nvPageReloadCount before each injection and incremented
	 * afterwards, so the first injection sees 0.
	 */
	public int pageReloadCount = 0;
	
	public WebVideoPageView(Context context, boolean showDebugBox)
	{
		super(context);
		this.showDebugBox = showDebugBox;
	}

	@Override
	public IWebPageView createWebPageBridge()
	{
		return new WebVideoPageViewBridge(this);
	}
	
	public IWebVideoPageView getWebVideoPageBridge()
	{
		return (WebVideoPageViewBridge)super.getWebPageBridge();
	}

	@Override
	public WebView createWebView(Context context)
	{
		this.setSoftwareLayer(false);
		WebView wv = super.createWebView(context);
		wv.getSettings().setPluginState(WebSettings.PluginState.OFF);
		return wv;
	}

	public final void resetHandlers()
	{
		// Stopping the old handler removes its pending probe and marks it inactive, so stale
		// callbacks from it are ignored.
		if (null != this.pageHandler)
		{
			this.pageHandler.stop();
			this.pageHandler = null;
		}
	}

	@Override
	public void onPageStarted(String url)
	{
		super.onPageStarted(url);
		// Starts for any other URL leave the current handler in place.
		if (null != this.webView && getPageUrl().equals(url))
		{
			this.resetHandlers();
			// The name nvPageHandler is rebound to the new handler, and the first probe is posted
			// 100 ms later.
			this.webView.removeJavascriptInterface("nvPageHandler");
			this.pageHandler = new PageHandler();
			this.webView.addJavascriptInterface(this.pageHandler, "nvPageHandler");
			this.webView.postDelayed(this.pageHandler, 100);
			AppContext.logger().debug(this, "js onPageStarted " + url);
		}
	}

	@Override
	public void onPageFinished(String url)
	{
		super.onPageFinished(url);
		AppContext.logger().debug(this, "js onPageFinished " + url);
	}

	// polls the page until it reports its ready state, then injects the video script
	public class PageHandler implements Runnable
	{
		public boolean isReady = false;
		public boolean isActive = true;

		public boolean isReady()
		{
			return this.isReady;
		}

		public boolean isActive()
		{
			// The handler counts as inactive once it is stopped, once another handler replaces it
			// as the view's current one, or once the page was initialized and the view was then
			// stopped.
			return this.isActive && (!WebVideoPageView.this.isPageInitialized || !WebVideoPageView.this.isStopped)
					&& WebVideoPageView.this.pageHandler == this;
		}

		@Override
		public void run()
		{
			if (!this.isReady() && this.isActive())
			{
				AppContext.logger().debug(this, "js probe run");
				// The probe calls update only when the body exists, the interface is visible and
				// this window has not been probed yet. Setting window.nvPageInitialized means each
				// page window reports at most once; in every other case the probe logs the reason
				// to the console.
				WebVideoPageView.this.webView.loadUrl("javascript:if(document.body!=null && typeof nvPageHandler!='undefined' && typeof window.nvPageInitialized=='undefined'){ window.nvPageInitialized=true;nvPageHandler.update(document.readyState, window.location+'');} else console.log('no probe nvPageHandler=' + (typeof nvPageHandler) + ' nvPageInitialized=' + (typeof window.nvPageInitialized));");
				// Polls every 500 ms until isReady is set or the handler becomes inactive.
				WebVideoPageView.this.webView.postDelayed(this, 500);
			}
			else
			{
				AppContext.logger().debug(this, "js probe skip");
			}
		}

		@JavascriptInterface
		public void invokePlayVideo()
		{
			if (this.isReady() && this.isActive())
			{
				// JavaScript interface calls arrive off the UI thread, so the call into the page
				// is posted to the WebView's thread.
				WebVideoPageView.this.webView.post(this.new VideoPlayInvoker("__onPlayVideo"));
			}
		}

		@JavascriptInterface
		public void invokeReloadVideo()
		{
			if (this.isReady() && this.isActive())
			{
				WebVideoPageView.this.webView.post(this.new VideoPlayInvoker("__onReloadVideo"));
			}
		}

		@JavascriptInterface
		public void update(String readyState, String location)
		{
			// Posted because WebView work must be done on the UI thread, while this method is
			// invoked from the JavaScript bridge thread.
			WebVideoPageView.this.webView.post(new StateUpdater(readyState, location));
		}

		public void stop()
		{
			if (null != WebVideoPageView.this.webView)
			{
				WebVideoPageView.this.webView.removeCallbacks(this);
            }
            isActive = false;
		}
		
		public class StateUpdater implements Runnable
		{
			public String readyState;
			public String location;

			public StateUpdater(String readyState, String location)
			{
				this.readyState = readyState;
				this.location = location;
			}

			@Override
			public void run()
			{
				// Needs a state other than uninitialized and a location equal to the page URL; for
				// example, loading at the page URL passes, while a report from another URL is
				// ignored.
				if (PageHandler.this.isActive() && !"uninitialized".equals(this.readyState) && WebVideoPageView.this.getPageUrl().equals(this.location))
				{
					if (AppContext.logger().isDebug(WebVideoPageView.this))
					{
						AppContext.logger().debug(WebVideoPageView.this,"js window probe update ready " + this.readyState + " " + this.location);
					}
					// Setting isReady stops further probe runs before the script is injected.
					PageHandler.this.isReady = true;
					WebVideoPageView.this.webView.removeCallbacks(this);
					WebVideoPageView.this.initVideoPage();
				}
				else
				{
					if (AppContext.logger().isDebug(WebVideoPageView.this))
					{
						AppContext.logger().debug(WebVideoPageView.this, "js window probe: not ready yet ");
					}
				}
			}
		}

		public class VideoPlayInvoker implements Runnable
		{
			public String fcn;

			public VideoPlayInvoker(String fcn)
			{
				this.fcn = fcn;
			}

			@Override
			public void run()
			{
				// Checked again on the UI thread because the handler may have been replaced, or
				// the view stopped, after the post.
				if (PageHandler.this.isReady() &&
					PageHandler.this.isActive())
				{
					WebVideoPageView.this.webView.loadUrl("javascript:" + this.fcn + "();");
				}
			}
		}

	}

	public void initVideoPage()
	{
		this.isPageInitialized = true;
		String script = initExternalScript(this.getContext());
        AppContext.logger().debug("WebVideoPageView", "initializing js");
		// Sets the globals first, so the script loaded next can read nvPageReloadCount and
		// SHOW_DEBUG_BOX.
		this.webView.loadUrl("javascript:window.nvPageReloadCount=" + this.pageReloadCount + ";var SHOW_DEBUG_BOX=" + this.showDebugBox + ";");
		++this.pageReloadCount;
		this.webView.loadUrl(script);
	}

	@Override
	public void stop()
	{
		if (!this.isStopped)
		{
			this.resetHandlers();
			// Cleanup is injected only if the video script was injected into this page.
			if (this.isPageInitialized)
			{
				this.isPageInitialized = false;
				final StringBuilder builder = new StringBuilder("javascript:");
				// The built script sets videoTestActive to false, then pauses every video element
				// and detaches it from its parent; the console lines are added only when tracing.
				builder.append("videoTestActive=false;var videos=document.getElementsByTagName('video');");
				if (this.isTrace )
				{
					builder.append("console.debug('VideoPage stopping videos');");
				}
				builder.append("if(videos && videos.length){");
				if (this.isTrace )
				{
					builder.append("console.debug('VideoPage stopping video');");
				}
				builder.append("for(var i=0; i<videos.length; i++){ ");
				builder.append("var video = videos[i];");
				if (this.isTrace )
				{
					builder.append("console.debug('VideoPage stopping video ' + video.currentSrc);");
				}
				builder.append("video.pause();");
				builder.append("if(null !== video.parentNode){");
				builder.append("    video.parentNode.removeChild(video);");
				builder.append("}");
				builder.append("}");
				builder.append("}else{");
				if (this.isTrace )
				{
					builder.append("console.debug('VideoPage stopping video: no video');");
				}
				builder.append("}");
				final String script = builder.toString();
				AppContext.logger().debug(this, "Js stop video");
				this.webView.loadUrl(script);
			}
			super.stop();
		}
	}

	public static String initExternalScript(Context context)
	{
		if (!isExternalScriptInitialized)
		{
			// The flag is set before reading, so the asset is read at most once per process even
			// if reading fails, and later calls return the stored text.
			isExternalScriptInitialized = true;

			try
			{
				InputStream in = context.getAssets().open("com/evbetia/player/ui/component/WebVideoPageView.js");
				try
				{
					final List<String> lines = IOUtils.readLines(in, Charset.defaultCharset());
					final StringBuilder builder = new StringBuilder("javascript:");
					for (final String line : lines)
					{
						builder.append(line);
						// Newlines are kept so that a line comment in the asset cannot swallow the
						// code after it once the lines are joined.
						builder.append('\n');
					}
					WebVideoPageView.externalScript = builder.toString();
				}
				catch (Exception e)
				{
					AppContext.logger().error("WebVideoPageView", "error reading js", e);
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

			}
			catch (IOException e)
			{
				AppContext.logger().error(WebVideoPageView.class, "error loading external script", e);
			}
		}
		return WebVideoPageView.externalScript;
	}
}
