/*
 * Reporting contract for player plays and events, with the report shapes callers fill in.
 * WidgetPlayReport extends ItemPlayReport with widget size, flags and click count, so widget plays
 * carry every item field as well.
 */
package com.evbetia.player.app.report;

public interface IReportManager {

    void reportWidgetPlay(
        WidgetPlayReport report,
        ImpressionData impressionData);

    void reportItemPlay(
            ItemPlayReport report,
            ImpressionData impressionData);

    void reportEvent(
        String category,
        String action,
        long value);

    /**
     * Immutable data for one played item. duration and count are passed through unchanged into the
     * saved entries.
     */
    class ItemPlayReport {
        public final String companyKey;
        public final String screenKey;
        public final String playlistKey;
        public final String mainPlaylistKey;
        public final String creativeKey;
        public final String mediaKey;
        public final String mediaType;
        public final long   duration;
        public final int    count;

        /**
         * Note the parameter order: mainPlaylistKey comes before playlistKey, which differs from
         * the field declaration order, so callers must match the constructor.
         */
        public ItemPlayReport(final String companyKey, final String screenKey,
                              final String mainPlaylistKey, final String playlistKey,
                              final String creativeKey, final String mediaKey, final String mediaType,
                              final long duration, final int count) {
            this.companyKey = companyKey;
            this.screenKey = screenKey;
            this.mainPlaylistKey = mainPlaylistKey;
            this.playlistKey = playlistKey;
            this.creativeKey = creativeKey;
            this.mediaKey = mediaKey;
            this.mediaType = mediaType;
            this.duration = duration;
            this.count = count;
        }
    }

    /**
     * Adds the widget's name, its width w and height h, its flags and its click count. The
     * remaining fields go to the item constructor.
     */
    class WidgetPlayReport extends ItemPlayReport {
        public final String widgetName;
        public final int w;
        public final int h;
        public final String flags;
        public final int clickCount;

        /**
         * The widget fields sit between mediaType and duration, unlike ItemPlayReport, where
         * duration follows mediaType directly.
         */
        public WidgetPlayReport(final String companyKey, final String screenKey,
                                final String mainPlaylistKey, final String playlistKey,
                                final String creativeKey, final String mediaKey, final String mediaType,
                                final String widgetName, final int w, final int h, final String flags,
                                final long duration, final int count, final int clickCount)
        {
            super(companyKey, screenKey, mainPlaylistKey, playlistKey, creativeKey, mediaKey, mediaType, duration, count);
            this.widgetName = widgetName;
            this.w = w;
            this.h = h;
            this.flags = flags;
            this.clickCount = clickCount;
        }
    }

}
