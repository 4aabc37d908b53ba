/*
 * Declares the web page view contract: URL loading and stopping, page and initial-load listeners,
 * switches for events, scrollbars and the hardware layer, transition and overlay flags, and HTTP
 * basic auth. Default methods let implementations skip transition and error-view hooks, and
 * getLoadCapabilities reports which load features an implementation offers.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.widget.base.IScalable;

public interface IWebPageView extends IView, IRegionView, IScalable {

	void loadUrl(String url);

	void destroy();

	/**
	 * Does nothing by default, so only implementations that react to a transition away need to
	 * override it.
	 */
	default void beforeTransitionFrom(TransitionType transitionType) {
	}

	long getLastTouchTimestamp();

	/**
	 * A class with an empty callback rather than an interface, so listeners override only what
	 * they need.
	 */
	class WebPageListener {

		public void onLocationChange(String url) {
		}

	}

	void addPageListener(WebPageListener pageListener);

	void setDisableEvents(boolean disableEvents);

	void setEnableHardwareLayer(boolean enableHardwareLayer);

	void setDisableScrollbars(boolean disableScrollbars);

	default void setCustomErrorViewEnabled(boolean enabled) {
	}

	boolean isDisableScrollbars();

	interface WebPageLoadListener {
		
		void onInitialLoadReady(String url);
		
	}

	boolean isEnableTransitionIn();

	void setEnableTransitionIn(boolean enabled);

	boolean isOverlay();
	void setOverlay(boolean overlay);

	/**
	 * An immutable pair of flags; the no-argument constructor reports both capabilities as absent.
	 */
	class WebLoadCapabilities {
		
		public final boolean canLoadBeforeTransition;
		public final boolean hasOnInitialLoadReady;

		public WebLoadCapabilities() {
			this.canLoadBeforeTransition = false;
			this.hasOnInitialLoadReady = false;
		}

		public WebLoadCapabilities(boolean canLoadBeforeTransition, boolean hasOnInitialLoadReady) {
			this.canLoadBeforeTransition = canLoadBeforeTransition;
			this.hasOnInitialLoadReady = hasOnInitialLoadReady;
		}

	}

	/**
	 * By default this only logs a warning, and only for a non-null listener; null is ignored
	 * quietly, and the listener is never called.
	 */
	default void setSiteLoadListener(WebPageLoadListener siteLoadListener) {
		if (siteLoadListener != null) {
			AppContext.logger().warn(this, "setSiteLoadListener not supported");
		}
	}

	WebLoadCapabilities getLoadCapabilities();

	void stop();

	void setHttpBasicAuth(String user, String password);

}
