/*
 * Keeps one FontEntry per family name, each holding up to four style variants as FontElements, and
 * serves them by family and style. addFonts creates any missing variants from font references and
 * adds them to a media collection, and getFont later picks the closest variant. Entries are held
 * through weak references, so an entry lives only while something such as its elements' fontEntry
 * field still refers to it; clean drops the cleared references. The downloadsComplete flag,
 * guarded by the map's lock, lets retryFailedDownloads skip work once every entry has loaded.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.WebMediaCollection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FontManager {

    public static final String[] fontExtensions = new String[]{"ttf", "otf", "woff", "woff2"};

    public static class FontEntry {
        public FontElement regular;
        public FontElement bold;
        public FontElement italic;
        public FontElement boldItalic;
        
        public void resetFailedDownloads() {
            ModelElement reg = regular;
            if (reg != null) {
                reg.resetFailedDownloads();
            }
            reg = bold;
            if (reg != null) {
                reg.resetFailedDownloads();
            }
            reg = italic;
            if (reg != null) {
                reg.resetFailedDownloads();
            }
            reg = boldItalic;
            if (reg != null) {
                reg.resetFailedDownloads();
            }
        }

        /**
         * Every variant is retried. Each call sits on the left of ||, so a true result from an
         * earlier variant never short-circuits the later retries.
         */
        public boolean retryFailedDownloads() {
            boolean isDownloading = retryFailedDownload(regular);
            isDownloading = retryFailedDownload(bold) || isDownloading;
            isDownloading = retryFailedDownload(italic) || isDownloading;
            isDownloading = retryFailedDownload(boldItalic) || isDownloading;
            return isDownloading;
        }
        
        public boolean retryFailedDownload(FontElement element) {
            return element != null ? element.retryFailedDownloads() : false;
        }
        
        /**
         * Empty slots count as loaded, so an entry with no variants is complete.
         */
        public boolean isLoadComplete(){
            return (regular==null || regular.isLoadComplete()) && (bold==null || bold.isLoadComplete()) && (italic==null || italic.isLoadComplete()) && (boldItalic==null || boldItalic.isLoadComplete());
        }
    }

    /**
     * Cleared when a new entry appears or on reset. It is set again only when a retry pass finds
     * every live entry loaded and nothing downloading.
     */
    boolean downloadsComplete = false;

    Map<String, WeakReference<FontEntry>> fontEntries = new HashMap<>();

    /**
     * Throws on a null list. Each reference's entry is locked while its slots are filled, so
     * concurrent calls for one family create each variant only once. An existing variant is reused
     * and still added to the collection, and an empty key leaves its slot untouched.
     */
    public WebMediaCollection addFonts(List<FontReference> refs, IAppContext appContext, WebMediaCollection fontElements) {

        if (refs == null) {
            throw new RuntimeException("internal error: null font references");
        }

        for (FontReference ref : refs) {
            FontEntry entry = getOrCreateFontEntry(ref.familyName);

            synchronized (entry) {
                if (!StringUtils.isEmpty(ref.regularKey)) {
                    if (entry.regular == null) {
                        entry.regular = createFontElement(appContext, entry, ref.regularKey, ref.familyName, false, false);
                    }
                    fontElements.addMediaItem(entry.regular);
                }
                if (!StringUtils.isEmpty(ref.italicKey)) {
                    if (entry.italic == null) {
                        entry.italic = createFontElement(appContext, entry, ref.italicKey, ref.familyName, true, false);
                    }
                    fontElements.addMediaItem(entry.italic);
                }

                if (!StringUtils.isEmpty(ref.boldKey)) {
                    if (entry.bold == null) {
                        entry.bold = createFontElement(appContext, entry, ref.boldKey, ref.familyName, false, true);
                    }
                    fontElements.addMediaItem(entry.bold);
                }

                if (!StringUtils.isEmpty(ref.boldItalicKey)) {
                    if (entry.boldItalic == null) {
                        entry.boldItalic = createFontElement(appContext, entry, ref.boldItalicKey, ref.familyName, true, true);
                    }
                    fontElements.addMediaItem(entry.boldItalic);
                }
            }
        }
        
        return fontElements;
    }

    public FontEntry getFontEntry(String fontName) {
        synchronized (fontEntries) {
            WeakReference<FontEntry> fontEntryElement = fontEntries.get(fontName);

            return fontEntryElement != null ? fontEntryElement.get() : null;
        }
    }

    /**
     * Returns null when the family is unknown or its entry was collected. Otherwise it falls back
     * along a fixed order per style. For bold only the order is bold, regular, bold-italic,
     * italic, so a family with just regular and italic serves regular.
     */
    public FontElement getFont(String fontName, boolean bold, boolean italic) {
        FontElement element = null;

        FontEntry fontEntry = getFontEntry(fontName);

        if (fontEntry != null) {
            if (!italic && !bold) {
                element = getFirstNonNull(fontEntry.regular, fontEntry.bold, fontEntry.italic, fontEntry.boldItalic);
            } else if (italic) {
                if (!bold) {
                    element = getFirstNonNull(fontEntry.italic, fontEntry.regular, fontEntry.boldItalic, fontEntry.bold);
                } else {
                    element = getFirstNonNull(fontEntry.boldItalic, fontEntry.italic, fontEntry.bold, fontEntry.regular);
                }
            } else {
                element = getFirstNonNull(fontEntry.bold, fontEntry.regular, fontEntry.boldItalic, fontEntry.italic);
            }
        }

        return element;
    }

    /**
     * Also clears downloadsComplete, so the next retryFailedDownloads walks all entries again.
     */
    public void resetFailedDownloads() {
        synchronized (fontEntries) {
            downloadsComplete = false;
            for (WeakReference<FontEntry> ref : fontEntries.values()) {
                FontEntry entry = ref.get();
                if (entry != null) {
                    entry.resetFailedDownloads();
                }
            }
        }
    }

    /**
     * Once downloadsComplete is true, this returns false without touching any entry. Otherwise the
     * flag ends true only if every live entry has all its variants loaded and no retry started.
     * For example, with two entries and one still retrying, the method returns true and the flag
     * stays false for the next call.
     */
    public boolean retryFailedDownloads() {
        synchronized (fontEntries) {
            if (!downloadsComplete) {
                boolean isDownloading = false;
                downloadsComplete = true;
                for (WeakReference<FontEntry> ref : fontEntries.values()) {
                    FontEntry entry = ref.get();
                    if (entry != null) {
                        isDownloading = entry.retryFailedDownloads() || isDownloading;
                        downloadsComplete = entry.isLoadComplete() && downloadsComplete;
                    }
                }
                downloadsComplete = !isDownloading && downloadsComplete;
                return isDownloading;
            }

            return false;
        }
    }

    /**
     * Keys are gathered first and removed after the loop, because removing from a HashMap while
     * iterating its entry set would make the iterator fail.
     */
    public void clean() {
        synchronized (fontEntries) {
            Set<String> gcKeys = new HashSet<>();
            for (Map.Entry<String, WeakReference<FontEntry>> e : fontEntries.entrySet()) {
                if (e.getValue() == null || e.getValue().get() == null) {
                    gcKeys.add(e.getKey());
                }
            }
            for (String gcKey : gcKeys) {
                fontEntries.remove(gcKey);
            }

        }
    }

    /**
     * A missing or collected entry is replaced by a new one. downloadsComplete is cleared so that
     * the next retry pass picks up the new entry's downloads.
     */
    public FontEntry getOrCreateFontEntry(String fontName) {
        synchronized (fontEntries) {
            WeakReference<FontEntry> fontEntryElement = fontEntries.get(fontName);

            FontEntry fontEntry = fontEntryElement != null ? fontEntryElement.get() : null;
            if (fontEntry == null) {
                downloadsComplete = false;

                fontEntry = new FontEntry();
                fontEntries.put(fontName, new WeakReference<>(fontEntry));
            }
            return fontEntry;
        }
    }

    public FontElement createFontElement(IAppContext appContext, FontEntry fontEntry, String fontKey, String fontName, boolean italic, boolean bold) {
        FontHolder fontHolder = createHolder(fontKey, fontName, italic, bold);
        return new FontElement(fontEntry, fontHolder);
    }

    public FontHolder createHolder(String fontKey, String fontName, boolean italic, boolean bold) {
        return new FontHolder(fontKey, fontName, italic, bold);
    }


    /**
     * Returns the first non-null argument, or null when all four are null.
     */
    private FontElement getFirstNonNull(FontElement font1, FontElement font2, FontElement font3, FontElement font4) {
        if(font1 != null) {
            return font1;
        }
        if(font2 != null) {
            return font2;
        }
        if(font3 != null) {
            return font3;
        }
        return font4;
    }

}
