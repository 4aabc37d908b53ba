/*
 * Adapts a RollingTextView to the IRollingTextPresenter interface: the constructor builds and
 * starts the view, and getView exposes it through a ViewBridge. New text is not applied at once.
 * updateText queues it, and the view's cycle-end callback calls updateContent, which swaps it in,
 * so text changes land between scroll cycles. The paused and terminated flags carry the pause
 * state across those swaps and stop further swaps after terminate.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext;

import android.content.Context;
import android.view.ViewGroup;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

public class RollingTextOldPresenter implements IRollingTextPresenter {

    public ViewGroup.MarginLayoutParams layoutParams;
    public IView viewBridge;

    public RollingTextView marquee;
    public Context context;

    public CharSequence pendingContent = null;
    public boolean terminated = false;
    public boolean paused = true;

    public RollingTextOldPresenter(IView bridge,
                                   CharSequence content,
                                   int width,
                                   int height,
                                   PointF scale,
                                   ViewGroup.MarginLayoutParams layoutParamsCached,
                                   RollingTextFormatData rollingTextFormat) {
        // The bridge passed in must be a ViewBridge or the cast throws ClassCastException; it is
        // used here only to obtain the Context.
        ViewBridge viewBridgeImpl = (ViewBridge) bridge;
        this.context = viewBridgeImpl.getContext();

        this.viewWidth = width;
        this.viewHeight = height;
        this.rollingFormat = rollingTextFormat;

        this.layoutParams = layoutParamsCached;

        this.marquee = new RollingTextView(context, viewWidth, viewHeight, rollingFormat);

        // Writes into the cached params object supplied by the caller, so that object keeps these
        // sizes and margins afterwards.
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        // large negative right/bottom margins keep the parent from clipping the view to its bounds
        int left = 0;
        int right = -100000;
        int top = 0;
        int bottom = -100000;

        layoutParams.setMargins(left, top, right, bottom);
        marquee.setLayoutParams(layoutParams);

        marquee.setContent(content);

        marquee.start();

        marquee.setOnCycleEndListener(new RollingTextView.OnCycleEndListener() {
            @Override
            public void onCycleEnd(RollingTextView tickerView) {
                updateContent();
            }
        });

        viewBridge = new ViewBridge(marquee);
    }

    public int viewWidth, viewHeight;

    public RollingTextFormatData rollingFormat;


    @Override
    public void updateScale(float sx, float sy) {

    }

    /**
     * Acts only when text is queued and the presenter has not been terminated. The view is
     * stopped, refilled and started again, then paused if the presenter is paused, so a swap does
     * not restart scrolling the caller paused.
     */
    public final void updateContent() {
        if (pendingContent != null && !terminated) {

            CharSequence newText = pendingContent;
            pendingContent = null;

            marquee.stop();
            marquee.setContent(newText);
            marquee.start();

            if (paused) {
                marquee.pause();
            }
        }
    }

    @Override
    public void updateText(CharSequence newText) {
        // Null or empty text becomes a single space. Each call overwrites the queued value, so
        // only the latest text before the next cycle end is shown.
        if (newText == null || newText.length() == 0) {
            newText = " ";
        }
        pendingContent = newText;
    }

    @Override
    public IView getView() {
        return viewBridge;
    }

    @Override
    public void terminate() {
        // Acts only on the first call; after that, updateContent ignores any queued text.
        if (!terminated) {
            terminated = true;
            if (marquee != null) {
                marquee.pause();
            }
        }
    }

    @Override
    public void resume() {
        paused = false;
        if (marquee != null) {
            marquee.resume();
        }
    }

    @Override
    public void pause() {
        paused = true;
        if (marquee != null) {
            marquee.pause();
        }
    }
}
