/*
 * Feeds a local file to MediaExtractor or MediaMetadataRetriever through a MediaDataSource instead
 * of a path. MediaFileDataSource opens the file read-only and reads up to its first 256 KiB into
 * memory when it is built. After that it answers each read from that buffer or from the file. It
 * stops serving data once the thread that built it is interrupted or gone. Each setSource builds
 * one such source, attaches it and returns it as the Closeable; if attaching throws, the source is
 * closed before the exception is rethrown.
 */
package com.evbetia.player.platform.impl.media.extractor;

import android.annotation.SuppressLint;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
class MediaExtractorSourceDataFactory implements MediaExtractorSource.MediaExtractorSourceFactory
{
    public MediaExtractorSourceDataFactory()
    {
    }

    public static class MediaFileDataSource extends MediaDataSource
    {
        public final File                 file;
        public final long                 fileSize;
        /**
         * Equals the file length for files under START_BUF_MAX_SIZE, so a 10,000-byte file gets a
         * 10,000-byte buffer. Any larger file gets exactly 262,144 bytes.
         */
        public final int                  startBufferLen;
        public final byte[]               startBuffer;
        public static final int           START_BUF_MAX_SIZE = 256 * 1024;
        public final RandomAccessFile     accessFile;
        /**
         * Held weakly so this source does not keep the creating thread alive. A cleared reference
         * counts as an interruption in readAt.
         */
        public final WeakReference<Thread> creatorThreadRef;
        /**
         * Sticky: once true, it stays true for the rest of this source's life, even if the
         * thread's interrupt flag is later cleared.
         */
        public boolean                    wasInterrupted     = false;
        public int                        interruptedReadCount = 0;

        public MediaFileDataSource( File file)
                        throws
                            IOException
        {
            this.file = file;
            accessFile = new RandomAccessFile( file, "r" );
            fileSize = accessFile.length();
            startBufferLen = (int) Math.min(START_BUF_MAX_SIZE, fileSize);
            startBuffer = new byte[startBufferLen];
            accessFile.seek( 0 );
            // Construction fails with an IOException if fewer than startBufferLen bytes can be
            // read, for example when the file shrinks between length() and this read.
            readFullBuffer( accessFile, startBuffer );
            this.creatorThreadRef = new WeakReference<>(Thread.currentThread());
        }

        public static void readFullBuffer( RandomAccessFile accessFile, byte[] buffer )
                        throws
                            IOException
        {
            // Repeats partial reads until the buffer is full or a read returns 0 or -1. It then
            // throws unless every byte arrived. An empty buffer passes, because both counts are 0.
            int bufferLen = buffer.length;
            int readed = accessFile.read( buffer );
            int readBytes = readed;
            while( readed < bufferLen && readBytes > 0 )
            {
                readBytes = accessFile.read( buffer, readed, bufferLen - readed );
                if( readBytes > 0 )
                {
                    readed += readBytes;
                }
            }
            if( readed != bufferLen )
            {
                throw new IOException( "can not read full buffer " + accessFile + " read=" + readed + " expected" + bufferLen );
            }
        }

        @Override
        public int readAt( long position, byte[] buffer, int offset, int size )
                        throws
                            IOException
        {
            Thread creatorThread = creatorThreadRef.get();
            // Checks both the creator thread and the reading thread. The creator's state is folded
            // into the sticky flag, while the reader's flag is checked fresh on each call.
            wasInterrupted = wasInterrupted || creatorThread == null || creatorThread.isInterrupted();
            // can not read because of thread interruption
            if( wasInterrupted || Thread.currentThread().isInterrupted() )
            {
                // interruption recovery attempt number counter
                interruptedReadCount++;
                // The first 16 interrupted reads report end of data with -1, and the 17th and
                // every later one throws.
                if( interruptedReadCount <= 16 )
                {
                    // data is not available
                    return -1;
                }
                else
                {
                    throw new IOException( getClass().getSimpleName() + ": read thread was interrupted" );
                }
            }
            // The buffer is used only when the whole requested range lies inside it. A range
            // crossing its end, such as position 262,100 with size 100 against a 262,144-byte
            // buffer, goes to the file, and that read may return fewer bytes or -1.
            if( (position + size) > startBufferLen )
            {
                accessFile.seek( position );
                return accessFile.read( buffer, offset, size );
            }
            else
            {
                System.arraycopy( startBuffer, (int) position, buffer, offset, size );
                return size;
            }
        }

        @Override
        public long getSize()
                        throws
                            IOException
        {
            return fileSize;
        }

        @Override
        public void close()
                        throws
                            IOException
        {
            accessFile.close();
            // With the reference cleared, any later readAt treats the source as interrupted and
            // never touches the closed file.
            creatorThreadRef.clear();
        }
    }

    @Override
    public Closeable setSource( MediaExtractor extractor, File file )
                    throws
                        IOException
    {
        MediaFileDataSource fileDataSource = new MediaFileDataSource( file );
        try
        {
            extractor.setDataSource( fileDataSource );
        }
        catch( IOException | RuntimeException e )
        {
            // Releases the file handle and attaches any close failure as suppressed to the
            // original exception, which is then rethrown.
            closeQuietly( fileDataSource, e );
            throw e;
        }
        return fileDataSource;
    }

    @Override
    public Closeable setSource( MediaMetadataRetriever mediaMetadataRetriever, File file )
                    throws
                        IOException
    {
        MediaFileDataSource fileDataSource = new MediaFileDataSource( file );
        try
        {
            mediaMetadataRetriever.setDataSource( fileDataSource );
        }
        catch( RuntimeException e )
        {
            closeQuietly( fileDataSource, e );
            throw e;
        }
        return fileDataSource;
    }

    private static void closeQuietly( MediaFileDataSource fileDataSource, Exception cause )
    {
        try
        {
            fileDataSource.close();
        }
        catch( IOException closeError )
        {
            cause.addSuppressed( closeError );
        }
    }
}
