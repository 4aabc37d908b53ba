package com.evbetia.player.platform.impl.media.extractor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.evbetia.player.app.log.ObjectLogger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Extracts the first frame of a video with the platform's own decoder.
 */
public class MediaExtractorFrameLoader {

    public final ObjectLogger logger;

    public MediaExtractorFrameLoader(ObjectLogger logger) {
        this.logger = logger;
    }

    /**
     * The frame at position 0, or the nearest sync frame after it.
     */
    public Bitmap extract(File src) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (Closeable source = MediaExtractorSource.setSource(retriever, src)) {
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap == null) {
                throw new IOException("no frame extracted from " + src.getName());
            }
            return bitmap;
        } finally {
            retriever.release();
        }
    }
}
