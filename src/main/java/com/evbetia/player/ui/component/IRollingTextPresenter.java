/*
 * Contract for a rolling text display: text and scale updates, its view, and pause, resume and
 * terminate.
 */
package com.evbetia.player.ui.component;

import android.view.View;

public interface IRollingTextPresenter {
	public void updateText(CharSequence text);
	public void updateScale(float scaleX,float scaleY);
	public View getView();
	public void pause();
	public void resume();
	public void terminate();
}
