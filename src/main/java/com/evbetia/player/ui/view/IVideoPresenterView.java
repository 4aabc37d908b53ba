/*
 * Declares the contract for a view that plays a media file: it adds lifecycle callbacks through
 * IVideoPlayerListener, start, stop and suspend control, transition checks and hooks, volume,
 * looping and scaling on top of IView.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public interface IVideoPresenterView extends IView {

	interface IVideoPlayerListener {

		void onBeforeStart();

		void onPrepared();

		void onPlayStarting(int videoWidth, int videoHeight);

		/**
		 * The playback time is handed over as a TimeCounter rather than a plain number.
		 */
		void onPlayEnd(TimeCounter playDuration);

		void onPlayError(String msg, int what, int extra);

		void onSuspended();

	}

	File getMedia();

	void setLooping(boolean looping);

	void init();

	void beforeTransitionTo(TransitionType transitionType);

	void setPlayListener(IVideoPlayerListener listener);

	void setTargetStartTime(long startTime);

	long getSyncLatencyOffset();

	boolean isCreateAheadMode();

	int getTimeLeftMilliseconds();

	void start();
	
	void stop();

	void setKeepAspectRatio(boolean keepAspectRatio);

	void beforeStart();

	void setVolume(float vol);

	void suspend(boolean immediate);

	/**
	 * Horizontal and vertical scaling take separate ScaleAlignment values, so each axis can be set
	 * on its own.
	 */
	void setScaleType(ScaleAlignment horizontalScale, ScaleAlignment verticalScale);

	boolean canTransitTo();

	void beforeTransitionFrom(TransitionType transitionType);

	boolean canTransitFrom(boolean immediate);

	/**
	 * Both root scale methods take the same unscaled width and height and x and y scales.
	 */
	void setRootScale(float unscaledWidth, float unscaledHeight, float scaleX, float scaleY);

	void updateRootScale(float unscaledWidth, float unscaledHeight, float scaleX, float scaleY);
}
