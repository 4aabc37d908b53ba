/*
 * Declares a media post-processing service that also reports playback duration, plus
 * MediaProcessorList, which chains several processors behind the same interface. In the list,
 * processing goes to every processor added. Duration lookup handles image files itself and
 * otherwise takes the first positive answer, with 0 when none is found.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.util.ObservableLatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Service for postprocessing media and calculating media duration
 */
public interface IMediaProcessor  {
    /**
     * Implementations may add cache names to additionalCacheEntries. MediaPreprocessHandler passes
     * a fresh set and later marks those entries as accessed.
     */
    void processMedia(IAppContext appContext, ObservableLatch workerToWait, String localMediaFileName, Set<String> additionalCacheEntries);

    /**
     * Returns real duration of the media
     */
    long getMediaDuration(File mediaFile, IAppContext appContext);

    /**
     * Allows chaining
     */
    class MediaProcessorList implements IMediaProcessor {

        /**
         * First processor passed to add. When the list has a single entry, that processor is
         * called directly rather than by looping over the list, which also holds it.
         */
        IMediaProcessor mediaProcessor;
        List<IMediaProcessor> mediaProcessorList = new ArrayList<>(1);

        public MediaProcessorList() {
        }

        public MediaProcessorList(IMediaProcessor mediaProcessor) {
            add(mediaProcessor);
        }

        @Override
        public void processMedia(IAppContext appContext, ObservableLatch workerToWait, String localMediaFileName, Set<String> additionalCacheEntries) {
            if (mediaProcessor != null) {
                if (mediaProcessorList.size() == 1) {
                    mediaProcessor.processMedia(appContext, workerToWait, localMediaFileName, additionalCacheEntries);
                } else {
                    for (IMediaProcessor processor : mediaProcessorList) {
                        processor.processMedia(appContext, workerToWait, localMediaFileName, additionalCacheEntries);
                    }
                }
            }
        }

        @Override
        public long getMediaDuration(File mediaFile, IAppContext appContext) {
            // add images
            if (MediaType.isImageFileName(mediaFile.getName())) {
                // Image files never reach the processors; their duration comes from the configured
                // image play duration.
                return IOfflineSupport.OfflineSettings.getImagePlayDuration(appContext);
            }
            // add others
            if (mediaProcessor != null) {
                if (mediaProcessorList.size() == 1) {
                    return mediaProcessor.getMediaDuration(mediaFile, appContext);
                } else {
                    for (IMediaProcessor processor : mediaProcessorList) {
                        // The first processor returning a positive duration wins, and the rest are
                        // not asked. For example, answers of 0 and then 8000 give 8000. If every
                        // answer is non-positive, the method returns 0.
                        long duration = processor.getMediaDuration(mediaFile, appContext);
                        if (duration > 0L) {
                            return duration;
                        }
                    }
                }
            }
            // give up
            return 0L;
        }

        public void add(IMediaProcessor mediaProcessor) {
            if (this.mediaProcessor == null) {
                this.mediaProcessor = mediaProcessor;
            }
            mediaProcessorList.add(mediaProcessor);
        }
    }
}
