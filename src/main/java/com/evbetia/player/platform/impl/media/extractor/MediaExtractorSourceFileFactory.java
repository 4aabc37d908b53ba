/*
 * Points a MediaExtractor or MediaMetadataRetriever at a local file through an open file
 * descriptor, and returns a Closeable that keeps that descriptor open. MediaFileDescriptorSource
 * opens the stream and checks its descriptor. Each setSource overload wraps the file this way,
 * closes the stream if setDataSource fails, and otherwise hands the stream to the caller to close.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class MediaExtractorSourceFileFactory implements MediaExtractorSource.MediaExtractorSourceFactory {

    public MediaExtractorSourceFileFactory() {}

    public static class MediaFileDescriptorSource implements Closeable {

        public final FileInputStream inputStream;
        public final FileDescriptor fd;

        public MediaFileDescriptorSource(File inputFile) throws IOException {
            inputStream = new FileInputStream(inputFile);
            fd = inputStream.getFD();
            // Reports an invalid descriptor as IOException before it reaches the media framework.
            if (!fd.valid()) {
                throw new IOException("descriptor is not valid for " + inputFile);
            }
        }

        @Override
        public void close() throws IOException {
            inputStream.close();
        }
    }

    @Override
    public Closeable setSource(MediaExtractor mediaExtractor, File inputFile) throws IOException {
        MediaFileDescriptorSource source = new MediaFileDescriptorSource(inputFile);
        try {
            mediaExtractor.setDataSource(source.fd);
        } catch (IOException e) {
            source.close();
            throw e;
        }
        // The caller owns the returned source and should close it only after the extractor has
        // finished with the file.
        return source;
    }

    @Override
    public Closeable setSource(MediaMetadataRetriever mediaMetadataGrabber, File inputFile) throws IOException {
        MediaFileDescriptorSource source = new MediaFileDescriptorSource(inputFile);
        try {
            mediaMetadataGrabber.setDataSource(source.fd);
        } catch (RuntimeException e) {
            source.close();
            throw e;
        }
        return source;
    }
}
