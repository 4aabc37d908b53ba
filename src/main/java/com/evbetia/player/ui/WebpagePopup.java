/*
 * Builds a hidden popup that shows a web page under an optional title bar, and hides it when the
 * close button is clicked, after a fixed delay, or after a period with no touches. create builds
 * the whole view tree and attaches it to the player view, so it must run before show, the dismiss
 * methods or updateSize can do anything. show applies the title bar settings, resizes, loads the
 * URL and may start the inactivity timer. hide cancels both timers, blanks the page and notifies
 * the listener once for each show.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

public class WebpagePopup {

    public interface WebPopupListener {
        void onDismiss();
    }

    protected ScreenPlayerPresenter playerPresenter;

    private IContainerView container;
    IBoxView controlBar;
    ITextView closeBtn;
    ITextView caption;
    private WebPopupListener popupListener;
    private float width;
    private float height;
    /**
     * Height of the title bar. updateSize gives the bar this height only while it is displayed,
     * and gives it 0 otherwise.
     */
    final int controlBarHeight = 40;
    private IWebPageView webView;

    private WebPopupProperties popupProperties;
    /**
     * Inactivity timeout in milliseconds, set by show. Null means the popup is not dismissed for
     * inactivity.
     */
    private Long dismissDelay = null;
    /**
     * Set by show and cleared by hide, so the page reset and onDismiss run once per show even
     * though hide can be reached from the close button, both timers and cleanup.
     */
    private boolean popupShown;

    public void setPopupListener(WebPopupListener popupListener) {
        this.popupListener = popupListener;
    }

    private Runnable popupDismissHandler = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Removes any pending run first, so repeated calls leave only the newest delay scheduled.
     * Needs create to have run, because container is dereferenced.
     */
    public void dismissPopupIn(long dismissDelay) {
        container.removeCallbacks(popupDismissHandler);
        container.postDelayed(popupDismissHandler, dismissDelay);
    }

    /**
     * Reschedules itself for the time left since the web view's last touch. For example, with
     * dismissDelay 30000, a last touch at 100000 and now 120000, newDelay is 10000 and the check
     * runs again then. Once no time is left, it hides the popup.
     */
    private Runnable popupDismissOnInactivityHander = new Runnable() {
        @Override
        public void run() {
            if(webView != null && dismissDelay != null) {
                long newDelay = webView.getLastTouchTimestamp() + dismissDelay - System.currentTimeMillis();
                if(newDelay>0) {
                    container.removeCallbacks(this);
                    container.postDelayed(this, newDelay);
                } else {
                    hide();
                }
            }
        }
    };

    public void dismissPopupOnInactivity(long dismissDelay) {
        container.removeCallbacks(popupDismissOnInactivityHander);
        container.postDelayed(popupDismissOnInactivityHander, dismissDelay);
    }

    /**
     * The container starts invisible and not displayed, so nothing shows until show. The width and
     * height given here are used until updateSize changes them.
     */
    public void create(final ScreenPlayerPresenter playerPresenter, int width, int height) {

        this.width = width;
        this.height = height;

        IPlatformUI platformUI = Platform.UI;

        container = platformUI.createContainerView(playerPresenter.getPresenterView());

        container.setVisible(false);
        container.setDisplayed(false);
        container.setDimensions(width, height);

        controlBar = platformUI.createHBox(container);
        controlBar.setDimensions(width, controlBarHeight);
        controlBar.setPosition(0, 0);

        caption = platformUI.createUITextView(controlBar);

        caption.setTextSize(22);
        caption.setContent("Caption");
        caption.setPositionAlign(IView.Alignment.CENTER_LEFT);
        caption.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);
        caption.setPadding(10,0,0,0);

        controlBar.addView(caption);

        // Empty filler set as the bar's space fill. It takes the room between the caption and the
        // close button, which pushes the button to the right edge.
        IContainerView barFill = platformUI.createContainerView(controlBar);
        controlBar.addView(barFill);
        barFill.setPositionAlign(IView.Alignment.CENTER);
        controlBar.setSpaceFill(barFill);

        closeBtn = platformUI.createUITextView(controlBar);
        closeBtn.setContent("\u274c");
        closeBtn.setTextSize(22);
        closeBtn.setPadding(2,2,10,2);
        closeBtn.setPositionAlign(IView.Alignment.CENTER_RIGHT);
        closeBtn.setDimensions(IView.WRAP_CONTENT, IView.WRAP_CONTENT);


        closeBtn.addOnClickListener(new IView.OnClickListener() {
            @Override
            public boolean onClick(IView.TouchEvent event) {
                hide();
                return true;
            }
        });

        controlBar.addView(closeBtn);
        container.addView(controlBar);

        // Loading about:blank right after creation leaves the view with an empty page until show
        // loads the real URL.
        webView = platformUI.createWebPageView(container, "");
        webView.setDisableEvents(false);
        webView.setEnableHardwareLayer(true);
        webView.setEnableTransitionIn(false);
        webView.setDisableScrollbars(false);
        // opaque white
        webView.setBackgroundColor(-1);
        webView.setDimensions(width, height);
        webView.loadUrl("about:blank");
        container.addView(webView);

        playerPresenter.getPresenterView().addView(container);
    }

    public void show(WebPopupProperties popupProperties) {

        popupShown = true;
        this.popupProperties = popupProperties;
        // Converts the delay to milliseconds, for example 30 becomes 30000. A null delay stays
        // null and turns off the inactivity timer.
        dismissDelay = popupProperties.dismissDelay != null ? popupProperties.dismissDelay * 1000 : null;

        boolean hasTtile = popupProperties.titleBar != null;

        // Without titleBar settings the bar is hidden and not displayed, and updateSize then gives
        // the whole height to the web view.
        controlBar.setDisplayed(hasTtile);
        controlBar.setVisible(hasTtile);

        if (hasTtile) {

            // defaults to opaque black
            int bgColor = popupProperties.titleBar.color != null ? popupProperties.titleBar.color : -16777216;
            // The caption and close button use a text color derived from the bar background, so
            // they stay readable on any chosen color.
            int textColor = GraphicsUtil.getTextColorForBg(bgColor);

            controlBar.setBackgroundColor(GraphicsUtil.getColorValue(bgColor, 1.0f));
            String captionStr = popupProperties.titleBar.caption;
            if (captionStr != null) {
                caption.setContent(captionStr);
                caption.setDisplayed(true);
                caption.setVisible(true);
                caption.setTextColor(textColor);
            } else {
                caption.setDisplayed(false);
                caption.setVisible(false);
            }

            if (popupProperties.titleBar.closeButton) {
                closeBtn.setVisible(true);
                closeBtn.setTextColor(textColor);
            } else {
                closeBtn.setVisible(false);
            }
        }

        // Must run after the bar's displayed state is set above, because updateSize reads
        // controlBar.isDisplayed() to decide whether to reserve the bar height.
        updateSize(width, height);

        container.setVisible(true);
        container.setDisplayed(true);

        webView.loadUrl(popupProperties.url);

        // The first inactivity check runs after the full delay. From then on the handler measures
        // from the last touch.
        if(dismissDelay != null) {
            dismissPopupOnInactivity(dismissDelay);
        }
    }


    /**
     * Does not fail before create, because a null container is skipped and popupShown can only be
     * true after show, which needs create.
     */
    public void hide() {

        if (container != null) {
            container.removeCallbacks(popupDismissHandler);
            container.removeCallbacks(popupDismissOnInactivityHander);

            container.setVisible(false);
            container.setDisplayed(false);
        }

        if (popupShown) {
            popupShown = false;

            // Loading a blank page replaces the shown page so it does not keep running while
            // hidden.
            webView.loadUrl("about:blank");

            if (popupListener != null) {
                popupListener.onDismiss();
            }

            this.popupProperties = null;
        }
    }

    public void cleanup() {
        hide();
    }

    /**
     * Example: for height 600 with the bar displayed, the web view gets 560 and sits at y 40. With
     * the bar hidden, it gets all 600 at y 0.
     */
    public void updateSize(float newW, float newH) {

        this.width = newW;
        this.height = newH;

        if (container != null) {
            container.setDimensions(width, height);

            int controlH = controlBar.isDisplayed() ? controlBarHeight : 0;
            controlBar.setDimensions(width, controlH);

            webView.setDimensions(width, height - controlH);
            webView.setPosition(0, controlH);
        }

    }

    public WebPopupProperties getProperties(){
        return popupProperties;
    }
}
