package com.evbetia.player.model.base;

/**
 * Impression report settings of a creative (creative property "impressionReportConf", JSON).
 */
public class ImpressionReportConf extends ModelData {
    public boolean enabled;
    public String impressionKey;
}
