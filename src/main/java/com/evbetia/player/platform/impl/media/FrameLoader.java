/*
 * Produces a bitmap of the first frame of a video file and caches it as a JPEG in the app's
 * content cache. extractFrames runs decodes one at a time on a static lock. It first reuses a
 * decodable cached file. Otherwise it checks that the source has a video track and extracts on a
 * separate worker thread, which it can interrupt on an abort signal from the ObservableLatch or on
 * timeout. Extraction uses JCodec or the platform MediaExtractor path, as settings choose, and
 * falls back to the other. The result is saved through a temp file and a rename under the cache
 * manager's write lock, then kept in the bitmap field until release.
 */
package com.evbetia.player.platform.impl.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.media.extractor.MediaExtractorFrameLoader;
import com.evbetia.player.platform.impl.media.extractor.MediaMetadataProbe;
import com.evbetia.player.util.IListener;
import com.evbetia.player.util.ObservableLatch;
import com.evbetia.player.util.TimeDurationCounter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.AndroidUtil;
import org.jcodec.common.model.Picture;

public class FrameLoader {
    public static final boolean VERBOSE_LOG = false;
    public static boolean traced;

    /**
     * Part of every name built by getCacheName, so changing it makes frames saved under the old
     * value unreachable.
     */
    public static final int LOADER_CACHE_VERSION = 2;
    public final File sourceFile;
    public final IAndroidAppContext appContext;
    /**
     * Last decoded frame; set by loadCachedCover and extractFrames, cleared by either release
     * method.
     */
    public Bitmap bitmap;
    /**
     * Shared timer: probeVideoFile calls begin on it, and the extract and save steps measure their
     * spans with diffStart.
     */
    public TimeDurationCounter opDuration = new TimeDurationCounter();
    public final ObjectLogger logger;
    public final File cacheFile;
    public final String cacheName;
    public final long targetPosition;

    public static String getCacheName(File sourceFile, long position) {
        // Uses "full" as the crop segment of the name.
        return getCacheName(sourceFile, position, "full");
    }

    /**
     * Example: source "clip.mp4", position 0, crop "full" gives
     * "vframe/clip.mp4.vframe.0.full.2.jpg". Only the file name enters the key, not its directory,
     * so same-named sources in different directories share one name.
     */
    public static String getCacheName(File sourceFile, long position, String maybe_crop) {
        String positionStr = Long.toString(position);

        return "vframe/" +
                        sourceFile.getName()
                        + ".vframe."
                        + positionStr
                        + "." + maybe_crop + "."
                        + LOADER_CACHE_VERSION +
                        ".jpg";
    }

    /**
     * A null cacheName is derived from source and position, and a null cacheFile is resolved by
     * the cache manager from that name. AppContext.getInstance() must be an IAndroidAppContext or
     * the cast throws. Failing to create the parent directory only logs a warning, so later writes
     * to cacheFile may then fail.
     */
    public FrameLoader(File sourceFile, @Nullable File cacheFile, @Nullable String cacheName,
                long targetPosition
    ) {
        this.sourceFile = sourceFile;
        this.targetPosition = targetPosition;
        appContext = (IAndroidAppContext) AppContext.getInstance();
        if (cacheName == null) {
            cacheName = getCacheName(sourceFile, targetPosition);
        }
        this.cacheName = cacheName;
        if (cacheFile == null) {
            cacheFile = appContext.getCacheManager().getCachedFile(cacheName);
        }
        this.cacheFile = cacheFile;
        this.logger = new ObjectLogger(appContext.getLogger(), this, sourceFile.getName());
        if (!this.cacheFile.getParentFile().exists() && !this.cacheFile.getParentFile().mkdirs()) {
            logger.warn("can't create cache dir " + this.cacheFile.getParentFile());
        }
    }

    public FrameLoader(File sourceFile, long targetPosition) {
        this(sourceFile, null, null, targetPosition);
    }

    public FrameLoader(File sourceFile, File cacheFile, long targetPosition) {
        // The cache name is taken from the cache file's own name, so cacheFile must not be null
        // here.
        this(sourceFile, cacheFile, cacheFile.getName(), targetPosition);
    }

    public String getCacheName() {
        return cacheName;
    }

    public File getCacheImage() {
        return cacheFile;
    }

    public boolean cacheImageExists() {
        return cacheFile.exists();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getTargetPosition() {
        return targetPosition;
    }

    /**
     * Recycling frees the bitmap's pixel memory, so pass true only when nothing else still draws
     * this bitmap.
     */
    public void release(boolean recycle_bitmap) {
        if (recycle_bitmap && bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public void release() {
        // Drops the reference without recycling; the bitmap stays usable by other holders.
        this.bitmap = null;
    }

    public void loadCachedCover() {
        if (cacheFile.exists()) {
            // decodeFile returns null for an undecodable file, so bitmap can be null even when the
            // file exists.
            bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());

        } else {
            logger.debug("no cached cover for " + cacheFile);
            bitmap = null;
        }
    }

    /**
     * Returns null when the file is missing, fails to decode or decoding throws; errors are logged
     * and not propagated.
     */
    public Bitmap loadExisting(File cacheFile) {
        {
            //load existing
            if (cacheFile.exists()) {
                traced = false;
                try {
                    return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logger.error("can't load existing frame bitmap", ex);
                }
            }
        }
        return null;

    }

    /**
     * Static, so decodes across all FrameLoader instances in the process run one at a time.
     */
    public static final Object extractLock = new Object();

    /**
     * Returns true when a bitmap came from the cache or from extraction, and false when the source
     * has no video track. Any position other than 0 is rejected before any work. The thread runs
     * at minimum priority while waiting and decoding, and finally restores the old priority even
     * on exceptions.
     */
    public boolean extractFrames(ObservableLatch latch) throws Exception {
        if (targetPosition != 0) {
            throw new IOException("only first frame is supported currently");
        }

        boolean preferSoftwareDecoder = FrameLoaderSettings.isSoftwareExtractorPreferred(appContext);
        boolean forceSoftwareOnlyDecoder = FrameLoaderSettings.isSoftwareExtractorForced(appContext);

        int priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        try {
            //only one decode at a time
            logger.trace("wait for extract lock");
            synchronized (extractLock) {
                // Checked after getting the lock, since the wait may be long and an abort may have
                // arrived meanwhile.
                throwIfAborted(latch);

                // Checking the cache inside the lock lets a loader that waited behind another
                // decode of the same frame reuse the file that decode just saved.
                Bitmap data = loadExisting(cacheFile);
                if (data != null) {
                    bitmap = data;
                    return true;
                }

                if (probeVideoFile(sourceFile)) {
                    long startTime = opDuration.diffStart();

                    bitmap = runExtractFrame(preferSoftwareDecoder, forceSoftwareOnlyDecoder, latch);

                    logger.debug("extract frame finished " + opDuration.diffStr(startTime));
                    return bitmap != null;
                } else return false;
            }
        } finally {
            Thread.currentThread().setPriority(priority);
        }

    }

    /**
     * Waits in 45-second slices. On timeout it interrupts the worker but keeps waiting until the
     * worker counts down, so it never returns while the worker still runs. After the wait, an
     * abort, an interrupt, a worker failure, or a timeout with no result each become an exception,
     * and a bitmap already produced is recycled before rethrowing.
     */
    public final Bitmap runExtractFrame(
            boolean preferSoftwareDecoder,
            boolean forceSoftwareOnlyDecoder, ObservableLatch latch
    )
            throws Exception {
        /*
        run extractFrameAndSave in a separate thread so it can be
        interrupted on abort or timeout
         */
        throwIfAborted(latch);

        // Carry the worker's result or failure to this thread; the worker sets one before counting
        // down threadLatch, so reads after the wait see it.
        final AtomicReference<Bitmap> extractBitmap = new AtomicReference<>();
        final AtomicReference<Throwable> extractException = new AtomicReference<>();

        final CountDownLatch threadLatch = new CountDownLatch(1);

        Thread invokeThread = new Thread(() -> {
            try {
                extractBitmap.set(extractFrameAndSave(preferSoftwareDecoder, forceSoftwareOnlyDecoder, latch));

            } catch (Throwable throwable) {
                extractException.set(throwable);
                traced = false;
            }
            threadLatch.countDown();
        }, "runExtractFrame::" + Thread.currentThread().getName());
        invokeThread.start();

        //set interrupt after abort signal
        IListener<ObservableLatch, Boolean> listener = (observable, first) -> {
            traced = false;
            invokeThread.interrupt();
        };
        latch.addListener(listener);

        //waiting and signal latch to invoke thread if signal arrives
        boolean wasInterrupted = false;
        boolean executorTimedout = false;
        try {
            final long extractTimeout = 45;
            // Example: a worker needing 60 seconds makes the first await return false at 45 s; the
            // worker is interrupted, executorTimedout is set, and the loop waits again until the
            // worker finishes.
            while (threadLatch.getCount() > 0) {
                try {
                    if (wasInterrupted) {
                        invokeThread.interrupt();
                    }
                    if (!threadLatch.await(extractTimeout, TimeUnit.SECONDS)) {
                        logger.warn("wait for extract has timed out after " + extractTimeout + " sec, interrupting extract thread");
                        invokeThread.interrupt();
                        executorTimedout = true;
                    }

                } catch (InterruptedException ex) {
                    //thread is interrupted, interrrupt invoke thread and continue
                    logger.debug("wait for extract thread was interrupted, interrupting extract thread");
                    // Catching the interrupt clears the flag, so it is recorded here and forwarded
                    // to the worker on the next pass. Waiting continues so the worker ends before
                    // cleanup, and the interrupt is reported afterwards as InterruptedException.
                    wasInterrupted = true;
                    continue;
                }

            }
        } finally {
            latch.removeListener(listener);
        }

        //throws error
        try {
            throwIfAborted(latch);
            if (wasInterrupted || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("thread was interrupted");
            }

            Throwable ex = extractException.get();
            if (ex != null) {
                throw new IOException("decoder invoke error", ex);
            }
            // A worker that timed out but still produced a bitmap is accepted as success.
            if (executorTimedout && extractBitmap.get() == null) {
                throw new IOException("decoder invoke has timed out");
            }
        } catch (Exception ex) {
            // On any error the produced bitmap is recycled so its pixels are not left held; the
            // cached file saved by the worker remains.
            if (extractBitmap.get() != null) {
                extractBitmap.get().recycle();
                extractBitmap.set(null);
            }
            throw ex;
        }
        return extractBitmap.get();
    }

    /**
     * Runs on the worker thread. The JPEG is saved before returning, so later loaders find it
     * through loadExisting. If saving fails, the bitmap is recycled and the error propagates.
     */
    public final Bitmap extractFrameAndSave(
            boolean preferSoftwareDecoder,
            boolean forceSoftwareOnlyDecoder, ObservableLatch latch
    )
            throws Exception {
        throwIfAborted(latch);

        Bitmap bitmap;
        bitmap = extractFrameBitmap(preferSoftwareDecoder, forceSoftwareOnlyDecoder, latch);

        throwIfAborted(latch);
        if (bitmap == null) {
            throw new IOException("unexpected: no bitmap extracted but no exception is thrown");
        }
        try {
            saveBitmap(bitmap, cacheFile, cacheName);
        } catch (Throwable ex) {
            bitmap.recycle();
            throw ex;
        }
        return bitmap;
    }

    /**
     * When software is preferred or forced it runs first. A forced-software failure is rethrown,
     * and a preferred-software failure falls back to the platform extractor, whose failure is then
     * rethrown. Otherwise the platform extractor runs first, with software as the fallback. Each
     * failure path checks for an abort first, so an abort surfaces as InterruptedException rather
     * than a decode error.
     */
    public final Bitmap extractFrameBitmap(
            boolean preferSoftwareDecoder,
            boolean forceSoftwareOnlyDecoder, ObservableLatch latch
    )
            throws Exception {
        //extract frame in cancelable thread
        logger.debug("extract frame " + cacheFile.getName());

        boolean hwExtractFailed = false;
        traced = false;
        if (preferSoftwareDecoder || forceSoftwareOnlyDecoder) {
            try {
                traced = false;
                return extractBySoftware(sourceFile);
            } catch (Throwable throwable) {
                throwIfAborted(latch);
                logger.debug(
                        "extractBySoftware error", throwable);
                //fallback to HW is possible even if preferSoftwareDecoder
                logger.debug(
                        "preferSoftwareDecoder: software decoder has failed " + throwable
                );
                if (forceSoftwareOnlyDecoder) {
                    logger.warn(
                            "preferSoftwareDecoder: skip HW extract by forceSoftwareOnlyDecoder"
                    );
                    throw throwable;
                } else {
                    hwExtractFailed = true;
                }
            }

        }

        throwIfAborted(latch);
        try {
            return extractByMediaExtractor(sourceFile);
        } catch (Throwable e) {
            // Clears the thread's interrupt flag, so an abort is judged by the latch alone and the
            // software fallback starts without a pending interrupt.
            Thread.interrupted();

            throwIfAborted(latch);
            if (hwExtractFailed) {
                throw e;
            }

            if (logger.isLogTrace()) {
                logger.warn("HW extract has failed, falling back to software", e);
            } else {
                logger.warn("HW extract has failed, falling back to software " + e);
            }
            return extractBySoftware(sourceFile);
        }
    }

    /**
     * Writes JPEG at quality 95 to frameFile plus ".tmp", then renames it into place under the
     * cache manager's write lock for cacheName, so the final name only ever points to a fully
     * written file. On IOException the temp file and any frame file are removed before rethrowing.
     */
    public void saveBitmap(Bitmap bitmap, File frameFile, String cacheName) throws IOException {

        opDuration.diffStart();

        File frameFileTmp = new File(frameFile.getAbsolutePath() + ".tmp");
        try {

            try (OutputStream outStream = new BufferedOutputStream(
                    new FileOutputStream(frameFileTmp),
                    32 * 1024)
            ) {
                bitmap.compress(
                        Bitmap.CompressFormat.JPEG, 95, outStream
                );
            }

            IContentCacheManager cacheManager = appContext.getCacheManager();
            cacheManager.lockWrite(cacheName);

            try {
                if (!frameFileTmp.renameTo(frameFile)) {
                    throw new IOException("can't rename tmp file " + frameFile);
                }
            } finally {
                cacheManager.unlockWrite(cacheName);
            }

            traced = false;
        } catch (IOException e) {

            if (frameFileTmp.exists()
                    && !frameFileTmp.delete()) {
                // A failed delete is retried once after 100 ms; if it still fails, the file is
                // marked for deletion at exit.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    throw new IOException(ex);
                } finally {
                    //try del again
                    if (frameFileTmp.exists()
                            && !frameFileTmp.delete()) {
                        logger.warn("saveBitmap can't delete tmp file");
                        frameFileTmp.deleteOnExit();
                    }
                }
            }

            // Removes the frame file so a failed save leaves no entry that loadExisting or
            // loadCachedCover would pick up.
            if (frameFile.exists() && !frameFile.delete()) {
                logger.warn("saveBitmap can't delete frame file");
            }

            throw e;
        }
    }

    public final boolean vTrace(String val) {
        if (VERBOSE_LOG) {
            if (FrameLoader.traced) {
                return false;
            }
            FrameLoader.traced = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Grabs frame 0 with JCodec and converts the Picture to an Android Bitmap; JCodec errors
     * propagate to the fallback logic in extractFrameBitmap.
     */
    public Bitmap extractBySoftware(File src) throws IOException, JCodecException {
        long extractBySoftStart = opDuration.diffStart();

        traced = false;
        Picture picture = FrameGrab.getFrameFromFile(src, 0);
        traced = false;

        logger.debug("extracted by software " + opDuration.diffStr(extractBySoftStart));

        return AndroidUtil.toBitmap(picture);
    }

    /**
     * Delegates to MediaExtractorFrameLoader, passing this loader's logger, and logs the time the
     * extraction took.
     */
    public final Bitmap extractByMediaExtractor(
            File src
    ) throws Exception {

        long extractByPlatformStart = opDuration.diffStart();
        final Bitmap bitmap =
                new MediaExtractorFrameLoader(logger).extract(src);

        logger.debug("extracted by platform " + opDuration.diffStr(extractByPlatformStart));
        return bitmap;
    }

    /**
     * Returns true only when MediaMetadataProbe reports a video track for the file; extractFrames
     * returns false without decoding otherwise.
     */
    public final boolean probeVideoFile(File sourceVideoFile) throws IOException {
        opDuration.begin();
        {
            traced = false;
            boolean isSourceFileSupported = MediaMetadataProbe.hasVideoTrack(sourceVideoFile, appContext);
            traced = false;
            if (isSourceFileSupported) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * An abort is signalled by setting the latch; turning it into InterruptedException lets
     * callers handle it the same way as a thread interrupt.
     */
    public static void throwIfAborted(ObservableLatch latch) throws InterruptedException {
        if (latch.isSet()) {
            throw new InterruptedException("extract is aborted by signal");
        }
    }

}
