/*
 * Decides whether video frame extraction should use a software extractor, based on a fixed device
 * check and two boolean environment settings that both default to false.
 */
package com.evbetia.player.platform.impl.media;

import android.os.Build;

import com.evbetia.player.app.conf.IAppContext;

public class FrameLoaderSettings {

	public static final String PREF_SOFT_EXTRACTOR_PREFERRED = "videoTransitionFramePreferSoft";
	public static final String PREF_SOFT_EXTRACTOR_FORCED = "videoTransitionFrameForceSoft";

	/**
	 * Evaluated once when the class loads, since the build properties it reads do not change while
	 * the app runs.
	 */
	public static final boolean isPreferSoftwareExtractorPlatform = isPreferSoftwareExtractorPlatform();

	public static boolean isPreferSoftwareExtractorPlatform() {

		return Build.VERSION.SDK_INT == Build.VERSION_CODES.P
				&& "DS02".equals(Build.MODEL)
				&& "rk30board".equals(Build.HARDWARE);
	}

	public static boolean isSoftwareExtractorPreferred(IAppContext appContext) {
		return isPreferSoftwareExtractorPlatform
				|| appContext.getEnvConf().getBool(PREF_SOFT_EXTRACTOR_PREFERRED, false);
	}

	/**
	 * Unlike the preferred check, a matching device does not force software extraction; only the
	 * setting does.
	 */
	public static boolean isSoftwareExtractorForced(IAppContext appContext) {
		return appContext.getEnvConf().getBool(PREF_SOFT_EXTRACTOR_FORCED, false);
	}

}
