/*
 * Embeds one creative, chosen by a key, as the only child item of this widget and keeps it
 * current. init resolves the key, either as is or by evaluating contentKey as a template whose
 * listener reloads when the result changes. createContent checks the key, guards against an
 * embedding cycle, builds an EmbedCompositeItem, swaps it in under the widget's lock and registers
 * with the player's content change dispatcher. Dispatcher change and reset callbacks rebuild the
 * item when the key matches and the timestamp is newer. The item reports finished loads back
 * through onItemLoadComplete to refresh the label, and terminate unregisters the dispatcher
 * listener.
 */
package com.evbetia.player.model.widget.embed;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EmbedCreativeWidgetModel extends WrapperWidgetModel<EmbedCreativeWidgetModel> {
    @Expose
    String contentKey;

    @Expose
    boolean isExpression;

    @Expose
    public Map<String,String> contentParametersMapping;
    
    /**
     * Collects the templates found while evaluating contentKey as an expression; it is filled by
     * evaluateTemplate in init.
     */
    List<TemplateEngine.ITemplate> templates = new ArrayList<>(1);
    
    CompositeItem embeddedItem;
    
    /**
     * Written under the lock in createContent and onItemLoadComplete but read without it by
     * getDisplayName, hence volatile. It is null until content is first created, and the base
     * display name is used until then.
     */
    private volatile String displayLabel;
    
    private String cacheKey;
      
    private String creativeKey;
    
    /**
     * Fires when an expression key re-evaluates. It reloads only after initialisation and only
     * when the result differs from creativeKey, so a repeated identical result does nothing.
     */
    WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener keyChangeListener = new WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener() {
        @Override
        public void onContentChange(CharSequence newContent) {
            if (!isInitialized())
                return;
            String newKey = newContent.toString();
            if (!(StringUtils.equals(newKey, creativeKey))) {
                dispatchNotificationIfEnabled("embedded key " + creativeKey + " changed to " + newKey + ", reloading");
                createContent(newKey);
            }
        }
    };
    
    
    /**
     * Registered with the player's dispatcher for creativeKey. A change never forces a reload,
     * while a reset passes the current error state as the reload flag.
     */
    ContentChangeDispatcher.ContentChangeListener modifiedListener = new ContentChangeDispatcher.ContentChangeListener() {
        @Override
        public void onChange(String key, Long timestamp) {
            EmbedCreativeWidgetModel.this.onContentChange(key, timestamp, false);
        }
        @Override
        public void onReset(String key, Long timestamp) {
            EmbedCreativeWidgetModel.this.onContentReset(key, timestamp);
        }
    };
    
    public void onItemLoadComplete(EmbedCompositeItem item, CompositeItemContent content) {
        synchronized (this) {
            // Drops loads from an item that createContent has since replaced, so a late finish of
            // an old item cannot overwrite the new item's label.
            if (embeddedItem != item)
                return;
            displayLabel = super.getDisplayName() + " '" + item.creativeLabel + "' " + getKeyLabel(creativeKey);
        }
        dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
    }
    
    private synchronized boolean onContentChange(String key, Long modified, boolean triggerReload) {
        if (!isInitialized() || isTerminating())
            return false;

        CompositeItem item = getEmbeddedItem();
        // Without triggerReload, the key must match the embedded item's key and the timestamp must
        // be null or newer than its contentModified. For example, an item at 1000 reloads on 1500
        // but not on 1000. Returns whether a rebuild started.
        if (triggerReload || (item != null && StringUtils.equals(key, item.getCreativeKey()) && (modified == null || item.contentModified < modified))) {
            logTrace("ContentChangeListener onChange - changed " + key + " " + modified);
            // Rebuilds from the current creativeKey rather than the key argument, which in the
            // unforced case has just been checked to match it.
            createContent(creativeKey);
            return true;
        }
        else {
            logTrace("ContentChangeListener onChange - not changed " + key + " " + modified);
            return false;
        }
    }
    
    private synchronized void onContentReset(String key, Long timestamp) {
        if (!isInitialized() || isTerminating())
            return;
        logTrace("ContentChangeListener onReset");
        // An errored widget forces a rebuild; otherwise only a newer timestamp does. If nothing
        // was rebuilt, the listener is registered again with the reset timestamp.
        if (!onContentChange(key, timestamp, hasError())) {
            logTrace("ContentChangeListener onReset - add listener");
            addModifiedListener(timestamp);
        }
    }
    
    @Override
    public void init(int order) {
        if (isInitialized())
            return;
        
        try {
            setUpdateHandler(new NotifyUpdateHandler<>(this, cacheKey, true));
            String newKey = !isExpression ? contentKey : evaluateTemplate(contentKey, keyChangeListener, templates).toString();
            createContent(newKey);
            // createContent ran while isInitialized was still false, so it only attached the item
            // and did not preload or init it itself.
            super.preload(order);
            super.init(order);
        } catch (Exception e) {
            // Any failure, including the recursion RuntimeException from createContent, becomes a
            // widget failure. The message adds contentKey when it differs from creativeKey.
            dispatchFailure("embed init error " + getDisplayName()
                    + (!StringUtils.equals(creativeKey, contentKey) ? "/ " + contentKey : ""), e);
        }
    }
    
    @Override
    public synchronized void terminate() {
        if (!isTerminated())
            getRoot().getPlayer().getContentChangeDispatcher().removeModifiedListener(modifiedListener);
        super.terminate();
    }
    
    public String getCreativeKey() {
        return creativeKey;
    }
    
    /**
     * Walks up through nested embeds and throws if any enclosing root has the key being embedded.
     * For example, if A embeds B and B then tries to embed A, B's root passes, A's widget finds
     * root key A and throws.
     */
    public void validateRecursion(String ancestor, EmbedCreativeWidgetModel embeddedWidget) {
        if (getRoot().getKey().equals(ancestor)) {
            throw new RuntimeException("infinite recursion through embedded creative " + embeddedWidget.getRoot().name + " in  " + getRoot().name);
        }
        if (getRoot().getParentItem() instanceof EmbedCompositeItem) {
            ((EmbedCompositeItem)getRoot().getParentItem()).getParentWidget().validateRecursion(ancestor, embeddedWidget);
        }
    }
    
    private void createContent(String key) {
        // Rejects empty keys and keys of ten characters or fewer before any state changes, so the
        // current item stays in place.
        if (StringUtils.isEmpty(key) || key.length() <= 10) {
            dispatchFailure(
                    (StringUtils.isEmpty(key) ? "No creative selected" : "Invalid creative key '" + key + "'")
                                + " for "
                                + getDisplayName(), null);
            return;
        }
        // Clears any earlier error so that isCompletelyLoaded can become true once the new item
        // loads.
        setErrorText(null);
        validateRecursion(key, this);
        
        try {
            String newCacheKey = CompositeItem.cacheKey(key);
            EmbedCompositeItem newItem = new EmbedCompositeItem(key, getRoot().getPlaylistKey(), getRoot().getPlayer(), this);
            newItem.creativeLabel = key;
            // Uses the larger of the dispatcher's time for the key (0 if none) and the old item's
            // time, so replacing an item never moves this time backwards. A result of 0 is stored
            // as -3.
            long modified = getRoot().getPlayer().getContentChangeDispatcher().getModified(key, 0l);
            CompositeItem old = embeddedItem;
            if (old != null)
                modified = Math.max(modified, old.contentModified.longValue());
            newItem.contentModified = (modified == 0) ? -3l : modified;
            newItem.contentParametersMapping = contentParametersMapping;
            
            // The swap holds the same lock as the dispatcher callbacks and onItemLoadComplete, so
            // none of them sees the new key paired with the old item.
            synchronized (this) {
                removeChildren();
                creativeKey = key;
                cacheKey = newCacheKey;
                displayLabel = super.getDisplayName() + " " + getKeyLabel(key);
                embeddedItem = newItem;
                children.add(newItem);
                // Registers with the new item's timestamp, so only later changes to the key
                // trigger a reload.
                addModifiedListener(newItem.contentModified);
            }
            // Before init, loading is left to init. After it, as on a key or content change, the
            // new item is loaded here outside the lock.
            if (isInitialized()) {
                newItem.preload(getOrder());
                newItem.init(getOrder());
            }
        } catch (Throwable e) {
            String errorText = name + " - embed create error '" + getDisplayName() + "'";
            logError(errorText, e);
            dispatchFailure(errorText, e);
        }
    }
    
    /**
     * An exceeded embed limit becomes a widget failure instead of an exception. The listener is
     * labelled with the widget name, or with the display name when the name is blank.
     */
    private void addModifiedListener(long timestamp) {
        try {
            getRoot().getPlayer().getContentChangeDispatcher().addModifiedListener(modifiedListener, creativeKey, timestamp, !StringUtils.isBlank(name) ? name : getDisplayName());
        } catch (ContentChangeDispatcher.EmbedLimitException el) {
            dispatchFailure(el.getMessage(), null);
        }
    }
    
    public static class EmbedCompositeItem extends CompositeItem {
        final EmbedCreativeWidgetModel parentWidget;
        
        public EmbedCompositeItem(String key, String parentPlaylistKey, ScreenPlayerModel player, EmbedCreativeWidgetModel parentWidget) {
            setCreativeKey(key);
            this.parentWidget = parentWidget;
            setup(player, null, parentPlaylistKey);
        }
        
        @Override
         public CompositeItemContent loadComplete(String contentKey) throws UpdateException {
            CompositeItemContent content = super.loadComplete(contentKey);
            
            if (content != null) {
                synchronized (parentWidget) {
                    // Updated under the parent widget's lock because createContent and the
                    // callbacks read contentModified under it. The time only moves forward.
                    if (content.modifiedDate > contentModified) {
                        contentModified = content.modifiedDate;
                    }
                    if (content.contentObject != null)
                        creativeLabel = content.contentObject.name;
                }
                // Called outside the lock; the widget itself ignores the call if this item has
                // been replaced.
                parentWidget.onItemLoadComplete(this, content);
            }
            return content;
        }
        
        public EmbedCreativeWidgetModel getParentWidget() {
            return parentWidget;
        }
        
        @Override
        public void onSkipCreative(String reason) {
            parentWidget.onSkipCreative(reason);
        }

        @Override
        public boolean isAllowedToPlay() {
            return true;
        }

        @Override
        public boolean isLoopedOnSchedule() {
            return false;
        }
        
        @Override
        public boolean isPlaylistAllowedToPlay() {
            return true;
        }

    }
    
    /**
     * A set error text, such as one left by a rejected key, keeps the widget incomplete.
     */
    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && StringUtils.isEmpty(getErrorText());
    }
    
    public synchronized CompositeItem getEmbeddedItem() {
        return embeddedItem;
    }
    
    public boolean isExpression() {
        return isExpression;
    }
    /**
     * Shows the resolved key, followed by "/ " and the raw contentKey when the two differ.
     */
    public String getKeyLabel(String key) {
        return key + (!StringUtils.equals(key, contentKey) ? "/ " + contentKey : "");
    }
    @Override
    public String getDisplayName() {
        return (!StringUtils.isBlank(name) ? "'" + name + "' widget " : "")
                + (displayLabel != null ? displayLabel : super.getDisplayName());
    }

    @Override
    public String getCreativeSkipReason() {
        if (embeddedItem != null && embeddedItem.playerContent != null)
            return embeddedItem.playerContent.getCreativeSkipReason();
        return null;
    }
    
}
