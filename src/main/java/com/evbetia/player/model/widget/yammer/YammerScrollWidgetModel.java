/*
 * A rolling-text widget that downloads a Yammer feed to a cache file through
 * HttpBinaryUpdateHandler and turns its messages into TextEntryData entries, with the sender as
 * title. init creates the handler and attaches YammerUpdateHandler. After each successful load,
 * updateMessages reads and parses the cached file under a read lock. It replaces textEntries and
 * dispatches a content update only when the new list differs. textEntries is volatile and replaced
 * as a whole, so getEntries returns the latest complete list.
 */
package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.SocialMedia;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Rolling text of the messages of a Yammer group (or network): the sender as title, the message
 * as text.
 */
public class YammerScrollWidgetModel extends RollingTextWidgetModel<YammerScrollWidgetModel> {

    @Expose
    protected YammerTokenData tokenData;

    @Expose
    protected String groupId;

    /**
     * The same count sets the URL limit and the parse limit. A value of 0 or less asks the server
     * for 20 messages but keeps only 10.
     */
    @Expose
    protected int maxEntryCount = 10;

    /** Minutes between reloads. */
    @Expose
    protected int reloadInterval = 5;

    String url;
    String cacheName;

    /**
     * The list is swapped as a whole and never changed in place, which is what makes the volatile
     * reference sufficient.
     */
    private volatile List<TextEntryData> textEntries = new ArrayList<>();

    public List<TextEntryData> getEntries() {
        return textEntries;
    }

    @Override
    public void init(int order) {
        super.init(order);
        // The handler is created only once, so the URL and cache name stay those of the first
        // init.
        if (getUpdateHandler() == null) {
            url = YammerApi.getMessagesUrl(appContext, tokenData, groupId, maxEntryCount);
            // The cache name is derived from the URL, so a different token, group or count gives a
            // separate cache file.
            cacheName = "yammer." + HttpBinaryUpdateHandler.createCacheName(url);
            HttpBinaryUpdateHandler<YammerScrollWidgetModel> handler = new HttpBinaryUpdateHandler<YammerScrollWidgetModel>(
                    this, url, cacheName, true, new JsonHttpResponseValidator(null));
            setUpdateHandler(handler);
            // Minutes are converted to milliseconds, so the default 5 gives 300,000 ms.
            setUpdateInterval(reloadInterval * 60 * 1000);
            handler.setRetryDownloadsEnabled(false);
            // The success handler is attached after construction and is what turns each completed
            // download into updateMessages.
            handler.setOnLoadSuccessHandler(new YammerUpdateHandler());
        }
    }

    public static class YammerUpdateHandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<YammerScrollWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<YammerScrollWidgetModel> handler, boolean fromCacheOnly, boolean onErrorFall) throws UpdateException {
            // The flags are ignored, so loads served from cache also reparse the file.
            handler.getModel().updateMessages();
        }
    }

    private void updateMessages() {
        List<TextEntryData> entries = loadMessages();
        // A failed parse returns null and keeps the current entries. An equal list skips the
        // update, so listeners hear only of real changes.
        if (entries != null && !Objects.equals(textEntries, entries)) {
            textEntries = entries;
            // Content is prepared from the new entries before listeners are told of the change.
            prepareContent(entries);
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else if (isLogDebug()) {
            logDebug("yammer '" + url + "' not changed");
        }
    }

    private List<TextEntryData> loadMessages() {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        // The read lock covers the whole file read and is released in finally, even when parsing
        // throws.
        cacheManager.lockRead(cacheName);
        try {
            return parseMessages(cacheManager.getCachedFile(cacheName));
        } catch (Throwable ex) {
            logError("error parsing yammer", ex);
            dispatchFailure("error parsing yammer", ex);
            return null;
        } finally {
            cacheManager.unlockRead(cacheName);
        }
    }

    private List<TextEntryData> parseMessages(File file) throws IOException {
        // The file is read as UTF-8, and the reader is closed in finally even when parsing fails.
        Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Strings.UTF8));
        try {
            List<TextEntryData> entries = new ArrayList<>();
            for (SocialMedia message : YammerApi.parseMessages(reader, maxEntryCount > 0 ? maxEntryCount : 10)) {
                TextEntryData entry = new TextEntryData();
                entry.id = message.getId();
                // A message with an unreadable date gets the epoch as its date, because parseDate
                // returns 0.
                entry.date = new Date(message.getDate());
                entry.title = message.getUserName();
                entry.text = message.getText();
                entries.add(entry);
            }
            return entries;
        } finally {
            reader.close();
        }
    }
}
