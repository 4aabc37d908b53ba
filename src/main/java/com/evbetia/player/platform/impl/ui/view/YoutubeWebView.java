/*
 * Plays a YouTube video inside a web page, using a WebpageView instead of the native player. The
 * video id is given at construction and is sent as a query parameter to a fixed page address when
 * the bridge's start() calls loadYoutube(). Each time a page starts loading, a host object is
 * exposed to its scripts under the name playerHost; it reports whether the device runs Chrome OS
 * or Android. The bridge provides IYoutubeView with the id and start.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.util.OsUtil;

public class YoutubeWebView extends WebpageView {
    public String videoId;

    /**
     * Holds no state, so the same instance is registered for every page.
     */
    public YoutubeHost hostObj = new YoutubeHost();

    public YoutubeWebView(Context context, String videoId) {
        super(context);

        this.videoId = videoId;
    }

    public final void loadYoutube() {
        String url = "https://cdn-static.player.example/playerapp/youtube/v4/youtube.html?videoId=" + this.videoId;

        webView.loadUrl(url);
    }

    @Override
    public IWebPageView createWebPageBridge() {
        return new YoutubeWebViewBridge(this);
    }

    public IYoutubeView getYouTubeViewBridge() {
        return (YoutubeWebViewBridge) super.getWebPageBridge();
    }

    @Override
    public WebView createWebView(Context context) {
        this.setSoftwareLayer(false);

        return super.createWebView(context);
    }

    @Override
    public void setupWebView(WebView webView) {
        super.setupWebView(webView);

        // Keeps scripts in pages loaded from file URLs from reading content of other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    public static class YoutubeWebViewBridge extends WebpageView.WebPageViewBridge implements IYoutubeView {
        public YoutubeWebView view;

        public YoutubeWebViewBridge(YoutubeWebView view) {
            super(view);

            this.view = view;
        }

        @Override
        public String videoId() {
            return view.videoId;
        }

        @Override
        public void setErrorListener(YoutubeErrorListener errorListner) {
        }

        @Override
        public void start() {
            view.loadYoutube();
        }
    }

    @Override
    public void onPageStarted(String url) {
        super.onPageStarted(url);

        if (webView != null) {
            AppContext.logger().trace(this, "onPageStarted, setting host object");
            // Registered on each page start, so the interface exists for every page that gets
            // loaded.
            webView.addJavascriptInterface(hostObj, "playerHost");
        }
    }

    public static class YoutubeHost {
        @JavascriptInterface
        public boolean isChromeOS() {
            return OsUtil.isChromeOS();
        }

        @JavascriptInterface
        public boolean isAndroid() {
            return OsUtil.isAndroid();
        }
    }
}
