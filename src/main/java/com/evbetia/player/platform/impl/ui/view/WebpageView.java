/*
 * Hosts a WebView inside a FrameLayout together with a hidden error panel, configures the WebView
 * from shared preferences, and reports page progress to the listeners set through the IWebPageView
 * bridge. WebpageViewClient sends main-frame, HTTP, SSL and form-resubmission failures into
 * showErrorView, which swaps the panel in for the WebView, while the client then loads
 * about:blank. It also fetches GET requests that look like media streams itself through
 * HttpURLConnection, following redirects by hand, copying cookies both ways and adding CORS
 * headers, and it stops doing so for hosts that fail. Each finished page runs onPageFinished, then
 * onSiteReady after 100 ms, then onSiteLoadReady, and this chain fires the site-load listener at
 * most once.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.util.AssetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The constructor body depends on field initializers having run first: viewBridge already exists,
 * and _setSoftwareLayer is already true when setupWebView reads it.
 */
public class WebpageView extends FrameLayout {

	public static final String WEB_PAGE_GRANT_CAPTURE_VIDEO = "webPageGrantCaptureVideo";
	public static final String WEB_PAGE_GRANT_CAPTURE_AUDIO = "webPageGrantCaptureAudio";
	/**
	 * Numeric codes shown in the panel through the error-code format string; the client stores one
	 * of them in lastInternalErrorCode just before each showErrorView call.
	 */
	public static final int ERROR_CODE_UNKNOWN = 999;
    public static final int ERROR_CODE_NETWORK = 101;
    public static final int ERROR_CODE_HTTP = 201;
    public static final int ERROR_CODE_SSL = 301;
    /**
     * Same texts that getErrorLabel returns for the matching codes.
     */
    public static final String ERROR_LABEL_HTTP = "HTTP error response";
    public static final String ERROR_LABEL_NETWORK = "Network/transport issue";
    public static final String ERROR_LABEL_SSL = "SSL/TLS issue";
    public static final String ERROR_LABEL_UNKNOWN = "Unknown/unclassified error";

	public WebView webView;
    public View errorView;
    public ImageView errorImageView;
    public TextView errorTitleView;
    public TextView errorTextView;
    public TextView errorCodeView;
    /**
     * Set by showErrorView only when the custom panel is enabled; while true, the client's
     * onPageFinished does not hide the panel, so it survives the about:blank load that follows an
     * error.
     */
    public boolean hasMainFrameError = false;
    public boolean customErrorViewEnabled = false; // off by default
    /**
     * Lets onPageStarted skip hiding the panel when the about:blank placeholder starts loading
     * right after an error; any real URL still clears it.
     */
    public boolean keepErrorViewOnBlank = false; // error shown intentionally
    /**
     * hideErrorView resets this to ERROR_CODE_UNKNOWN, so callers must assign a code after any
     * hide and before showErrorView, as every client callback does.
     */
    public int lastInternalErrorCode = ERROR_CODE_UNKNOWN;
	public IAppContext appContext;
	public ObjectLogger logger;
	/**
	 * Read once in the constructor, so a later change to the stored preference does not affect
	 * this view.
	 */
	public boolean isWebViewDebugEnabled;
	/**
	 * Together with isSiteLoadReady, this makes onSiteReady and onSiteLoadReady run at most once
	 * per view instance; neither flag is ever reset.
	 */
	public boolean isInitialPageReady;
	public boolean isSiteLoadReady;
	public boolean isStopped;

	public IWebPageView.WebPageListener pageListener;
	public IWebPageView.WebPageLoadListener loadListener;
	public String siteLoadUrl;
	public String authLogin;
	public String authPassword;
	/**
	 * Milliseconds since epoch of the last key event, intercepted touch or bridge loadUrl, exposed
	 * through getLastTouchTimestamp.
	 */
	public long touchTimestamp;
	/**
	 * setupWebView reads this while the constructor runs, so calling setSoftwareLayer afterwards
	 * changes only the field and not the WebView that already exists.
	 */
	public boolean _setSoftwareLayer = true;
	public String currentUrl = "";

	/**
	 * Built by a field initializer before the constructor body, so the bridge receives a view
	 * whose webView and logger are still null at that moment.
	 */
	public final IWebPageView viewBridge = createWebPageBridge();
    public boolean disableScrollbars;
	public boolean enableTransitionIn;
	/**
	 * True by default, so onInterceptTouchEvent swallows touches unless the bridge clears this or
	 * WebView debugging is enabled.
	 */
	public boolean disableEvents = true;
	public boolean overlay = true;
	/**
	 * Static, so the user agent is logged through the console at most once per process, across all
	 * instances.
	 */
	public static boolean uaLogged;
    /**
     * Log levels are captured once at construction, so the many debug and trace checks below do
     * not query the logger each time.
     */
    public final boolean isTrace;
    public final boolean isDebug;
	public WebPageApi webPageApi;
	/**
	 * Assigned after createView, so it is still null while the WebView is being built; loadUrl is
	 * the only reader.
	 */
	public final ConnectivityManager connectivityManager;


	/**
	 * Shared by key dispatch, touch interception and the bridge's loadUrl, so
	 * getLastTouchTimestamp reflects both user input and new content.
	 */
	public final void updateTouchTimestamp() {
		touchTimestamp = System.currentTimeMillis();
	}

	/**
	 * One flag drives all four scroll switches; re-enabling also replaces the outside-overlay,
	 * left-side style set up in setupWebView with inside-overlay and the default position, and
	 * disabling again does not restore that style.
	 */
	public void setDisableScrollbars(boolean disableScrollbars) {
		this.disableScrollbars = disableScrollbars;
		final boolean scroll = !disableScrollbars;
		webView.setVerticalScrollBarEnabled(scroll);
		webView.setHorizontalScrollBarEnabled(scroll);
		webView.setScrollbarFadingEnabled(scroll);
		webView.setScrollContainer(scroll);
		if (!disableScrollbars) {
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setVerticalScrollbarPosition(SCROLLBAR_POSITION_DEFAULT);
		}
	}

	public IWebPageView createWebPageBridge() {
		return new WebPageViewBridge(this);
	}

	public IWebPageView getWebPageBridge() {
		return viewBridge;
	}

	/**
	 * Disabling hides the panel and clears all error state at once; enabling only refreshes the
	 * error image for the panel's current size, and only when layout params are already set.
	 */
	public void setCustomErrorViewEnabled(boolean enabled) {
		customErrorViewEnabled = enabled;
		if (isDebug) logger.debug("WebpageView === custom error view enabled=" + enabled);
		if (!enabled) {
			hideErrorView();
		} else if (errorView != null && errorView.getLayoutParams() != null) {
			updateErrorImageForSize(
					errorView.getLayoutParams().width,
					errorView.getLayoutParams().height
			);
		}
	}


	public void setSoftwareLayer(boolean _setSoftwareLayer) {
		this._setSoftwareLayer = _setSoftwareLayer;
	}

	/**
	 * Only loadUrl assigns currentUrl, so pages loaded with loadDataWithBaseURL or reached by
	 * navigation inside the page are not reflected here.
	 */
	public String getPageUrl() {
		return currentUrl;
	}

	/**
	 * Switches to a hardware layer when the render-mode preference equals "Hardware" but never
	 * back to software here. It clears any error panel first so each new load starts with the
	 * WebView visible.
	 */
	public void loadUrl(String url) {

		if (isHardwareForced(url)) {
			webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		}

		hideErrorView();

		if (isDebug) logger.debug("WebpageView === Loading webpage url " + url);

        currentUrl = url;

		// Without an active connected network the WebView reads only from its cache, so previously
		// cached pages can still render offline; with a network it uses normal cache rules.
		if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}

		webView.loadUrl(url);
	}

	public final String getLogUrl(String url) {
		return StringUtils.equals(currentUrl, url) ? "" : (" url " + url);
	}

	/**
	 * Unlike loadUrl, this neither clears the error panel nor updates currentUrl.
	 */
	public void loadDataWithBaseURL(String baseUrl, String data) {
		if (isDebug) logger.debug("WebpageView === Loading webpage data");
		webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
	}


	/**
	 * Order matters here: the logger and both log-level flags must exist before createView,
	 * because setupWebView logs through them, and webPageApi must exist before any page starts,
	 * because onPageStarted registers it.
	 */
	public WebpageView(Context context) {
		super(context);

		appContext = AppContext.getInstance();
		logger = new ObjectLogger(appContext.getLogger(), this);
		isWebViewDebugEnabled = appContext.getSharedStore().isWebViewDebugEnabled();

		isInitialPageReady = false;
		isStopped = false;
		webPageApi = new WebPageApi();
		isTrace = logger.isLogTrace();
		isDebug = logger.isLogDebug();

		createView(context);

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	

	/**
	 * removeAllViews lets a second call replace both children. The WebView is added first, so the
	 * error panel is drawn above it within the FrameLayout.
	 */
	public void createView(Context context) {
		removeAllViews();

		webView = createWebView(context);
		addView(webView);

		errorView = createErrorView(context);
		addView(errorView);
	}

	/**
	 * Also assigns the webView field. The 320x200 size is only a starting value that
	 * setLayoutParams later overwrites with the parent's width and height.
	 */
	public WebView createWebView(Context context) {
		webView = new WebView(context);
		setupWebView(webView);

		webView.setWebChromeClient(createWebChromeClient());
		webView.setWebViewClient(createWebViewClient());

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(320, 200);
		webView.setLayoutParams(params);

		return webView;
	}

    /**
     * Builds a white, initially GONE panel holding a centered vertical stack of image, title, body
     * text and code line. The image has no drawable until updateErrorImageForSize runs, and the
     * code line starts with ERROR_CODE_UNKNOWN.
     */
    public final View createErrorView(Context context) {
        FrameLayout errorRoot = new FrameLayout(context);
        errorRoot.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        errorRoot.setBackgroundColor(Color.WHITE);
        errorRoot.setVisibility(GONE);

        LinearLayout container = new LinearLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        ImageView errorImage = new ImageView(context);
        errorImage.setAdjustViewBounds(true);
        errorImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageParams.bottomMargin = dpToPx(context, 16);
        errorImage.setLayoutParams(imageParams);
        container.addView(errorImage);

        TextView errorTitle = new TextView(context);
        errorTitle.setText(context.getString(R.string.embed_webpage_error_title));
        errorTitle.setGravity(Gravity.CENTER);
        errorTitle.setTextColor(Color.parseColor("#3C3C3C"));
        errorTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.bottomMargin = dpToPx(context, 6);
        errorTitle.setLayoutParams(titleParams);
        container.addView(errorTitle);

        TextView errorText = new TextView(context);
        errorText.setText(context.getString(R.string.embed_webpage_error_body));
        errorText.setGravity(Gravity.CENTER);
        errorText.setTextColor(Color.parseColor("#8C8C8C"));
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = dpToPx(context, 24);
        errorText.setPadding(padding, 0, padding, 0);
        container.addView(errorText);

        TextView errorCode = new TextView(context);
        errorCode.setText(context.getString(R.string.embed_webpage_error_code_format, ERROR_CODE_UNKNOWN));
        errorCode.setGravity(Gravity.CENTER);
        errorCode.setTextColor(Color.parseColor("#B0B0B0"));
        errorCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        codeParams.topMargin = dpToPx(context, 6);
        errorCode.setLayoutParams(codeParams);
        container.addView(errorCode);

        errorRoot.addView(container);

        // The four child views are kept in fields so showErrorView can rewrite the code text and
        // updateErrorImageForSize can swap the image.
        errorImageView = errorImage;
        errorTitleView = errorTitle;
        errorTextView = errorText;
        errorCodeView = errorCode;

        return errorRoot;
    }

    /**
     * Does nothing while the custom panel is disabled. hasMainFrameError is set before the null
     * check, so it is recorded even without a panel. The URL and label are logged at warn level,
     * but the description appears only at debug level.
     */
    public final void showErrorView(String description, String failingUrl) {
        if (!customErrorViewEnabled) return;
        hasMainFrameError = true;
        if (errorView == null) return;

        final String label = getErrorLabel(lastInternalErrorCode);
        logger.warn("WebpageView === embed error" +
                " code=" + lastInternalErrorCode +
                " label=" + label +
                (TextUtils.isEmpty(failingUrl) ? "" : " url=" + failingUrl));
        if (isDebug && !TextUtils.isEmpty(description)) {
            logger.debug("WebpageView === embed error detail: " + description);
        }

        if (errorCodeView != null) {
            errorCodeView.setText(getContext().getString(R.string.embed_webpage_error_code_format, lastInternalErrorCode));
        }
        // Marks the panel as shown on purpose, so the about:blank load the client starts next does
        // not hide it in onPageStarted.
        keepErrorViewOnBlank = true;
        errorView.setVisibility(VISIBLE);
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(GONE);
        }
    }

    /**
     * Clears all three error fields and restores the WebView, so any later showErrorView needs a
     * fresh code.
     */
    public final void hideErrorView() {
        hasMainFrameError = false;
        keepErrorViewOnBlank = false;
        lastInternalErrorCode = ERROR_CODE_UNKNOWN;
        if (errorView != null) errorView.setVisibility(GONE);
        if (webView != null) webView.setVisibility(VISIBLE);
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		updateTouchTimestamp();
		super.dispatchKeyEvent(event);
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		updateTouchTimestamp();

		if (disableEvents && !isWebViewDebugEnabled()) {
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView(WebView webView) {
		if (_setSoftwareLayer) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalScrollbarPosition(SCROLLBAR_POSITION_LEFT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);
        webView.setScrollContainer(false);
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        WebSettings settings = webView.getSettings();
        
        if (isTrace) logger.trace("WebpageView === default UA: " + settings.getUserAgentString());

		// general
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		settings.setAllowFileAccess(false);
		settings.setDefaultFontSize(12);
		settings.setDefaultFixedFontSize(12);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptCanOpenWindowsAutomatically(false);

		// media content
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(true);

		settings.setNeedInitialFocus(false);
		settings.setSupportMultipleWindows(false);
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		// Calls the settings method by reflection so that media may start without a user gesture;
		// the getter result is discarded, and any failure is only logged.
		try {
			Method m = settings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
			m.invoke(settings, Boolean.FALSE);

			Method g = settings.getClass().getMethod("getMediaPlaybackRequiresUserGesture");
			g.invoke(settings);
		} catch (Exception e) {
			logger.error("WebpageView === setMediaPlaybackRequiresUserGesture is not supported");
		}

		// Enables remote debugging of web contents according to the debug flag, by reflection,
		// logging instead of failing when the method is missing.
		try {
			Method m = webView.getClass().getMethod("setWebContentsDebuggingEnabled", boolean.class);
			m.invoke(webView, isWebViewDebugEnabled());
		} catch (Exception e) {
			logger.error("WebpageView === setWebContentsDebuggingEnabled is not supported");
		}
		
		// mkdir returns false when the folder already exists, so the warning is logged only when
		// the folder is still absent afterwards.
		File rootGeo = appContext.getCacheManager().getCachedFile("jsgeo/");
		if (!rootGeo.mkdir() && !rootGeo.exists()) {
			logger.warn("WebpageView === can't create geo path " + rootGeo);
		}

		settings.setGeolocationDatabasePath(rootGeo.getAbsolutePath());
		settings.setGeolocationEnabled(true);

		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		// Order matters: the custom user agent is applied first so that desktop mode, when
		// enabled, can overwrite it.
		setupCustomUserAgent(webView);
		setupDesktopMode(webView);
	}

	/**
	 * The preference is applied even when empty; the platform treats a null or empty user agent as
	 * a request for its default.
	 */
	private void setupCustomUserAgent(WebView webView) {
		WebSettings settings = webView.getSettings();

		String customUserAgent = appContext.getSharedStore().getPrefWebViewCustomUserAgent();
		settings.setUserAgentString(customUserAgent);

		if (!TextUtils.isEmpty(customUserAgent))
			logger.info("WebpageView === custom UA: " + customUserAgent);
	}

	/**
	 * With webPageUseDesktopUA set, a fixed desktop user agent replaces any custom one, default
	 * fonts become 16 and 13, and accessibility is turned off for the WebView. Overview mode and
	 * wide viewport can only be switched on here, never off.
	 */
	public void setupDesktopMode(WebView webView) {
		WebSettings settings = webView.getSettings();

		SharedStore prefsStore = appContext.getSharedStore();
		boolean useDesktopUa = prefsStore.getEnvConf().getPreferences().getBoolean("webPageUseDesktopUA", false);
		if (useDesktopUa) {
			String desktopUserAgent = "Mozilla/5.0 (X11; CrOS x86_64 7520.67.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.110 Safari/537.36";
			settings.setUserAgentString(desktopUserAgent);

			settings.setDefaultFontSize(16);
			settings.setDefaultFixedFontSize(13);

			webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		if (prefsStore.getEnvConf().getPreferences().getBoolean("webPageUseOverviewMode", false)) {
			settings.setLoadWithOverviewMode(true);
		}
		if (prefsStore.getEnvConf().getPreferences().getBoolean("webPageUseWideViewport", false)) {
			settings.setUseWideViewPort(true);
		}

		// -1 means unset. In desktop mode an unset value becomes 100, and any value of 0 or below
		// is skipped, so for example a stored 0 leaves the WebView's default scale.
		int zoomP = prefsStore.getEnvConf().getPreferences().getInt("webPageInitialScaleP", -1);
		if (zoomP == -1 && useDesktopUa) zoomP = 100;
		if (zoomP > 0) {
			webView.setInitialScale(zoomP);
		}
	}

	public boolean isWebViewDebugEnabled() {
		return isWebViewDebugEnabled;
	}

	public WebChromeClient createWebChromeClient() {
		return new WebpageChromeClient(this);
	}

	public WebViewClient createWebViewClient() {
		return new WebpageViewClient(this);
	}

	/**
	 * All conditions must hold. The match preference defaults to "", and every URL contains "", so
	 * when it is unset every real page qualifies. Bridges implementing IYoutubeView never
	 * autoscroll.
	 */
	public final boolean isAutoscrollEnabled(String url) {
		IPropertyStore prefsStore = appContext.getEnvConf().getPreferences();
		return !StringUtils.isEmpty(url) && !"about:blank".equals(url)
				&& webView != null
				&& prefsStore.getBoolean("webAutoscroll_enabled", false)
				&& url.contains(prefsStore.getString("webAutoscroll_Match", ""))
				&& !(viewBridge instanceof IYoutubeView);
	}

	/**
	 * The choice depends only on the render-mode preference, which defaults to "Software".
	 */
	public final boolean isHardwareForced(String url) {
		IPropertyStore prefsStore = appContext.getEnvConf().getPreferences();
		String renderMode = prefsStore.getString("webAutoscroll_renderMode", "Software");
		return "Hardware".equals(renderMode);
	}

	/**
	 * about:blank is the placeholder loaded after errors and by stop, so callbacks use this test
	 * to skip their normal work for it.
	 */
	public static boolean isBypassPage(String url) {
		return "about:blank".equals(url);
	}

	/**
	 * Each WebView gets its own instance, so failure counts and bypassed hosts are kept per
	 * client. They use concurrent collections because the platform calls shouldInterceptRequest
	 * off the UI thread.
	 */
	public static class WebpageViewClient extends WebViewClient {
		public final WebpageView webpageView;
		public final ObjectLogger logger;

		public WebpageViewClient(WebpageView view) {
			webpageView = view;
			logger = new ObjectLogger(view.logger, getClass().getSimpleName());
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!isBypassPage(failingUrl)) {
                webpageView.lastInternalErrorCode = ERROR_CODE_NETWORK;
                webpageView.showErrorView(description, failingUrl);
                if (webpageView.customErrorViewEnabled && view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                    return;
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (webpageView.isTrace) {
                logger.trace("WebpageView === onPageError " + description);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request != null && request.isForMainFrame()) {
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : null;
                CharSequence desc = error != null ? error.getDescription() : null;
                webpageView.lastInternalErrorCode = ERROR_CODE_NETWORK;
                webpageView.showErrorView(desc != null ? desc.toString() : null, failingUrl);
                if (webpageView.customErrorViewEnabled && view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                    return;
                }
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request != null && request.isForMainFrame()) {
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : null;
                String desc = null;
                if (errorResponse != null) {
                    desc = "HTTP " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase();
                }
                webpageView.lastInternalErrorCode = ERROR_CODE_HTTP;
                webpageView.showErrorView(desc, failingUrl);
                if (webpageView.customErrorViewEnabled && view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                    return;
                }
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			webpageView.lastInternalErrorCode = ERROR_CODE_NETWORK;
            webpageView.showErrorView("Form resubmission (ERR_CACHE_MISS)", view != null ? view.getUrl() : null);
            if (webpageView.customErrorViewEnabled) {
                if (dontResend != null) {
                    dontResend.sendToTarget();
                }
                if (view != null) {
                    view.stopLoading();
                    view.loadUrl("about:blank");
                }
                return;
            }
            super.onFormResubmission(view, dontResend, resend);
        }


		/**
		 * Real pages are scrolled to the top. The panel is hidden only when no main-frame error is
		 * recorded, so after an error the finishing about:blank keeps it visible.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (!isBypassPage(url)) {
				view.scrollTo(0, 0);
			}
			if (!webpageView.hasMainFrameError) {
				webpageView.hideErrorView();
			}

			if (webpageView.isTrace) {
				logger.trace("WebpageView === onPageFinished" + webpageView.getLogUrl(url));
			}

			webpageView.onPageFinished(url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

            // Hides unless both the keep flag is set and the URL is about:blank. For example,
            // after an error the blank placeholder keeps the panel, while the next real URL hides
            // it.
            if (!webpageView.keepErrorViewOnBlank || !isBypassPage(url)) {
                webpageView.hideErrorView();
            }

            webpageView.onPageStarted(url);

			if (webpageView.isTrace && !isBypassPage(url)) {
				logger.trace("WebpageView === onPageStarted" + webpageView.getLogUrl(url));
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (webpageView.authLogin != null && webpageView.authPassword != null)
				handler.proceed(webpageView.authLogin, webpageView.authPassword);
			else
				handler.cancel();
		}

		@SuppressLint("WebViewClientOnReceivedSslError")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if (webpageView.appContext.getSharedStore().getPrefWebViewTrustAllSSL())
				handler.proceed();
			else {
				logger.warn("WebpageView === onReceivedSslError " + error);
				handler.cancel();
                webpageView.lastInternalErrorCode = ERROR_CODE_SSL;
                webpageView.showErrorView("SSL error" , view != null ? view.getUrl() : null);
            }
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

			// ***************** never proxy youtube streams ****************
            String requestUrl = request.getUrl().toString();
            String host = getHost(requestUrl);
            boolean isYoutubeDomain = requestUrl.contains("youtube.com")
                    || requestUrl.contains("youtu.be")
                    || requestUrl.contains("googlevideo.com");

            if (isYoutubeDomain) return super.shouldInterceptRequest(view, request);

            if ("GET".equalsIgnoreCase(request.getMethod()) && isStreamingRequest(requestUrl) && shouldProxyUrl(requestUrl) && !shouldBypassProxy(host)) {
				if (webpageView.isDebug) {
					logger.debug("WebpageView === Proxy intercept attempt host=" + host + " url=" + requestUrl);
				}
				WebResourceResponse response = handleStreamingRequest(requestUrl, request);
				if (response != null) {
					return response;
				}
				if (webpageView.isDebug) {
					logger.debug("WebpageView === Proxy intercept failed, falling back host=" + host);
				}
			} else if (webpageView.isDebug && isStreamingRequest(requestUrl)) {
				logger.debug("WebpageView === Proxy skipped host=" + host + " (bypass=" + shouldBypassProxy(host) + ", proxyable=" + shouldProxyUrl(requestUrl) + ")");
			}
			return super.shouldInterceptRequest(view, request);
		}

		/**
		 * A threshold of 1 means the first failure for a host bypasses the proxy for that host for
		 * the life of this client. With MAX_REDIRECTS 5, depths 0 to 5 are opened, so five
		 * redirects are followed and a sixth aborts.
		 */
		public static final int CONNECT_TIMEOUT_MS = 15000;
		public static final int READ_TIMEOUT_MS = 60000;
		public static final int STREAMING_FAILURE_THRESHOLD = 1;
		public static final int MAX_REDIRECTS = 5;

		/**
		 * Failure counts keyed by host; a success removes the entry.
		 */
		public final ConcurrentMap<String, Integer> streamingFailureCounts = new ConcurrentHashMap<>();
		/**
		 * Hosts whose streams are no longer proxied; entries are only added, never removed.
		 */
		public final Set<String> streamingBypassHosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

		public final boolean isStreamingRequest(String url) {
			String lower = stripFragment(url).toLowerCase();
			return lower.contains(".m3u8") ||
					lower.contains(".ts") ||
					lower.contains(".mp4") ||
					lower.contains(".webm") ||
					lower.contains(".mkv") ||
					lower.contains(".flv") ||
					lower.contains("/hls/") ||
					lower.contains("/dash/") ||
					lower.contains("manifest") ||
					lower.contains("playlist");
		}

		/**
		 * Excludes URLs ending in .mp4 or with .mp4 just before a query: "v.mp4" and "v.mp4?t=1"
		 * are left to the WebView, while "v.m3u8" is proxied.
		 */
		public final boolean shouldProxyUrl(String url) {
			String lower = stripFragment(url).toLowerCase();
			return !(lower.endsWith(".mp4") || lower.contains(".mp4?"));
		}

		/**
		 * Tags this thread's traffic with a fixed value for TrafficStats and restores the previous
		 * tag in finally. Request headers are copied into a mutable map. Every null return makes
		 * shouldInterceptRequest fall back to the WebView's own loading.
		 */
		public final WebResourceResponse handleStreamingRequest(String originalUrl, WebResourceRequest request) {
			HttpURLConnection connection = null;
			int originalTag = TrafficStats.getThreadStatsTag();
			TrafficStats.setThreadStatsTag(0xF00D);
			Map<String, String> requestHeaders = new HashMap<>(request.getRequestHeaders());

			try {
				if (webpageView.isDebug) {
					logger.debug("WebpageView === Intercepting streaming request: " + originalUrl);
				}
				String upgradedUrl = upgradeSchemeIfNeeded(originalUrl);
				connection = openConnectionFollowingRedirects(upgradedUrl, requestHeaders, 0);
				if (connection == null) {
					if (webpageView.isDebug) {
						logger.debug("WebpageView === Streaming connection aborted (null) for " + originalUrl);
					}
					return null;
				}

				int responseCode = connection.getResponseCode();
				if (webpageView.isDebug) {
					logger.debug("WebpageView === Streaming response " + responseCode + " for " + connection.getURL() + formatResponseHeaders(connection));
				}

				// The final URL after redirects decides both the MIME fallback and which host is
				// credited with the success.
				String finalUrl = connection.getURL() != null ? connection.getURL().toString() : originalUrl;
				String mimeType = getContentType(finalUrl, connection);
				Map<String, String> responseHeaders = buildResponseHeaders(connection, requestHeaders);
				syncResponseCookies(connection);
				boolean successful = isSuccessfulStreamingCode(responseCode);

				String reasonPhrase = connection.getResponseMessage();
				String encoding = getCharset(connection);

				InputStream responseStream = null;
				// Success codes read the body stream, other codes the error stream, falling back
				// to the body stream; any exception leaves no stream, so the error status is still
				// passed on with an empty body.
				try {
					responseStream = successful ? connection.getInputStream() : connection.getErrorStream();
					if (responseStream == null) {
						responseStream = connection.getInputStream();
					}
				} catch (Exception streamError) {
					responseStream = null;
				}

				WebResourceResponse webResponse;
				if (responseStream != null) {
					// The wrapper disconnects the connection once the WebView closes the stream,
					// so ownership of the connection passes to the WebView here.
					webResponse = new WebResourceResponse(mimeType, encoding, responseCode,
							reasonPhrase, responseHeaders, new ConnectionClosingInputStream(connection, responseStream));
				} else {
					// No stream will ever close this connection, so it is closed now and an empty
					// body is sent.
					closeConnectionQuietly(connection);
					webResponse = new WebResourceResponse(mimeType, encoding, responseCode,
							reasonPhrase, responseHeaders, new ByteArrayInputStream(new byte[0]));
				}

				// Only 2xx answers clear the failure count; error statuses go back to the page but
				// neither count as failures nor disable the proxy.
				if (successful) {
					registerStreamingSuccess(finalUrl);
				} else {
					if (webpageView.isDebug) {
						logger.debug("WebpageView === Propagating HTTP " + responseCode + " without disabling proxy for " + getHost(finalUrl));
					}
				}

				return webResponse;
			} catch (Exception e) {
				registerStreamingFailure(originalUrl);
				closeConnectionQuietly(connection);
				if (webpageView.isDebug) {
					logger.debug("WebpageView === Failed to intercept streaming request: " + e.getMessage());
				}
				return null;
			} finally {
				TrafficStats.setThreadStatsTag(originalTag);
			}
		}

		public final HttpURLConnection openConnectionFollowingRedirects(String url, Map<String, String> requestHeaders, int depth) throws Exception {
			if (depth > MAX_REDIRECTS) {
				if (webpageView.isDebug) {
					logger.debug("WebpageView === Too many redirects for " + url);
				}
				return null;
			}

			HttpURLConnection connection = openConnection(url, requestHeaders);
			int code = connection.getResponseCode();

			String originalHost = getHost(url);

			if (isRedirect(code)) {
				String location = connection.getHeaderField("Location");
				if (webpageView.isDebug) {
					logger.debug("WebpageView === Redirect " + code + " from " + url + " -> " + location + formatResponseHeaders(connection));
				}
				syncResponseCookies(connection);
				closeConnectionQuietly(connection);
				if (TextUtils.isEmpty(location)) {
					return null;
				}
				URL base = new URL(url);
				URL next = new URL(base, location);
				String nextUrl = upgradeSchemeIfNeeded(next.toString());
				String nextHost = next.getHost();
				if (!TextUtils.isEmpty(originalHost) && !TextUtils.equals(originalHost, nextHost)) {
					disableStreamingProxyForHost(originalHost, "redirected to different host " + nextHost);
					closeConnectionQuietly(connection);
					return null;
				}
				return openConnectionFollowingRedirects(nextUrl, requestHeaders, depth + 1);
			}
			return connection;
		}

		public final HttpURLConnection openConnection(String url, Map<String, String> requestHeaders) throws Exception {
			url = stripFragment(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			String ua = requestHeaders.get("User-Agent");
			if (TextUtils.isEmpty(ua) && webpageView.webView != null) {
				ua = webpageView.webView.getSettings().getUserAgentString();
			}
			if (!TextUtils.isEmpty(ua)) {
				connection.setRequestProperty("User-Agent", ua);
			}
			if (!requestHeaders.containsKey("Accept")) {
				connection.setRequestProperty("Accept", "*/*");
			}
			connection.setRequestProperty("Connection", "keep-alive");
			String encoding = requestHeaders.get("Accept-Encoding");
			if (TextUtils.isEmpty(encoding)) {
				connection.setRequestProperty("Accept-Encoding", "identity");
			} else {
				connection.setRequestProperty("Accept-Encoding", encoding);
			}
			for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
				String key = header.getKey();
				if (key == null) continue;
				String lower = key.toLowerCase();
				if ("user-agent".equals(lower) || "accept-encoding".equals(lower)) continue;
				if ("origin".equals(lower) || "referer".equals(lower)) continue;
				if (lower.startsWith("sec-fetch") || lower.startsWith("sec-ch-ua")) continue;
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// WebView cookies are attached only when the request has no Origin or the Origin host
			// matches the target host.
			CookieManager cookieManager = CookieManager.getInstance();
			String origin = requestHeaders.get("Origin");
			String webCookies = TextUtils.isEmpty(origin) || isSameHost(origin, url)
					? cookieManager.getCookie(url) : null;
			if (!TextUtils.isEmpty(webCookies)) {
				connection.setRequestProperty("Cookie", webCookies);
			}
			if (webpageView.isDebug) {
				logger.debug("WebpageView === Opening streaming connection to " + url + ", cookies=" +
						(TextUtils.isEmpty(webCookies) ? "<none>" : "<present>") + ", headers=" + requestHeaders);
			}
			return connection;
		}

		/**
		 * Stores every Set-Cookie and Set-Cookie2 value under the connection's URL in the WebView
		 * cookie store and flushes it. This runs for each redirect hop and for the final response,
		 * so cookies set along the way reach later requests; any error is ignored.
		 */
		public final void syncResponseCookies(HttpURLConnection connection) {
			if (connection == null) return;
			try {
				Map<String, List<String>> headers = connection.getHeaderFields();
				if (headers == null) return;
				List<String> setCookie = headers.get("Set-Cookie");
				List<String> setCookie2 = headers.get("Set-Cookie2");
				CookieManager cookieManager = CookieManager.getInstance();
				String url = connection.getURL() != null ? connection.getURL().toString() : null;
				if (!TextUtils.isEmpty(url)) {
					if (setCookie != null) {
						for (String cookie : setCookie) {
							cookieManager.setCookie(url, cookie);
						}
					}
					if (setCookie2 != null) {
						for (String cookie : setCookie2) {
							cookieManager.setCookie(url, cookie);
						}
					}
					cookieManager.flush();
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Reads the charset parameter of Content-Type with quotes removed: "text/plain;
		 * charset=\"utf-8\"" gives utf-8. It returns null when the header or the parameter is
		 * missing or empty.
		 */
		private String getCharset(HttpURLConnection connection) {
			String type = connection.getContentType();
			if (type == null) return null;
			for (String part : type.split(";")) {
				String p = part.trim();
				if (p.toLowerCase(Locale.US).startsWith("charset=")) {
					String charset = p.substring(8).replace("\"", "").trim();
					return TextUtils.isEmpty(charset) ? null : charset;
				}
			}
			return null;
		}

		/**
		 * Keeps only the first value of each header and skips the null key that holds the status
		 * line, then adds CORS headers for the final URL.
		 */
		public final Map<String, String> buildResponseHeaders(HttpURLConnection connection, Map<String, String> requestHeaders) {
			Map<String, String> result = new HashMap<>();
			if (connection != null) {
				Map<String, List<String>> headers = connection.getHeaderFields();
				if (headers != null) {
					for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
						String key = entry.getKey();
						List<String> values = entry.getValue();
						if (key != null && values != null && !values.isEmpty()) {
							result.put(key, values.get(0));
						}
					}
				}
			}
			String targetUrl = connection != null && connection.getURL() != null ? connection.getURL().toString() : null;
			applyCorsHeaders(result, requestHeaders, targetUrl);
			return result;
		}

		/**
		 * Passes a null target, so isSameHost is always false and Allow-Credentials is never added
		 * through this overload.
		 */
		public final void applyCorsHeaders(Map<String, String> responseHeaders, Map<String, String> requestHeaders) {
			applyCorsHeaders(responseHeaders, requestHeaders, null);
		}

		private void applyCorsHeaders(Map<String, String> responseHeaders, Map<String, String> requestHeaders, String targetUrl) {
			String origin = requestHeaders.get("Origin");
			if (!hasHeader(responseHeaders, "Access-Control-Allow-Origin")) {
				responseHeaders.put("Access-Control-Allow-Origin", TextUtils.isEmpty(origin) ? "*" : origin);
			}
			if (!hasHeader(responseHeaders, "Access-Control-Allow-Methods")) {
				responseHeaders.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			}
			if (!hasHeader(responseHeaders, "Access-Control-Allow-Headers")) {
				String requested = requestHeaders.containsKey("Access-Control-Request-Headers")
						? requestHeaders.get("Access-Control-Request-Headers")
						: "Content-Type";
				responseHeaders.put("Access-Control-Allow-Headers", requested);
			}
			if (!hasHeader(responseHeaders, "Access-Control-Allow-Credentials")
					&& !TextUtils.isEmpty(origin) && isSameHost(origin, targetUrl)) {
				responseHeaders.put("Access-Control-Allow-Credentials", "true");
			}
		}

		/**
		 * Only host names are compared, ignoring case, so scheme and port differences still match;
		 * an unparsable origin gives false.
		 */
		private boolean isSameHost(String origin, String url) {
			String originHost = getHost(origin);
			return !TextUtils.isEmpty(originHost) && originHost.equalsIgnoreCase(getHost(url));
		}

		/**
		 * Linear scan without case, because servers and WebView spell header names differently.
		 */
		public final boolean hasHeader(Map<String, String> headers, String target) {
			for (String key : headers.keySet()) {
				if (key != null && key.equalsIgnoreCase(target)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Null or empty input gives "", which new URL then rejects, so getHost returns null for
		 * such URLs.
		 */
		public final String stripFragment(String url) {
			if (TextUtils.isEmpty(url)) return "";
			int idx = url.indexOf('#');
			if (idx >= 0) {
				return url.substring(0, idx);
			}
			return url;
		}

		public final String upgradeSchemeIfNeeded(String url) {
			if (TextUtils.isEmpty(url)) return url;
			if (url.startsWith("http://")) {
				try {
					URL parsed = new URL(url);
					String host = parsed.getHost();
					if (shouldUpgradeHost(host)) {
						return url.replaceFirst("http://", "https://");
					}
				} catch (Exception ignored) {
				}
			}
			return url;
		}

		/**
		 * Localhost, .local names and any host containing a colon, as IPv6 literals do, keep plain
		 * http, as do private or loopback IPv4 addresses.
		 */
		public final boolean shouldUpgradeHost(String host) {
			if (TextUtils.isEmpty(host)) return false;
			String lower = host.toLowerCase(Locale.US);
			if ("localhost".equals(lower) || lower.endsWith(".local")) {
				return false;
			}
			if (host.contains(":")) {
				return false;
			}
			return !isPrivateIpv4(host);
		}

		/**
		 * Needs exactly four dot-separated parts and parses only the first two, covering 10/8,
		 * 172.16 to 172.31, 192.168 and 127/8; a non-numeric part among those two gives false.
		 */
		public final boolean isPrivateIpv4(String host) {
			String[] parts = host.split("\\.");
			if (parts.length != 4) return false;
			try {
				int p0 = Integer.parseInt(parts[0]);
				int p1 = Integer.parseInt(parts[1]);
				if (p0 == 10) return true;
				if (p0 == 172 && p1 >= 16 && p1 <= 31) return true;
				if (p0 == 192 && p1 == 168) return true;
				if (p0 == 127) return true;
			} catch (NumberFormatException ignored) {
			}
			return false;
		}

		/**
		 * Returns "" unless debug logging is on, so the debug messages that append it cost nothing
		 * otherwise.
		 */
		public final String formatResponseHeaders(HttpURLConnection connection) {
			if (!webpageView.isDebug || connection == null) return "";
			Map<String, List<String>> headers = connection.getHeaderFields();
			if (headers == null || headers.isEmpty()) return " headers=<none>";
			StringBuilder sb = new StringBuilder(" headers={");
			boolean first = true;
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (!first) sb.append(", ");
				sb.append(entry.getKey()).append("=").append(entry.getValue());
				first = false;
			}
			sb.append("}");
			return sb.toString();
		}

		/**
		 * The error stream is closed first if present, and disconnect runs in every case.
		 */
		public final void closeConnectionQuietly(HttpURLConnection connection) {
			if (connection == null) return;
			try {
				InputStream errorStream = connection.getErrorStream();
				if (errorStream != null) {
					errorStream.close();
				}
			} catch (Exception ignored) {
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Also called while building the skip log message, so at debug level a bypassed host may
		 * be logged twice for one request.
		 */
		public final boolean shouldBypassProxy(String host) {
			boolean bypass = host != null && streamingBypassHosts.contains(host);
			if (bypass && webpageView.isDebug) {
				logger.debug("WebpageView === Bypassing streaming proxy for host " + host);
			}
			return bypass;
		}

		/**
		 * merge increments the count atomically across threads; URLs without a parsable host are
		 * ignored.
		 */
		public final void registerStreamingFailure(String url) {
			String host = getHost(url);
			if (host == null) return;
			int failures = streamingFailureCounts.merge(host, 1, Integer::sum);
			if (failures >= STREAMING_FAILURE_THRESHOLD) {
				disableStreamingProxyForHost(host, failures + " failure(s)");
			}
    	}

		/**
		 * Clearing the count does not take the host out of the bypass set, so a bypassed host
		 * stays bypassed for this client.
		 */
		public final void registerStreamingSuccess(String url) {
			String host = getHost(url);
			if (host == null) return;
			streamingFailureCounts.remove(host);
		}

		public final String getHost(String url) {
			try {
				url = stripFragment(url);
				return new URL(url).getHost();
			} catch (Exception ignored) {
				return null;
			}
		}

		/**
		 * Set.add returns false for a host already present, so each host is logged once.
		 */
		public final void disableStreamingProxyForHost(String host, String reason) {
			if (TextUtils.isEmpty(host)) return;
			if (streamingBypassHosts.add(host) && webpageView.isDebug) {
				logger.debug("WebpageView === Disabling streaming proxy for host " + host + " (" + reason + ")");
			}
		}

		/**
		 * Ties the HTTP connection's lifetime to the body stream; disconnect runs even when
		 * closing the wrapped stream throws.
		 */
		public static class ConnectionClosingInputStream extends FilterInputStream {
			public final HttpURLConnection connection;

			public ConnectionClosingInputStream(HttpURLConnection connection, InputStream inputStream) {
				super(inputStream);
				this.connection = connection;
			}

			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					connection.disconnect();
				}
			}
		}

		/**
		 * The server's Content-Type wins, parameters included; otherwise the first matching URL
		 * substring decides, in the order shown, so "seg1.ts?x=1" gives video/mp2t and an
		 * unmatched URL gives application/octet-stream.
		 */
		public static @NonNull String getContentType(String url, HttpURLConnection connection) {
			String mimeType = connection.getContentType();
			if (mimeType == null) {
				if (url.contains(".m3u8")) {
					mimeType = "application/vnd.apple.mpegurl";
				} else if (url.contains(".ts")) {
					mimeType = "video/mp2t";
				} else if (url.contains(".mp4")) {
					mimeType = "video/mp4";
				} else if (url.contains(".webm")) {
					mimeType = "video/webm";
				} else {
					mimeType = "application/octet-stream";
				}
			}
			return mimeType;
		}

		/**
		 * Covers 300, 301, 302, 303, 305, 307 and 308; 304 is a normal response here, not a
		 * redirect.
		 */
		public final boolean isRedirect(int code) {
			return code == HttpURLConnection.HTTP_MOVED_PERM ||
					code == HttpURLConnection.HTTP_MOVED_TEMP ||
					code == HttpURLConnection.HTTP_SEE_OTHER ||
					code == 300 ||
					code == 305 ||
					code == 307 ||
					code == 308;
		}

		/**
		 * Accepts 200 through 206, including 206 partial content for range requests made by media
		 * players.
		 */
		public final boolean isSuccessfulStreamingCode(int code) {
			return code >= 200 && code <= 206;
		}

    }


	/**
	 * Suppresses all script dialogs and decides capture permissions from preferences.
	 */
	public static class WebpageChromeClient extends WebChromeClient {

		public final WebpageView webpageView;
		public final ObjectLogger logger;

		public WebpageChromeClient(WebpageView view) {
			webpageView = view;
			logger = new ObjectLogger(view.logger, getClass().getSimpleName());
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			if (webpageView.isTrace) {
				logger.trace("WebpageView === onJsConfirm disabled, msg: " + message);
			}
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			if (webpageView.isTrace) {
				logger.trace("WebpageView === onJsAlert disabled, msg: " + message);
			}
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				 String defaultValue, JsPromptResult result) {
			if (webpageView.isTrace) {
				logger.trace("WebpageView === onJsPrompt disabled, msg: " + message);
			}
			result.cancel();
			return true;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			if (webpageView.isDebug) {
				StringBuilder sb = new StringBuilder("onJsConsole ");
				sb.append("[").append(consoleMessage.messageLevel().name()).append("] ");
				sb.append(consoleMessage.message());
				sb.append(" (at ");
				if (consoleMessage.sourceId() != null) {
					sb.append(consoleMessage.sourceId());
				}
				sb.append(" line ").append(consoleMessage.lineNumber()).append(")");
				logger.debug("WebpageView === " + sb.toString());
			}
			return false;
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			webpageView.getRootView().post(() -> {
				IPropertyStore prefsStore = webpageView.appContext.getEnvConf().getPreferences();
				List<String> granted = new ArrayList<>();
				for (String res : request.getResources()) {
					if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)
							&& prefsStore.getBoolean(WEB_PAGE_GRANT_CAPTURE_VIDEO, false)
							|| PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)
							&& prefsStore.getBoolean(WEB_PAGE_GRANT_CAPTURE_AUDIO, false)) {
						granted.add(res);
					} else {
						webpageView.appContext.displaySystemMessage(null, "Rejecting webpage request for " +
								res.substring(res.lastIndexOf('.')), Color.RED);
					}
				}
				// The request is denied only when nothing was granted; otherwise it is granted
				// with the accepted subset alone.
				if (granted.isEmpty()) {
					request.deny();
				} else {
					request.grant(granted.toArray(new String[0]));
				}
			});
		}
	}

	/**
	 * Bridging implementation for {@link IWebPageView}
	 */
	public static class WebPageViewBridge extends RegionViewBridge implements IWebPageView {

		/**
		 * The same capabilities object is returned for every call.
		 */
		public final WebLoadCapabilities loadOptions = new WebLoadCapabilities(true, true);
		public WebpageView view;

		public WebPageViewBridge(WebpageView view) {
			super(view);
			this.view = view;
		}

		@Override
		public WebLoadCapabilities getLoadCapabilities() {
			return loadOptions;
		}

		@Override
		public void loadUrl(String url) {
			if (view.isTrace) {
				view.logger.trace("WebpageView === <-" + ObjectLogger.getTraceTag(this, true) + "loadUrl");
			}
			view.loadUrl(url);
			view.updateTouchTimestamp();
		}

		@Override
		public boolean isOverlay() {
			return view.overlay;
		}
		
		@Override
		public void updateScale(LayoutScale scale) {
		}

		@Override
		public void destroy() {
			view.destroy();
		}

		@Override
		public void stop() {
			view.stop();
		}

		@Override
		public void addPageListener(WebPageListener listener) {
			view.pageListener = listener;
		}
		
		@Override
		public void setSiteLoadListener(WebPageLoadListener listener) {
			if (listener != view.loadListener) {
				view.loadListener = listener;
				view.dispatchSiteLoadIfReady();
			}
		}

        @Override
		public boolean isDisableScrollbars() {
			return view.disableScrollbars;
		}

        @Override
		public void setDisableScrollbars(boolean disableScrollbars) {
			view.setDisableScrollbars(disableScrollbars);
		}

		@Override
		public boolean isEnableTransitionIn() {
			return view.enableTransitionIn;
		}

		@Override
		public void setEnableTransitionIn(boolean enableTransitionIn) {
			view.enableTransitionIn = enableTransitionIn;
		}

		@Override
		public void setEnableHardwareLayer(boolean enable) {
            view.webView.setLayerType(enable ? WebView.LAYER_TYPE_HARDWARE : WebView.LAYER_TYPE_SOFTWARE, null);
        }

		@Override
		public void setDisableEvents(boolean disableEvents) {
			view.disableEvents = disableEvents;
		}

		@Override
		public long getLastTouchTimestamp() {
			return view.touchTimestamp;
		}

		@Override
		public void setOverlay(boolean overlay) {
			view.overlay = overlay;
		}

		@Override
		public void setHttpBasicAuth(String login, String password) {
			view.authLogin = login;
			view.authPassword = password;
		}

		@Override
		public void setCustomErrorViewEnabled(boolean enabled) {
			view.setCustomErrorViewEnabled(enabled);
		}
	}

	/**
	 * Hides the panel, then stops, hides, clears and blanks the WebView before removing it from
	 * this layout; the WebView is not destroyed, which is left to destroy.
	 */
	public void stop() {
		isStopped = true;
        hideErrorView();
        webView.stopLoading();
        webView.setVisibility(GONE);

        webView.clearView();
        webView.loadUrl("about:blank");

		removeView(webView);

        if (isTrace) logger.trace("WebpageView === stopped");
    }

	/**
	 * After this webView is null, and onPageFinished, onSiteReady and onPageStarted check for that
	 * before doing anything.
	 */
	public void destroy() {
		if (webView != null) webView.destroy();
		webView = null;
	}


	/**
	 * Static cache of the autoscroll asset, read on the first autoscroll page and shared by every
	 * instance.
	 */
	public static String autoscrollScript;


	/**
	 * The page listener hears about every finished URL, about:blank included; the remaining steps
	 * skip blank pages and a destroyed WebView.
	 */
	public void onPageFinished(String url) {

		if (pageListener != null) {
			pageListener.onLocationChange(url);
		}

		if (isBypassPage(url)) return;
		
		if (webView == null) return;

		// Runs a script that writes the user agent to the console, which onConsoleMessage logs at
		// debug level.
		if (!uaLogged && isWebViewDebugEnabled()) {
			uaLogged = true;
			webView.loadUrl("javascript:console.log(window.navigator.userAgent);");
		}

		IPropertyStore prefsStore = appContext.getEnvConf().getPreferences();

		// Builds a javascript: URL that first defines the config object and then runs the script;
		// with default preferences the prefix is "var __nvAutoScroll = { element: 'body', upSpeed:
		// 15.0, upDelay: 10.0, downSpeed: 15.0, downDelay: 10.0};".
		if (isAutoscrollEnabled(url)) {
			float upSpeed = prefsStore.getFloat("webAutoscroll_upSpeed", 15f);
			float upDelay = prefsStore.getFloat("webAutoscroll_upDelay", 10f);
			float downSpeed = prefsStore.getFloat("webAutoscroll_downSpeed", 15f);
			float downDelay = prefsStore.getFloat("webAutoscroll_downDelay", 10f);

			String renderMode = prefsStore.getString("webAutoscroll_renderMode", "Software");
			// Any mode other than "Software" turns on a hardware layer with drawing cache for
			// autoscrolling.
			if (!"Software".equals(renderMode)) {
				webView.setDrawingCacheEnabled(true);
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			try {
				StringBuilder sb = new StringBuilder("javascript:var __nvAutoScroll = { element: '")
						.append("body").append("', upSpeed: ").append(upSpeed).append(", upDelay: ")
						.append(upDelay).append(", downSpeed: ").append(downSpeed)
						.append(", downDelay: ").append(downDelay).append("};\n");
				if (autoscrollScript == null) {
					autoscrollScript = AssetUtil.readTextAsset(getContext(),
							"widget/webpage/autoscroll.js", "");
				}
				sb.append(autoscrollScript);
				webView.loadUrl(sb.toString());
			} catch (Exception e) {
				logger.error("WebpageView === can't initialize autoscroll", e);
			}

		}

		// Waits 100 ms after the finish callback before treating the page as ready.
		webView.postDelayed(() -> onSiteReady(url), 100);
	}
	
	/**
	 * Acts only on the first real page. When the page API announces it will dispatch load-finish
	 * and has not yet, readiness waits for that callback plus another 100 ms; otherwise it goes
	 * straight to onSiteLoadReady.
	 */
	public void onSiteReady(String url) {
		if (!isInitialPageReady && !isBypassPage(url) && webView != null) {
			isInitialPageReady = true;
			if (isTrace) logger.trace("WebpageView === page ready" + getLogUrl(url));
			if (webPageApi.willDispatchLoadFinish() && !webPageApi.isLoadFinishDispatched()) {
				webPageApi.setLoadFinishListener((d) -> webView.postDelayed(() -> {
					if (isTrace) logger.trace("WebpageView === initial page ready, api dispatched");
					onSiteLoadReady(url);
				}, 100));
			} else {
				if (isTrace) logger.trace("WebpageView === initial page ready, is api dispatched: " +
						webPageApi.isLoadFinishDispatched());
				onSiteLoadReady(url);
			}
		}
	}
		
	/**
	 * Records the URL of the first ready page so a listener attached later can still receive it.
	 */
	public void onSiteLoadReady(String url) {
		if (!isSiteLoadReady) {
			siteLoadUrl = url;
			isSiteLoadReady = true;
			if (isDebug) logger.debug("WebpageView === onSiteLoadReady" + getLogUrl(url));
			dispatchSiteLoadIfReady();
		}
	}
	
	/**
	 * Called both when the site becomes ready and when a listener is set, so the listener fires
	 * whichever comes last.
	 */
	public final void dispatchSiteLoadIfReady() {
		if (loadListener != null && isSiteLoadReady) {
			loadListener.onInitialLoadReady(siteLoadUrl);
		}
	}
	
	/**
	 * Registers the page API under the name nvPlayerApi each time a real page starts; blank pages
	 * and a destroyed WebView are skipped.
	 */
	public void onPageStarted(String url) {
		if (webView == null || isBypassPage(url)) return;
		if (isTrace) logger.trace("WebpageView === page started" + getLogUrl(url));
        webView.addJavascriptInterface(webPageApi, "nvPlayerApi");
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
		webView.getLayoutParams().width = params.width;
		webView.getLayoutParams().height = params.height;
        webView.setLayoutParams(webView.getLayoutParams());

        if (errorView != null && errorView.getLayoutParams() != null) {
            errorView.getLayoutParams().width = params.width;
            errorView.getLayoutParams().height = params.height;
            errorView.setLayoutParams(errorView.getLayoutParams());
            updateErrorImageForSize(params.width, params.height);
        }
    }

    /**
     * Chooses the image by the shortest side in dp: below 360 small, below 720 medium, otherwise
     * big. For example 1920x1080 px at density 2 gives 540 dp, so the medium image at 180x135 dp,
     * which is 360x270 px. Non-positive sizes such as MATCH_PARENT or WRAP_CONTENT are skipped.
     */
    public final void updateErrorImageForSize(int width, int height) {
        if (errorImageView == null) return;
        if (width <= 0 || height <= 0) return;

        float density = getContext().getResources().getDisplayMetrics().density;
        int shortest = Math.min(width, height);
        int shortestDp = (int) (shortest / density);

        int drawableRes;
        int widthDp;
        int heightDp;

        if (shortestDp < 360) {
            drawableRes = R.drawable.webpage_error_small;
            widthDp = 120;
            heightDp = 90;
        } else if (shortestDp < 720) {
            drawableRes = R.drawable.webpage_error_medium;
            widthDp = 180;
            heightDp = 135;
        } else {
            drawableRes = R.drawable.webpage_error_big;
            widthDp = 240;
            heightDp = 180;
        }

        errorImageView.setImageResource(drawableRes);

        ViewGroup.LayoutParams params = errorImageView.getLayoutParams();
        // The size is applied only when the image still sits in the panel's LinearLayout, where
        // its params have that type.
        if (params instanceof LinearLayout.LayoutParams) {
            params.width = dpToPx(getContext(), widthDp);
            params.height = dpToPx(getContext(), heightDp);
            errorImageView.setLayoutParams(params);
        }
    }

    /**
     * Maps a stored code to the text used in the warning log; any unlisted value,
     * ERROR_CODE_UNKNOWN included, gets the unknown label.
     */
    public final String getErrorLabel(int code) {
        switch (code) {
            case ERROR_CODE_NETWORK:
                return "Network/transport issue";
            case ERROR_CODE_HTTP:
                return "HTTP error response";
            case ERROR_CODE_SSL:
                return "SSL/TLS issue";
            default:
                return "Unknown/unclassified error";
        }
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 px, and 6 dp at density 1.33
     * gives 8 px.
     */
    public final int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

}
