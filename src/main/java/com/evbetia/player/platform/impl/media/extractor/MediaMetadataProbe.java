/*
 * Reads container metadata with a MediaMetadataRetriever that gets its data through
 * MediaExtractorSource. Each method opens the file source in try-with-resources, so the source is
 * closed before the retriever is released in the finally block. hasVideoTrack throws when the file
 * cannot be read or reports neither visual nor audio content. getMediaDuration logs any failure
 * and returns 0.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.evbetia.player.app.conf.IAndroidAppContext;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class MediaMetadataProbe
{
    public static boolean hasVideoTrack( File file, IAndroidAppContext appContext )
                    throws
                        IOException
    {
        if( !file.canRead() )
        {
            throw new FileNotFoundException( "Unable to read " + file );
        }
        // first check if file has video tracks
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try
        {
            try( Closeable ignored = MediaExtractorSource.setSource( mediaMetadataRetriever, file ) )
            {
                String hasVideo = mediaMetadataRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO );
                // A missing or blank value counts the same as an explicit "no".
                boolean noVideo = StringUtils.isBlank( hasVideo ) || "no".equals( hasVideo );
                // newer Android versions report still images separately
                if( noVideo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
                {
                    // On API 28 and above a still image counts as visual content, so an image-only
                    // file returns true.
                    String hasImage = mediaMetadataRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_HAS_IMAGE );
                    noVideo = StringUtils.isBlank( hasImage ) || "no".equals( hasImage );
                }
                if( !noVideo )
                {
                    return true;
                }
                // without visual and audio tracks the file is treated as corrupted
                String hasAudio = mediaMetadataRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO );
                // Reached only without visual content: an audio-only file returns false, and a
                // file with neither kind of content throws.
                if( StringUtils.isBlank( hasAudio ) || "no".equals( hasAudio ) )
                {
                    throw new IOException( "corrupted file or unsupported video format" );
                }
                return false;
            }
        }
        finally
        {
            mediaMetadataRetriever.release();
        }
    }

    public static long getMediaDuration( File file, IAndroidAppContext appContext )
    {
        try
        {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try
            {
                try( Closeable ignored = MediaExtractorSource.setSource( mediaMetadataRetriever, file ) )
                {
                    String durationString = mediaMetadataRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION );
                    // A null or non-numeric value throws NumberFormatException, which the outer
                    // catch turns into a return of 0.
                    return Long.parseLong( durationString );
                }
            }
            finally
            {
                mediaMetadataRetriever.release();
            }
        }
        catch( Exception e )
        {
            appContext.getLogger().debug( MediaMetadataProbe.class, "error extracting duration from " + file, e );
        }
        // Zero is also the failure result, so callers cannot tell a failed read from a reported
        // duration of 0.
        return 0;
    }
}
