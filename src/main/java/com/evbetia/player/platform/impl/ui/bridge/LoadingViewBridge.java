/*
 * Builds a loading overlay and writes progress into its label. createLoadingView only borrows the
 * given view's context to inflate a layout that fills its parent; it does not attach the overlay
 * anywhere. setProgress then picks percent, Kb, Mb or raw units from the numbers it gets.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IView;

@SuppressWarnings({"NullableProblems", "SameParameterValue"})
class LoadingViewBridge extends ContainerViewBridge implements ILoadingView {

    public TextView labelView;

    public LoadingViewBridge(ViewGroup pView, TextView labelView) {
        super(pView);
        this.labelView = labelView;
    }

    @SuppressLint("InflateParams")
    public static ILoadingView createLoadingView(IView pView) {
        // Inflating with a null root gives no layout params, which is why they are set on the view
        // just after.
        LayoutInflater inflater = (LayoutInflater) ((ViewBridge) pView).getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.loadingview, null);
        view.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        TextView labelView = view.findViewById(R.id.tvLoading);
        // Label size is 16 in the TextView's default scaled-pixel unit, with a dark gray shadow
        // for contrast.
        labelView.setTextSize(16);
        labelView.setShadowLayer(0.5f, 1, 1, Color.DKGRAY);
        return new LoadingViewBridge(view, labelView);
    }

    @Override
    public void setProgress(String pMediaId, long pMax, long pProgress) {
        // A negative progress means loading has not begun, so the label shows the media as queued.
        if (pProgress >= 0) {
            float progress = pProgress;
            String units = "";
            // With a known maximum the value becomes a percent: 512 of 2048 shows 25.0%. Without
            // one, bytes are scaled: 3145728 shows 3.0Mb, 2048 shows 2.0Kb, and 1024 or less shows
            // the raw count with no unit.
            if (pMax > 0) {
                progress = (progress * 100) / pMax;
                units = "%";
            } else if (progress > 1024) {
                if (progress > 1024 * 1024) {
                    progress = progress / 1024 / 1024;
                    units = "Mb";
                } else {
                    progress = progress / 1024;
                    units = "Kb";
                }
            }

            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            labelView.setText("Loading " + pMediaId + " " + String.format("%.1f", progress) + units);

            logDebug("presenter displaying progress " + progress);
        } else {
            labelView.setText("Queued " + pMediaId);
        }
    }
}
