/*
 * Reads environment settings from three property stores: configuration, preferences and defaults.
 * It offers typed getters with caller-supplied defaults, plus a separate Conf family of getters.
 * It also holds both the current and the last EnvProfileConf.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;

public interface IEnvConf {
    IPropertyStore getConfiguration();

    IPropertyStore getPreferences();
    IPropertyStore getDefaults();
    Boolean getBool(String key, Boolean defaultValue);

    boolean isDebug();

    boolean isBrandless();

    Long getLong(String key, Long defaultValue);

    Float getFloat(String key, Float defaultValue);

    String getString(String key, String defaultValue);

    Boolean getConfBool(String key, Boolean defaultValue);

    Float getConfFloat(String key, Float defaultValue);

    Long getConfLong(String key, Long defaultValue);

    String getConfString(String key, String def);

    Object getConfObject(String key, Object defaultValue);

    EnvProfileConf getProfileConf();

    EnvProfileConf getLastProfileConf();

    void setProfileConf(EnvProfileConf profile);

    void setLastProfileConf(EnvProfileConf profile);
}
