/*
 * Prepares cached videos for transitions and reports media durations. processMedia extracts a
 * frame from a cached video file when transitions are enabled and adds the frame's cache name to
 * the caller's set, using the stop latch to tell an abort from a real failure. getMediaDuration
 * probes video files, uses the configured play duration for images and returns 0 for any other
 * file type.
 */
package com.evbetia.player.platform.impl.media;

import android.graphics.Color;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.platform.impl.media.extractor.MediaMetadataProbe;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.util.ObservableLatch;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class AndroidVideoPreprocessor extends Loggable implements IMediaProcessor {

	@Override
	public void processMedia(IAppContext appContext, ObservableLatch stopSignal, String fileName, Set<String> imageNameCollection) {
		// Casts to AndroidAppContext, so callers must pass that context type; nothing is done when
		// transitions are OFF or the name is not a video file name.
		if (!((AndroidAppContext)appContext).getVideoTransitionMode().equals(VideoTransitionMode.OFF) &&
				FrameManager.isFrameSupported(fileName)) {

			File videoFile = appContext.getCacheManager().getCachedFileIfExists(fileName);

			if (videoFile != null) {
				FrameLoader frameLoader = new FrameManager().createFrameLoader(videoFile, 0L);
				// A frame cached by an earlier run is reused, and only its cache name is recorded.
				if (frameLoader.cacheImageExists()) {
					imageNameCollection.add(frameLoader.getCacheName());
					if (isLogTrace()) {
						logTrace("FrameLoader  preparing video frame: already cached " + fileName);
					}
				} else {
					if (isLogTrace()) {
						logTrace("FrameLoader preparing video frame " + fileName);
					}
					try {
						// A false result means the file holds no video frame; true with a null
						// bitmap means extraction finished without producing an image.
						if (frameLoader.extractFrames(stopSignal)) {
							if (frameLoader.getBitmap() != null) { // no exception, but no bitmap
								imageNameCollection.add(frameLoader.getCacheName());
							} else {
								logInfo("FrameLoader can't prepare cached video frame, no image extracted " + fileName);
							}
						} else {
							logTrace("file does not contain a video frame " + fileName);
						}
					} catch (Throwable e) {
						// When the stop latch is set, the exception is treated as an expected
						// abort and only traced, with no on-screen error message.
						if (!stopSignal.isSet()) {
							logError("FrameLoader error preparing cached video frame " + fileName, e);
							appContext.displaySystemMessage(null,
									"Error extracting video data, video or transitions may work incorrectly " + fileName, Color.RED);
						} else {
							if (isLogTrace()) {
								logTrace("FrameLoader media preprocess is aborted " + fileName + " " + e);
							}
						}
					}
				}
				// Reached on every path once a loader exists, including after caught errors, so
				// the loader is released each time.
				frameLoader.release(true);
			} else {
				appContext.getLogger().info(this,"processMedia: " + fileName + " does not exist");
			}
		}
	}

	@Override
	public long getMediaDuration(File file, IAppContext context) {
		String ext = FilenameUtils.getExtension(file.toString());
        if (MediaType.isVideoFileExtension(ext)) {
            long value = MediaMetadataProbe.getMediaDuration(file, (IAndroidAppContext)context);
            // A non-positive result is only warned about and is still returned to the caller.
            if (value <= 0L) {
				context.getLogger().warn(this, "video duration is not supported for *." + ext + ": " + file);
            }
            return value;

        } else if (MediaType.isImageFileExtension(ext)) {
            return IOfflineSupport.OfflineSettings.getImagePlayDuration(context);

        }
		context.getLogger().debug(this, "no duration available for file type " + file);
        return 0L;
    }
}
