/*
 * Drives a video web page through its load cycle. When the tracked page URL starts loading, a
 * PageHandler is exposed to page JavaScript as nvPageHandler and polls the page with an injected
 * probe until the page reports its ready state and location through update. The accepted update
 * runs initVideoPage on the UI thread, which sets page globals and injects a script read once from
 * the app assets and cached in static fields shared by every instance. Each new page start
 * replaces the previous handler, and stop cancels the handler and runs JavaScript that pauses and
 * detaches video elements before the base view blanks the WebView.
 */
package com.evbetia.player.ui.component;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evbetia.player.app.conf.ConfManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class WebVideoPageView extends WebpageView {
    /**
     * Asset script with a "javascript:" prefix, read at most once per process and shared by every
     * instance; it stays empty when the asset could not be read.
     */
    static String externalScript = "";
    /**
     * Set before the asset is read, so a failed read is not retried and later calls return the
     * empty script.
     */
    static boolean isExternalScriptInitialized = false;

    private boolean showDebugBox = false;

    /* js function handler */
    PageHandler pageHandler;
    /**
     * True from initVideoPage until stop; it gates the video-stopping JavaScript in stop and,
     * together with isStopped, deactivates handlers.
     */
    boolean isPageInitialized = false;
    /**
     * Exposed to the page as window.nvPageReloadCount: 0 on the first initialization of this view,
     * then one more for each later initialization.
     */
    int pageReloadCount = 0;

    /**
     * The base constructor has already created the WebView when showDebugBox is assigned; this is
     * fine because only initVideoPage reads the flag.
     */
    public WebVideoPageView(Context context, boolean showDebugBox) {
        super(context);

        this.showDebugBox = showDebugBox;
    }

    @Override
    protected WebView createWebView(Context context) {
        // Must come before super.createWebView, since setupWebView reads this flag; false keeps
        // the WebView off the software layer.
        setSoftwareLayer(false);

        WebView webView = super.createWebView(context);
        // Overrides the ON plugin state that setupWebView sets.
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

        return webView;
    }

    /**
     * Stops the current handler's probe loop and marks it inactive, so its queued callbacks do
     * nothing.
     */
    private void resetHandlers() {
        if (pageHandler != null) {
            pageHandler.stop();
            pageHandler = null;
        }
    }

    @Override
    protected void onPageStarted(String url) {
        super.onPageStarted(url);

        // Reacts only to the URL last passed to loadUrl. The old interface is removed before the
        // new handler is added under the same name, and the first probe runs 100 ms later.
        if (webView != null && getPageUrl().equals(url)) {
            resetHandlers();
            webView.removeJavascriptInterface("nvPageHandler");

            pageHandler = new PageHandler();
            webView.addJavascriptInterface(pageHandler, "nvPageHandler");
            webView.postDelayed(pageHandler, 100);

            ConfManager.logger().debug(this, "js onPageStarted " + url);
        }
    }

    @Override
    protected void onPageFinished(String url) {

        super.onPageFinished(url);

        ConfManager.logger().debug(this, "js onPageFinished " + url);
    }

    /**
     * Called from StateUpdater on the UI thread once the page has reported ready. The first
     * loadUrl defines the page globals before the asset script runs, so the script can read them.
     * For example, with pageReloadCount 0 and no debug box it injects
     * window.nvPageReloadCount=0;var SHOW_DEBUG_BOX=false;.
     */
    protected void initVideoPage() {

        isPageInitialized = true;

        String externalScript = initExternalScript(getContext());

        ConfManager.logger().debug("WebVideoPageView", "initializing js");
        webView.loadUrl("javascript:" +
                "window.nvPageReloadCount=" + pageReloadCount + ";" +

                "var SHOW_DEBUG_BOX=" + showDebugBox + ";" +
                "");
        pageReloadCount++;
        webView.loadUrl(externalScript);
    }

    @Override
    public void stop() {
        // isStopped makes a second stop do nothing. Handlers are reset first, so no probe or play
        // call reaches the page being torn down.
        if (!isStopped) {
            // unregisted handlers
            resetHandlers();

            // stop videos + destroy videos element
            if (isPageInitialized) {
                isPageInitialized = false;

                // The generated JavaScript sets videoTestActive=false, then loops over the page's
                // video elements. It pauses each element it visits and removes it from its parent
                // when it has one. The console.debug calls are added only when isTrace is set.
                StringBuilder js = new StringBuilder("javascript:");
                js.append("videoTestActive=false;var videos=document.getElementsByTagName('video');");
                if (isTrace) js.append("console.debug('VideoPage stopping videos');");
                js.append("if(videos && videos.length){");

                if (isTrace) js.append("console.debug('VideoPage stopping video');");
                js.append("for(var i=0; i<videos.length; i++){ ");

                js.append("var video = videos[i];");
                if (isTrace) js.append("console.debug('VideoPage stopping video ' + video.currentSrc);");
                js.append("video.pause();");

                js.append("if(null !== video.parentNode){");
                // remove element from DOM
                js.append("    video.parentNode.removeChild(video);");
                js.append("}");
                js.append("}");
                js.append("}else{");
                if (isTrace) js.append("console.debug('VideoPage stopping video: no video');");
                js.append("}");
                String jsStr = js.toString();

                ConfManager.logger().debug(this, "Js stop video");
                webView.loadUrl(jsStr);
            }

            // The base stop runs after the JavaScript is queued; it then blanks and removes the
            // WebView.
            super.stop();
        }
    }

    /**
     * Reads the script asset on the first call only. Each line is appended with a trailing newline
     * after the "javascript:" prefix, so the whole file can be passed to loadUrl. Read errors are
     * logged and leave the script empty.
     */
    private static String initExternalScript(Context context) {
        if (!isExternalScriptInitialized) {
            isExternalScriptInitialized = true;
            try {
                String className = WebVideoPageView.class.getName();
                // For this class this gives
                // "com/evbetia/player/ui/component/WebVideoPageView.js".
                String scriptAssetFile = className.replaceAll("\\.", "/") + ".js";
                AssetManager am = context.getAssets();
                InputStream inStream = am.open(scriptAssetFile);
                try {
                    List<String> jsScriptLines = IOUtils.readLines(inStream, Charset.defaultCharset());

                    StringBuilder sb = new StringBuilder();
                    sb.append("javascript:");
                    for (String line : jsScriptLines) {
                        sb.append(line);
                        sb.append('\n');
                    }

                    externalScript = sb.toString();
                } catch (Exception ex) {
                    ConfManager.logger().error("WebVideoPageView", "error reading js", ex);
                } finally {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                ConfManager.logger().error(WebVideoPageView.class, "error loading external script", e);
            }
        }

        return externalScript;
    }

    /**
     * Probe runnable and JavaScript bridge for play and reload calls. One instance is made per
     * page start, and only the instance held in pageHandler counts as active.
     */
    class PageHandler implements Runnable {
        private boolean isReady = false;
        boolean isActive = true;

        boolean isReady() {
            return isReady;
        }

        public boolean isActive() {
            // Active only while its own stop has not run, while the view has not been stopped
            // after initialization, and while it is still the view's current handler. Handlers
            // left from earlier page starts therefore ignore calls.
            return isActive && !(isPageInitialized && isStopped) && pageHandler == this;
        }

        @Override
        public void run() {
            // probe the page until it reports its ready state through nvPageHandler
            if (!isReady() && isActive()) {
                ConfManager.logger().debug(this, "js probe run");
                // The probe calls update only when the body exists, the bridge is injected and
                // window.nvPageInitialized is unset. Setting that flag first keeps later probes on
                // the same document from calling update again; otherwise the probe logs which
                // check failed to the console.
                webView.loadUrl("javascript:" +
                        "if(document.body!=null " +
                        "&& typeof nvPageHandler!='undefined' " +
                        "&& typeof window.nvPageInitialized=='undefined'){ " +
                        "window.nvPageInitialized=true;" +
                        "nvPageHandler.update(document.readyState, window.location+'');" +
                        "} else console.log('no probe nvPageHandler=' + (typeof nvPageHandler) + ' nvPageInitialized=' + (typeof window.nvPageInitialized));");
                // Reschedules itself every 500 ms; the loop ends when a StateUpdater sets isReady
                // or the handler becomes inactive.
                webView.postDelayed(this, 500);
            } else {
                ConfManager.logger().debug(this, "js probe skip");
            }
        }

        /**
         * JavaScript interface methods run off the UI thread, so the call is posted to the
         * WebView's thread, where VideoPlayInvoker checks readiness again.
         */
        @JavascriptInterface
        public void invokePlayVideo() {
            if (isReady() && isActive()) {
                webView.post(new VideoPlayInvoker("__onPlayVideo"));
            }
        }

        @JavascriptInterface
        public void invokeReloadVideo() {
            if (isReady() && isActive()) {
                webView.post(new VideoPlayInvoker("__onReloadVideo"));
            }
        }

        @JavascriptInterface
        public void update(String readyState, String location) {
            // Posted to the UI thread because the check reads view state and initVideoPage calls
            // WebView methods.
            webView.post(new StateUpdater(readyState, location));
        }

        class StateUpdater implements Runnable {
            String readyState;
            String location;

            public StateUpdater(String readyState, String location) {
                this.readyState = readyState;
                this.location = location;
            }

            @Override
            public void run() {
                // Accepts any readyState other than "uninitialized" whose location string equals
                // getPageUrl(). For example, "interactive" from the tracked URL passes, while the
                // same state from another URL only logs.
                if (isActive() && !"uninitialized".equals(readyState) && getPageUrl().equals(location)) {
                    if (ConfManager.logger().isDebug(WebVideoPageView.this))
                        ConfManager.logger().debug(
                                WebVideoPageView.this,
                                "js window probe update ready " + readyState + " " + location);
                    // Setting isReady ends the probe loop at its next run and enables
                    // invokePlayVideo and invokeReloadVideo.
                    isReady = true;
                    webView.removeCallbacks(this);

                    initVideoPage();
                } else {
                    if (ConfManager.logger().isDebug(WebVideoPageView.this))
                        ConfManager.logger().debug(
                                WebVideoPageView.this,
                                "js window probe: not ready yet ");
                }
            }
        }

        private class VideoPlayInvoker implements Runnable {
            private String fcn;
            public VideoPlayInvoker(String fcn) {
                this.fcn = fcn;
            }

            @Override
            public void run() {
                if (isReady() && isActive()) {
                    // Calls the global page function named by fcn with no arguments, for example
                    // __onPlayVideo().
                    webView.loadUrl("javascript:" + fcn + "();");
                }
            }
        }

        /**
         * Removes a pending probe from the WebView queue; isActive=false stops any run or posted
         * runnable that is already queued from acting.
         */
        public void stop() {
            if (webView != null)
                webView.removeCallbacks(this);
            this.isActive = false;
        }
    }
}
