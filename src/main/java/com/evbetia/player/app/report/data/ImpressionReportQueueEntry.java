/*
 * Impression entry extended with a company key; every other field, plus row writing and parsing,
 * comes from ImpressionReportEntry unchanged.
 */
package com.evbetia.player.app.report.data;

public class ImpressionReportQueueEntry extends ImpressionReportEntry {

    /**
     * Set once by the constructor; the inherited row writer does not output it, so it does not
     * appear in written rows.
     */
    public final String companyKey;

    public ImpressionReportQueueEntry(String playerId, String companyKey, String screenKey, String playlistKey,
                                      String creativeKey, String mediaKey, String mediaType, String impressionKey,
                                      String widgetName, int timezoneOffsetSec, long playEndUtc, long playDurationMs,
                                      long count, long clickCount, String metadata) {
        super(playerId, screenKey, playlistKey, creativeKey, mediaKey, mediaType, impressionKey, widgetName,
                timezoneOffsetSec, playEndUtc, playDurationMs, count, clickCount, metadata);
        this.companyKey = companyKey;
    }

}
