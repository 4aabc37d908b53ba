/*
 * Routes media sources through one shared factory. Each static setSource passes a MediaExtractor
 * or MediaMetadataRetriever and a file to sourceFactory, which attaches the data source. It
 * returns a Closeable that the caller must close once it is done with the extractor or retriever.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class MediaExtractorSource
{
    /**
     * Set once at class load, so every static call goes through this one instance.
     */
    public static final MediaExtractorSourceFactory sourceFactory = new MediaExtractorSourceDataFactory();

    public static Closeable setSource( MediaExtractor extractor, File file )
                    throws
                        IOException
    {
        return sourceFactory.setSource( extractor, file );
    }

    public static Closeable setSource( MediaMetadataRetriever mediaMetadataRetriever, File file )
                    throws
                        IOException
    {
        return sourceFactory.setSource( mediaMetadataRetriever, file );
    }

    public interface MediaExtractorSourceFactory
    {
        Closeable setSource( MediaExtractor extractor, File file )
                        throws
                            IOException;

        Closeable setSource( MediaMetadataRetriever mediaMetadataRetriever, File file )
                        throws
                            IOException;
    }
}
