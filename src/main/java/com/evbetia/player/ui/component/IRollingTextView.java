/*
 * Declares the controls of a scrolling-text view: content, start/stop, reset, pause/resume, state
 * queries, a cycle-end listener that receives the view, and access to its backing View.
 */
package com.evbetia.player.ui.component;

import android.view.View;

public interface IRollingTextView {

    public interface OnCycleEndListener {

        void onCycleEnd(IRollingTextView view);
    }

    void reset();

    void pause();

    void resume();

    void setContent(CharSequence formatedContent);

    void start();

    void stop();

    boolean isAnimationStarted();

    boolean isStarted();

    void setOnCycleEndListener(OnCycleEndListener onCycleEndListener);

    View getView();
}
