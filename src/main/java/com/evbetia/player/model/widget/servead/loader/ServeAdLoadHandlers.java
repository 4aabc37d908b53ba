/*
 * Runs ad fetches in the background: a priority task runs the loader's fetch on the update
 * manager, and HTTP handlers pass fetch and prefetch responses back to the loader. The task and
 * loader share loader.updateSync, which guards the scheduled flag and the fetch start time.
 * Handler errors gain any HTTP result message found in the cause chain and, during the player's
 * first load, are also raised as player warnings.
 */
package com.evbetia.player.model.widget.servead.loader;

import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Objects;

public class ServeAdLoadHandlers {
    public static class ServeAdScheduledFetchTask extends UpdateThreadManager.PriorityTask {
        ServeAdLoader loader;
        final ObjectLogger logger;

        private boolean isScheduled;

        public ServeAdScheduledFetchTask(ServeAdLoader loader) {
            super(1);
            this.loader = loader;
            this.logger = new ObjectLogger(loader.getAppContext().getLogger(), this);
        }

        /**
         * Does nothing once the loader is terminated. In that case isScheduled stays set, so later
         * scheduleIn calls return without queuing anything.
         */
        @Override
        public void run() {
            synchronized (loader.updateSync) {
                if (loader.isTerminated()) {
                    return;
                }

                if (logger.isLogTrace()) {
                    logger.trace("scheduled fetch invoking runUpdate");
                }

                // The start time is recorded before runUpdate, so it marks when this fetch began.
                loader.fetchElapsedTime = TimeProvider.elapsedRealtime();
                loader.fetch.runUpdate();
                // Cleared after runUpdate returns. A scheduleIn made from within runUpdate on this
                // thread sees the flag still set and is ignored, while other threads wait on the
                // lock and then see it cleared.
                isScheduled = false;
            }
        }

        /**
         * Keeps at most one pending run: a call while one is queued is ignored, even with a
         * shorter delay.
         */
        public void scheduleIn(int delayMillis) {
            synchronized (loader.updateSync) {
                if (isScheduled()) {
                    return;
                }
                loader.getAppContext().getUpdateManager().scheduleUpdate(this, delayMillis);
                isScheduled = true;
            }
        }

        public boolean isScheduled() {
            synchronized (loader.updateSync) {
                return isScheduled;
            }
        }

        public void terminate() {
            loader.getAppContext().getUpdateManager().cancel(this, true);
        }
    }

    public abstract static class ServeAdHttpHandler extends HttpUpdateHandler<InternalElement> {
        final ServeAdLoader loader;

        public ServeAdHttpHandler(ServeAdLoader loader, InternalElement element, CharSequence url, String extension){
            // The cached response is stored under serveAd/ with a name derived from the URL plus
            // the given extension.
            super (element, url, "serveAd/" + HttpBinaryUpdateHandler.createCacheName(url.toString()) + "." + extension);
            this.loader = Objects.requireNonNull(loader);
        }

        /**
         * Only causes are tested, never e itself, and the first HttpResultException cause has its
         * message appended after a space. With none found, the text is returned unchanged.
         */
        public String formatErrorMessage(String errorText, Throwable e) {
            while (e != null) {
                if (e.getCause() instanceof HttpResultException) {
                    String resultText = ((HttpResultException) e.getCause()).getMessage();
                    return errorText + " " + resultText;
                }

                e = e.getCause();
            }

            return errorText;
        }

        @Override
        public void dispatchFailure(String errorText, Throwable e) {
            String message = formatErrorMessage(errorText, e);
            super.dispatchFailure(message, e);

            dispatchScreenWarning(message, e);
        }
        @Override
        public void dispatchWarning(String errorText, Throwable e) {
            String message = formatErrorMessage(errorText, e);
            super.dispatchWarning(message, e);

            dispatchScreenWarning(message, e);
        }

        /**
         * Raised on the player only during its first load and only while this handler is not
         * terminated.
         */
        public void dispatchScreenWarning(String errorText, Throwable e) {
            if (loader.player.isFirstLoad() && !isTerminated()) {
                loader.player.dispatchWarning(errorText, e);
            }
        }

    }

    /**
     * Handles the fetch event from the server.
     */
    public static class ServeAdFetchHandler extends ServeAdHttpHandler {
        public ServeAdFetchHandler(ServeAdLoader loader,  InternalElement element, CharSequence url, String extension) {
            super(loader, element, url, extension);
        }

        /**
         * Left empty because fetch content reaches the loader in onDownloadSuccess instead.
         */
        @Override
        public void onLoadSuccess(String content) throws UpdateException {
        }

        @Override
        public synchronized void deactivateUpdate() {
            super.deactivateUpdate();
        }

        @Override
        public boolean onDownloadSuccess(String responseContent) {
            // The loader receives the content before the base handler finishes the download.
            loader.onFetchComplete(responseContent);
            return super.onDownloadSuccess(responseContent);
        }

        @Override
        public void dispatchFailure(String errorText, Throwable e) {
            super.dispatchFailure(errorText, e);
            // Runs after the base dispatch and passes this handler's error text to the loader as
            // the skip reason.
            loader.setSkipReason(this.getErrorText());
        }

    }

    /**
     * Handles the prefetch event from the server.
     */
    public static class ServeAdPrefetchHandler extends ServeAdHttpHandler {
        public ServeAdPrefetchHandler(ServeAdLoader loader,  InternalElement element, CharSequence url, String extension) {
            super(loader, element, url, extension);
        }

        @Override
        public void onLoadSuccess(String content) throws UpdateException {
            // Unlike fetch, prefetch content reaches the loader only once the base handler reports
            // a successful load.
            loader.onPrefetchComplete(content);
        }

        @Override
        public synchronized void terminate() {
            super.terminate();
        }
    }
}
