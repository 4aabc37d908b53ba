/*
 * Wraps one style variant of a font family as a downloadable binary media item. The constructor
 * derives a display label, a download URL and a cache file name from the FontHolder's key and
 * style flags. init attaches either a shared HTTP download handler, whose FontLoader listener
 * calls onLoadComplete once the file arrives, or a notify handler for an already cached file, in
 * which case onLoadComplete runs at once. onLoadComplete hands the file to the holder, which
 * builds the typeface.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WebMedia;
import java.util.Base64;
import com.evbetia.player.util.FileUtil;

import java.io.File;

public class FontElement extends WebMedia<FontElement> {

    final FontHolder holder;

    final FontManager.FontEntry fontEntry;

    public FontElement(FontManager.FontEntry fontEntry, FontHolder holder) {
        super();
        this.displayLabel = getFontLabel(holder);
        this.url = getFontUrl(holder, appContext);
        this.cacheName = getCacheName(holder);
        this.holder = holder;

        this.fontEntry = fontEntry;
    }

    /**
     * Uses the raw, undecoded key. In a stock key each ".." becomes "__" before the "fonts/"
     * prefix is cut, so "fonts/Open..Sans.ttf" gives "sysfonts/Open__Sans.ttf". Any other key is
     * made file-safe and prefixed with "cfont/".
     */
    public String getCacheName(FontHolder holder) {
        String key = holder.getKey();
        String cacheKey;
        if (key.startsWith(FontElement.STOCK_FONT_KEY_PREFIX)) {
            cacheKey = FontElement.STOCK_CACHE_PREFIX + key.replace("..", "__").substring(STOCK_FONT_KEY_PREFIX.length());
        } else {
            cacheKey = FontElement.CUSTOM_CACHE_PREFIX + getSafeName(holder.getKey());
        }
        return cacheKey;
    }


    public String getSafeName(String name) {
        return FileUtil.generateFileSafeName(name);
    }

    /**
     * A key starting with ENCODED_FONT_URL_PREFIX carries a Base64 payload after the prefix, which
     * is decoded with the default charset. Every other key is returned unchanged.
     */
    private static String decodeFontUrl(String key) {
        if (key.startsWith(ENCODED_FONT_URL_PREFIX)) {
            return new String(Base64.getDecoder().decode(key.substring(ENCODED_FONT_URL_PREFIX.length())));
        }
        return key;
    }

    private static final String[] fontDomainPrefix = new String[]{"fonts.gstatic.com", "cdn-static.", "cdn-static-"};

    private static boolean isFontUrl(String key) {
        for (String prefix : fontDomainPrefix) {
            if (key.startsWith("http://" + prefix) || key.startsWith("https://" + prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key is decoded first and then routed. A stock key is appended to the static media base
     * URL with its "fonts/" prefix kept, and a recognised font-host URL is used as is. Anything
     * else is resolved through getCreativeUrl.
     */
    public static String getFontUrl(FontHolder holder, IAppContext appContext) {
        String key = decodeFontUrl(holder.getKey());

        String url;

        if (key.startsWith(STOCK_FONT_KEY_PREFIX)) {
            url = appContext.staticMediaUrl() + key;
        } else if (isFontUrl(key)) {
            url = key;
        } else {
            url = appContext.getCreativeUrl(key);
        }
        return url;
    }

    /**
     * Appends the style flags in parentheses, italic first. A bold italic "Roboto" gives
     * "Roboto(i,b)", bold only gives "Roboto(b)", and with neither flag the label is just
     * "Roboto".
     */
    public static String getFontLabel(FontHolder holder) {
        StringBuilder sb = new StringBuilder(holder.getFamilyName());
        if (holder.isBold() || holder.isItalic()) {
            sb.append("(");
            if (holder.isItalic()) {
                sb.append("i");
            }
            if (holder.isBold()) {
                if (!holder.isItalic()) {
                    sb.append("b");
                } else {
                    sb.append(",b");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    private boolean updateInvoked = false;

    @Override
    public synchronized void init(int order) {
        if (!isInitialized() && getUpdateHandler() == null) {

            IUpdateHandler updateHandler = null;

            if (getMedia() == null) {
                updateHandler = HttpBinaryUpdateHandler.createSharedHandler(this, getUrl(), getCacheName());
                updateHandler.addModelListener(new FontLoader());
                setUpdateHandler(updateHandler);
            } else {
                setUpdateHandler(new NotifyUpdateHandler<FontElement>(this, getCacheName()));
                if (isLogTrace()) {
                    logTrace(displayLabel + " font file exists, using local for " + getUrl());
                }
                this.onLoadComplete();
            }

        }
    }

    public class FontLoader implements IAsyncModelListener<FontElement> {
        @Override
        public void onUpdate(ModelUpdateInfo<? extends FontElement> info) {
        }

        @Override
        public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> info) {
            // LOAD_COMPLETE loads the typeface and LOAD_ERROR is only logged. This listener always
            // returns false.
            if (info.getUpdateType() == ModelUpdateInfo.LOAD_COMPLETE) {
                if (isLogTrace()) {
                    logTrace(displayLabel + " done loading " + getUrl());
                }
                onLoadComplete();
            } else if (info.getUpdateType() == ModelUpdateInfo.LOAD_ERROR) {
                logDebug(displayLabel + " error loading font " + info.getData());
            }
            return false;
        }
    }

    @Override
    public void runUpdate() {
        // The first call starts the normal update; every later call only retries failed downloads.
        if (!updateInvoked) {
            updateInvoked = true;
            super.runUpdate();
        } else {
            retryFailedDownloads();
        }
    }

    public FontHolder getFont() {
        return holder;
    }

    public void onLoadComplete() {
        File media = getMedia();
        if (media != null) {
            holder.loadFromFile(media);
        }
    }


    @Override
    public boolean isLoadingElementsFinished() {
        return isLoadComplete() || hasError();
    }

    static final String STOCK_FONT_KEY_PREFIX = "fonts/";
    public static final String STOCK_CACHE_PREFIX = "sysfonts/";
    public static final String CUSTOM_CACHE_PREFIX = "cfont/";
    static final String ENCODED_FONT_URL_PREFIX = "fntbu_";

    @Override
    public String getId() {
        return holder.getFamilyName();
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.binary;
    }
}
