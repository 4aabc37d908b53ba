/*
 * Finds and parses the local configuration file into a LocalConfig. It returns null whenever the
 * file is absent or cannot be read, so callers can fall back to other configuration.
 */
package com.evbetia.player.app.widgets;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.data.models.LocalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the local configuration file, a JSON {"screenKey", "parametersKey", "parametersName"}, from
 * the folder chosen in the settings (relative to the external storage root), or from "/evbetia/"
 * when none is chosen.
 */
public class LocalConfigurationManager {

    public static final String DEFAULT_CONFIG_FOLDER = "/evbetia/";
    public static final String CONFIG_FILE_NAME = "config.json";

    public static LocalConfig checkAndGetLocalConfigWithCustomPath() {
        String folder = AppContext.getInstance().getSharedStore().getLocalConfigPath();
        // An unset or empty folder setting falls back to the default folder.
        if (TextUtils.isEmpty(folder)) {
            folder = DEFAULT_CONFIG_FOLDER;
        }
        // The folder is joined to the storage root as plain text, so it must start with a
        // separator. For example, "/evbetia/" gives <root>/evbetia/config.json, while "evbetia"
        // would be glued onto the root's last name.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folder, CONFIG_FILE_NAME);
        // A missing path, or a directory with that name, gives null without logging.
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // For an empty file Gson gives null, and that null is returned as is.
            LocalConfig config = new Gson().fromJson(reader, LocalConfig.class);
            AppContext.logger().info(LocalConfigurationManager.class, "local config read from " + file);
            return config;
        } catch (Exception e) {
            AppContext.logger().error(LocalConfigurationManager.class, "cannot read local config " + file, e);
            return null;
        }
    }
}
