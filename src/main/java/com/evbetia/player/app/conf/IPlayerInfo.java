package com.evbetia.player.app.conf;

/**
 * Describes the player device and build: identity, names, OS, CPU, GL and WebView details. Three
 * defaults apply: device brand returns null, the device model falls back to getDeviceName, and
 * isRooted returns false unless an implementation overrides it.
 */
public interface IPlayerInfo {
    String getAddressInfo();

    String getLicenseKey(String playerId);

    String getPlayerName();
    String getDefaultPlayerName();

    String getPlayerType();

    String getPlayerBrand();

    String getPlayerVersion();

    String getOsName();
    String getOsVersion();
    int getCpuCount();

    String getDeviceName();

    GLInfo getGlInfo();
    interface GLInfo {
        String getGlVendor();
        String getGlVersion();
        String getGlRenderer();
        String getGlExtensions();
    }
    String getWebViewInfo();
    String getSystemInfo();

    String getPlayerId();

    void setPlayerName(String newPlayerName);

    default String getDeviceBrand() { return null; }
    default String getDeviceModel() { return getDeviceName(); }
    default boolean isRooted() { return false; }
}
