/*
 * Routes change listeners between two ContentChangeListenerMap instances. Creatives whose key
 * appears in the current screen's composite timestamps go to screenListeners. All others go to
 * headerListeners, whose timestamps ContentModifiedHeadersHandler tracks and exchanges through
 * request and response headers. When a new loading screen arrives, updateLoadingScreen captures
 * its timestamps, moves listeners whose creatives left the screen to the header side, resets the
 * header side if creatives crossed between the two, and then dispatches changes. getModified uses
 * the same routing as addModifiedListener, and most public methods synchronize on the dispatcher.
 */
package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.ScreenCompositeModified;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;

import java.net.HttpURLConnection;

/**
 * Dispatches creative change events to listeners: creatives contained in the current screen
 * are resolved from screen composite timestamps, other creatives from content modified headers.
 */
public class ContentChangeScreenDispatcher implements ContentChangeDispatcher {

    /**
     * Upper bound on distinct header creatives; a registration that pushes the count above it is
     * undone and raises EmbedLimitException.
     */
    public static int MAX_CONTENT_CREATIVES = 25;
    private final ScreenPlayerModel player;
    private final ContentChangeListenerMap headerListeners;
    private final ContentChangeListenerMap screenListeners;
    private final ContentModifiedHeadersHandler headersHandler;
    private final ObjectLogger logger;
                /**
                 * The screen used for routing; while it is null every creative is treated as a
                 * header creative, both when adding listeners and in getModified.
                 */
                private ScreenModel currentScreen;

    /**
     * Timestamps captured by updateLoadingScreen; dispatchScreenChanges and resetIfItemMoved read
     * them, so they must be set before either runs.
     */
    private ScreenCompositeModified screenManagedTs;

    public ContentChangeScreenDispatcher(ScreenPlayerModel player) {
        this.player = player;
        this.currentScreen = player.getLoadingScreen();
        ILogger logger = player.getAppContext().getLogger();
        boolean trace = player.getAppContext().getEnvConf().getBool("trace.embed.change", false);
        headersHandler = new ContentModifiedHeadersHandler(player, player.getKey(), logger, trace);
        headerListeners = new ContentChangeListenerMap("HeaderListeners", logger, trace);
        screenListeners = new ContentChangeListenerMap("ScreenListeners", logger, trace);
        this.logger = ObjectLogger.create(logger, this, trace);
    }

    public synchronized void updateLoadingScreen(ScreenModel newScreen) {
        currentScreen = newScreen;
        // The screen is recorded even on this early return, so later routing follows it; with no
        // listeners nothing is captured or dispatched.
        if(newScreen == null || (!headerListeners.isNotEmpty() && !screenListeners.isNotEmpty())) return;
        logger.trace("updateLoadingScreen");
        this.screenManagedTs = newScreen.compositeModifiedTs.getValue();
        // Moving runs before dispatch, so only listeners of keys still in the screen are resolved
        // against screen timestamps. After a reset the header map is empty and
        // dispatchHeaderChanges has nothing to do.
        resetIfItemMoved();
        dispatchScreenChanges();
        dispatchHeaderChanges();
    }

    /**
    * when approve scheduled screen update and model wasn't changed,
     * commit header handler changes
     */
    public synchronized void updateUnchangedScreen(ScreenModel screen) {
        // The same instance means the model was not replaced, so only the pending header
        // timestamps are committed, and they are dispatched if commitChanges reports changes.
        if(currentScreen == screen) {
            if(headersHandler.commitChanges()) {
                dispatchHeaderChanges();
            }
        } else {
            logger.warn("unchanged screen differs");
            updateLoadingScreen(screen);
        }
    }



    public synchronized void onScreenLoadComplete() {
    }

    public void dispatchScreenChanges() {
        if(screenListeners.isNotEmpty()) screenListeners.dispatchOnChange(e -> screenManagedTs.getCompositeModifiedTs(e.creativeKey));
    }

    public void dispatchHeaderChanges() {
        // Defaulting to the creative's dispatched timestamp means that a key the handler has no
        // timestamp for resolves to a value that is not newer, so no onChange fires for it.
        if(headerListeners.isNotEmpty()) headerListeners.dispatchOnChange(e -> headersHandler.getModified(e.creativeKey, e.getDispatchedLastModified()));
    }

    /**
     * moves listeners of creatives no longer in the screen to header listeners
     * and resets header listeners if listener items changed
     */
    private void resetIfItemMoved() {
        boolean rebuild = false;
        boolean screenToHeader = false;
        // A header creative that is now present in the screen also requires a rebuild.
        if(headerListeners.isNotEmpty() && headerListeners.matchesCreative(k -> screenManagedTs.hasCompositeKey(k))) {
            rebuild = true;
        }
        // screenToHeader is set when screen listeners hold creatives no longer in the screen.
        if(screenListeners.isNotEmpty() && screenListeners.matchesCreative(k -> !screenManagedTs.hasCompositeKey(k))) {
            rebuild = true;
            screenToHeader = true;
        }
        if(rebuild) {
            logger.debug("listener items changed, resetting header listeners");
            if(screenToHeader) {
                logger.trace("moving screen removed creatives to header listeners");
                // Moved listeners keep their timestamps, and the updater registers those
                // timestamps with the headers handler.
                screenListeners.moveByCreativeToAnotherMapIf(headerListeners, k -> !screenManagedTs.hasCompositeKey(k), e -> headersHandler.addCreative(e.creativeKey, e.getLastModified()));
            }
            logger.trace("clear and reset header listeners");
            // Active header timestamps are folded into the preload cache before the reset. Every
            // header listener, including those just moved, then gets onReset, and the header map
            // ends empty.
            headersHandler.syncPreloadAndClearActive();
            headerListeners.clearAndDispatchReset();
        }
    }

    @Override
    public synchronized void addModifiedListener(ContentChangeListener listener, String creativeKey, long lastModified, String label) throws EmbedLimitException {
        // A listener is registered in at most one map, because it is removed from the other side
        // before being added.
        if(currentScreen != null && currentScreen.compositeModifiedTs.getValue().hasCompositeKey(creativeKey)) {
            removeHeaderListener(listener);
            screenListeners.addListener(listener, creativeKey, lastModified, label);
        } else {
            screenListeners.removeListener(listener);
            addHeaderListener(listener, creativeKey, lastModified, label);
        }
    }

    private void addHeaderListener(ContentChangeListener listener, String creativeKey, long lastModified, String label) throws EmbedLimitException {
        ContentChangeListenerMap.RemovalResult removalResult = headerListeners.addListener(listener, creativeKey, lastModified, label);
        // The creative the listener left is dropped from the header timestamps once it is empty.
        if(removalResult.isCreativeRemoved) headersHandler.removeCreative(removalResult.creativeKey);
        // Example with the limit of 25: with 25 header creatives registered, a listener with a new
        // key makes the count 26. That listener is removed again, its emptied creative disappears,
        // and the exception reports 25 and 26 without the key reaching the headers handler.
        if(headerListeners.getCreativeCount() > MAX_CONTENT_CREATIVES) {
            int used = headerListeners.getCreativeCount();
            headerListeners.removeListener(listener);
            throw new EmbedLimitException(MAX_CONTENT_CREATIVES, used);
        }
        headersHandler.addCreative(creativeKey, lastModified);
    }

    @Override
    public synchronized void removeModifiedListener(ContentChangeListener listener) {
        // During termination listeners are left registered.
        if(isTerminating()) return;
        screenListeners.removeListener(listener);
        removeHeaderListener(listener);
    }

    private void removeHeaderListener(ContentChangeListener listener) {
        ContentChangeListenerMap.RemovalResult removalResult = headerListeners.removeListener(listener);
        if(removalResult.isCreativeRemoved) headersHandler.removeCreative(removalResult.creativeKey);
    }


    public synchronized void requestScreenHeaders(HttpURLConnection connection) {
        headersHandler.requestScreenHeaders(connection);
    }

    public synchronized void processScreenHeaders(HttpURLConnection connection) {
        headersHandler.processScreenHeaders(connection);
    }

    @Override
    public synchronized long getModified(String compositeKey, long modDefault) {
        if (currentScreen == null) return headersHandler.getModified(compositeKey, modDefault);
        ScreenCompositeModified timestamps = currentScreen.compositeModifiedTs.getValue();
        return timestamps.hasCompositeKey(compositeKey) ? timestamps.getCompositeModifiedTs(compositeKey) : headersHandler.getModified(compositeKey, modDefault);
    }

    /**
     * @param screenKey - screen key
     * @return true if cached timestamp file exists and is not empty
     */
    public static boolean hasCachedHeaders(IAppContext appContext, String screenKey) {
        return ContentModifiedHeadersHandler.hasCachedModified(appContext, screenKey);
    }

    /*---------------------------------------- utils ----------------------------------------*/
    /**
     * @return true if the player is terminating
     */
    public boolean isTerminating() {
        return player.isTerminating();
    }

}
