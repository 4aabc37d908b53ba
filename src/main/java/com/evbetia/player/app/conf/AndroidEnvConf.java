/*
 * Answers typed lookups from three property stores. storeOf picks the first of preferences,
 * configuration and defaults that contains the key, and the typed getter then reads only that
 * store, so a lookup never falls through once a store holds the key. The getConf methods skip
 * preferences and read the shipped configuration only. The current and last server profiles are
 * kept as preference strings and rebuilt through EnvProfileConf.createFromPreference.
 */
package com.evbetia.player.app.conf;

import android.content.Context;

import com.evbetia.player.BuildConfig;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStore;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Environment configuration of the app: the user's preferences first, then the configuration
 * shipped in the "conf.properties" asset, then the defaults.
 */
public class AndroidEnvConf implements IEnvConf {
    public static final String PREF_SERVER_CONFIGURATION = "serverConfiguration";
    public static final String PREF_LAST_SERVER_CONFIGURATION = "lastServerConfiguration";
    public static final String CONF_ASSET = "conf.properties";

    final IAppContext appContext;
    final AndroidPropertyStore preferences;
    /**
     * Starts empty and is filled only by loadDefault.
     */
    final PropertyStore configuration = new PropertyStore(new HashMap<>());
    final PropertyStore defaults = new PropertyStore(new HashMap<>());

    public AndroidEnvConf(IAppContext appContext, AndroidPropertyStore preferences) {
        this.appContext = appContext;
        this.preferences = preferences;
    }

    /**
     * Loads the shipped configuration; a missing asset leaves it empty.
     */
    public void loadDefault(Context ctx) {
        // Every key and value of the asset is copied as a string, so a line timeout=30 is stored
        // as "30" for the typed getters to read. Any exception, including a missing or malformed
        // asset, is only logged at debug level and never propagates.
        try (InputStream is = ctx.getAssets().open(CONF_ASSET)) {
            Properties props = new Properties();
            props.load(is);
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                configuration.putString(e.getKey().toString(), e.getValue().toString());
            }
        } catch (Exception e) {
            AppContext.logger().debug(this, "no " + CONF_ASSET + " asset: " + e);
        }
    }

    @Override
    public IPropertyStore getConfiguration() {
        return configuration;
    }

    @Override
    public AndroidPropertyStore getPreferences() {
        return preferences;
    }

    @Override
    public IPropertyStore getDefaults() {
        return defaults;
    }

    /**
     * A user preference overrides the shipped configuration, which overrides the defaults. For
     * example, a key present in both preferences and configuration is read from preferences only.
     * defaults is returned even when it lacks the key, so the caller's default value then applies.
     */
    private IPropertyStore storeOf(String key) {
        if (preferences.contains(key))
            return preferences;
        if (configuration.contains(key))
            return configuration;
        return defaults;
    }

    @Override
    public Boolean getBool(String key, Boolean defaultValue) {
        return storeOf(key).getBoolean(key, defaultValue);
    }

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public boolean isBrandless() {
        // Brandless exactly when the build's brand flavor is "signage".
        return "signage".equals(BuildConfig.FLAVOR_brand);
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        return storeOf(key).getLong(key, defaultValue);
    }

    @Override
    public Float getFloat(String key, Float defaultValue) {
        return storeOf(key).getFloat(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return storeOf(key).getString(key, defaultValue);
    }

    @Override
    public Boolean getConfBool(String key, Boolean defaultValue) {
        // Reads the shipped configuration only and ignores any preference that overrides the key.
        return configuration.getBoolean(key, defaultValue);
    }

    @Override
    public Float getConfFloat(String key, Float defaultValue) {
        return configuration.getFloat(key, defaultValue);
    }

    @Override
    public Long getConfLong(String key, Long defaultValue) {
        return configuration.getLong(key, defaultValue);
    }

    @Override
    public String getConfString(String key, String def) {
        return configuration.getString(key, def);
    }

    @Override
    public Object getConfObject(String key, Object defaultValue) {
        // Returns the stored object whenever the key exists, and defaultValue only when the key is
        // absent.
        return configuration.contains(key) ? configuration.get(key) : defaultValue;
    }

    @Override
    public EnvProfileConf getProfileConf() {
        // When no profile is saved, null is passed on to createFromPreference.
        return EnvProfileConf.createFromPreference(preferences.getString(PREF_SERVER_CONFIGURATION, null));
    }

    @Override
    public EnvProfileConf getLastProfileConf() {
        String last = preferences.getString(PREF_LAST_SERVER_CONFIGURATION, null);
        // Returns null when no last profile was saved, without calling createFromPreference.
        return last != null ? EnvProfileConf.createFromPreference(last) : null;
    }

    @Override
    public void setProfileConf(EnvProfileConf profile) {
        // Saves the profile's preference value, from which getProfileConf rebuilds the profile.
        preferences.putString(PREF_SERVER_CONFIGURATION, profile.preferenceValue);
    }

    @Override
    public void setLastProfileConf(EnvProfileConf profile) {
        preferences.putString(PREF_LAST_SERVER_CONFIGURATION, profile.preferenceValue);
    }
}
