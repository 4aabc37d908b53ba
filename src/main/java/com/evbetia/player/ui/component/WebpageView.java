/*
 * Hosts a single WebView inside a FrameLayout and configures it for script-enabled pages without
 * dialogs, scrollbars or file access. Page start and finish events from its WebViewClient are
 * passed to overridable hook methods. The constructor builds the WebView through createView and
 * the overridable createWebView, so subclass overrides run during base construction. loadUrl
 * records the URL that subclasses compare against in their hooks. Teardown goes stop then destroy:
 * stop blanks and detaches the WebView, and destroy releases it and clears the field.
 */
package com.evbetia.player.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.ConfManager;

import java.io.File;
import java.lang.reflect.Method;

public class WebpageView extends FrameLayout {

    /**
     * Read by setupWebView; a subclass must change it before the WebView is created, as
     * WebVideoPageView does inside createWebView.
     */
    private boolean _setSoftwareLayer = true;
    protected WebView webView;
    /**
     * URL last passed to loadUrl; loadDataWithBaseURL leaves it unchanged.
     */
    protected String currentUrl = "";

    /**
     * Always true here, so trace logging in the clients and subclasses is on; isViewTrace also
     * depends on the logger setting.
     */
    protected final boolean isTrace;
    protected final boolean isViewTrace;
    /**
     * Set by stop and never reset; subclasses check it so that their stop runs once.
     */
    protected boolean isStopped = false;

    public WebpageView(Context context) {
        super(context);

        isTrace = true;
        isViewTrace = isTrace && ConfManager.logger().isViewTraceEnabled();

        // Runs before subclass constructors finish, so createWebView overrides must not rely on
        // subclass fields set in those constructors.
        createView(context);
    }

    public void setSoftwareLayer(boolean _setSoftwareLayer) {
        this._setSoftwareLayer = _setSoftwareLayer;
    }

    public String getPageUrl(){
        return currentUrl;
    }

    public void loadUrl(String pageUrl) {
        if (ConfManager.logger().isDebug(this))
            ConfManager.logger().debug(getClass().getSimpleName(), "Loading webpage url " + pageUrl);

        this.currentUrl = pageUrl;
        webView.loadUrl(pageUrl);
    }

    public void loadDataWithBaseURL(String baseUrl, String dataHtml) {
        if (ConfManager.logger().isDebug(this))
            ConfManager.logger().debug(getClass().getSimpleName(), "Loading webpage data");

        // The content is declared as UTF-8 HTML with no history URL.
        webView.loadDataWithBaseURL(baseUrl, dataHtml, "text/html", "utf-8", null);
    }

    protected void createView(Context context) {
        // Clears earlier children, so a repeated call leaves only the new WebView.
        removeAllViews();

        webView = createWebView(context);
        addView(webView);
    }

    /**
     * Assigns the field as well as returning it. The fixed 320x200 size holds until
     * setLayoutParams copies the container's size.
     */
    protected WebView createWebView(Context context) {
        webView = new WebView(context);

        setupWebView(webView);
        webView.setWebChromeClient(createWebChromeClient());
        webView.setWebViewClient(createWebViewClient());

        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(320, 200);
        webView.setLayoutParams(viewParams);

        return webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(WebView webView) {
        // Software layer by default; subclasses opt out through setSoftwareLayer before creation.
        if (_setSoftwareLayer) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);
        webView.setScrollContainer(false);

        // A fully transparent background lets the container show through.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(false);

        webSettings.setDefaultFontSize(12);
        webSettings.setDefaultFixedFontSize(12);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);

        webSettings.setNeedInitialFocus(false);
        webSettings.setSupportMultipleWindows(false);

        // The setter is looked up by reflection, so builds compiled against older SDKs still work;
        // false lets media start without a user gesture. Any failure, including a missing method,
        // is only logged, and the getter's result is printed to standard output.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // extra check to avoid hard-higher-level dependency
            try {
                Method setMediaPlaybackRequiresUserGestureMth = webSettings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
                setMediaPlaybackRequiresUserGestureMth.invoke(webSettings, false);
                Method getMediaPlaybackRequiresUserGestureMth = webSettings.getClass().getMethod("getMediaPlaybackRequiresUserGesture");
                Object res = getMediaPlaybackRequiresUserGestureMth.invoke(webSettings);
                System.out.println(res);
            } catch (Exception e) {
                ConfManager.logger().error(this, "setMediaPlaybackRequiresUserGesture is not supported");
            }
        }

        // Geolocation data lives in a jsgeo directory from the cache manager. The result of mkdir
        // is ignored, so an existing directory is fine.
        File geoCacheDir = ConfManager.getInstance().getCacheManager().getCachedFile("jsgeo/");
        geoCacheDir.mkdir();
        webSettings.setGeolocationDatabasePath(geoCacheDir.getAbsolutePath());
        webSettings.setGeolocationEnabled(true);

        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    }

    protected WebChromeClient createWebChromeClient() {
        return new WebpageChromeClient(this);
    }

    /**
     * Holds its view to read the trace flags; every JavaScript dialog is suppressed.
     */
    protected static class WebpageChromeClient extends WebChromeClient {

        protected WebpageView webpageView;

        public WebpageChromeClient(WebpageView webpageView) {
            this.webpageView = webpageView;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            if (webpageView.isTrace)
                ConfManager.logger().trace(getClass().getSimpleName(), "onJsConfirm disabled, msg: " + message);
            // Cancelling resolves the dialog as dismissed, and returning true tells the WebView
            // that no dialog is needed; confirm then yields false in the page.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            if (webpageView.isTrace)
                ConfManager.logger().trace(getClass().getSimpleName(), "onJsAlert disabled, msg: " + message);
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            if (webpageView.isTrace)
                ConfManager.logger().trace(getClass().getSimpleName(), "onJsPrompt disabled, msg: " + message);
            // A cancelled prompt gives the page null.
            result.cancel();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            StringBuilder message = new StringBuilder();
            message.append("onJsCconsole ");

            message.append("[");
            message.append(consoleMessage.messageLevel().name());
            message.append("] ");
            message.append(consoleMessage.message());

            message.append(" (at ");
            if (consoleMessage.sourceId() != null) {
                message.append(consoleMessage.sourceId());
            }
            message.append(" line ");
            message.append(consoleMessage.lineNumber());
            message.append(")");

            ConfManager.logger().debug(getClass().getSimpleName(), message.toString());
            return true;
        }
    }

    protected WebViewClient createWebViewClient() {
        return new WebpageViewClient(this);
    }

    /**
     * Forwards page events to the owning view's hooks after the platform handling.
     */
    protected static class WebpageViewClient extends WebViewClient {
        protected WebpageView webpageView;

        public WebpageViewClient(WebpageView webpageView) {
            this.webpageView = webpageView;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (webpageView.isViewTrace)
                ConfManager.logger().trace("WebpageViewClient", "webpage error onPageError " + description);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Resets the scroll position before the hook runs.
            view.scrollTo(0, 0);

            if (webpageView.isViewTrace)
                ConfManager.logger().trace("WebpageViewClient", "webpage finished onPageFinished " + url);
            webpageView.onPageFinished(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            webpageView.onPageStarted(url);
        }
    }

    /**
     * Empty hooks for subclasses; WebpageViewClient calls onPageStarted and onPageFinished.
     */
    protected void onPageRendered(String url) {
    }

    protected void onPageStarted(String url) {

    }

    protected void onPageFinished(String url) {

    }

    /**
     * Copies the width and height onto the WebView's own params, replacing the initial 320x200,
     * and reapplies them so the WebView lays out again.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        webView.getLayoutParams().width = params.width;
        webView.getLayoutParams().height = params.height;
        webView.setLayoutParams(webView.getLayoutParams());
    }

    /**
     * Order matters: loading stops, the view is hidden and cleared, about:blank replaces the page,
     * and then the WebView leaves the hierarchy but is kept for destroy.
     */
    public void stop() {
        isStopped = true;

        webView.stopLoading();
        webView.setVisibility(View.GONE);
        webView.clearView();
        webView.loadUrl("about:blank");
        removeView(webView);
    }

    /**
     * Releases the WebView after stop has detached it; a second call does nothing because of the
     * null check.
     */
    public void destroy() {
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }
}
