/*
 * Per-play flags deciding whether an impression entry and a play-count entry are recorded. Play
 * counting starts disabled in both constructors until enablePlayCount(true) is called.
 */
package com.evbetia.player.app.report;

public class ImpressionData {
  public enum MediaTypes {
    image, video, content
  }

  final String impressionKey;
  final boolean isImpressionEnabled;
  boolean isPlayCountEnabled;

  /**
   * A null key is stored as "", and impressions are enabled.
   */
  public ImpressionData(final String impressionKey) {
    this.impressionKey = impressionKey == null ? "" : impressionKey;
    this.isImpressionEnabled = true;
  }

  /**
   * Leaves impressions disabled with an empty key.
   */
  public ImpressionData() {
    this.impressionKey = "";
    this.isImpressionEnabled = false;
  }

  public boolean isImpressionEnabled() {
    return isImpressionEnabled;
  }

  public boolean isPlayCountEnabled() {
    return isPlayCountEnabled;
  }

  /**
   * True when either kind of recording is on.
   */
  public boolean isReportingEnabled() {
    return isImpressionEnabled || isPlayCountEnabled;
  }

  public void enablePlayCount(boolean playCountEnabled) {
    this.isPlayCountEnabled = playCountEnabled;
  }
}
