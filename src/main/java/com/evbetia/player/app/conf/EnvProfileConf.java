/*
 * Resolves an environment preference string into a profile, optional custom content and reports
 * URLs, and a key prefix. The private string constructor does all the work, and every factory
 * method and the public constructor route through it. The preference is first matched against the
 * profile ids. A value that matches no id is read as a "content;reports" pair. If it has no second
 * part, the constructor logs a warning and falls back to prod. The key prefix is the profile id
 * plus a dot, and it is empty for prod.
 */
package com.evbetia.player.app.conf;

import org.apache.commons.lang3.StringUtils;

public class EnvProfileConf {
    public final EnvProfile envProfile;
    public final String preferenceValue, customContentUrl, customReportsUrl;
    public final String envKeyPrefix;
    public final boolean hasEnvKeyPrefix;

    public enum EnvProfile {
        PROD("prod"),
        PROD_EU("eu"),
        PROD_JP("jp"),
        TEST("test"),
        DEV("dev"),
        DEV_JP("dev.jp"),
        /**
         * CUSTOM carries the same id as DEV, so fromId returns DEV for "dev" because it scans in
         * declaration order. CUSTOM is reached only through the fallback for an unmatched id, and
         * its key prefix still comes out as "dev.".
         */
        CUSTOM("dev");
        public final String profileId;

        EnvProfile(String id) {
            profileId = id;
        }
        /**
         * Returns the first profile whose id equals the argument. An unknown id or null gives
         * CUSTOM, because String.equals(null) is false for every entry.
         */
        public static EnvProfile fromId(String id) {
            for (EnvProfile profile : values()) if (profile.profileId.equals(id)) return profile;
            return CUSTOM;
        }

    }

    public EnvProfileConf(EnvProfile profile) {
        // A null profile is treated as PROD.
        this((profile != null ? profile : EnvProfile.PROD).profileId);
    }

    private EnvProfileConf(String preference) {
        if (StringUtils.isBlank(preference)) preference = EnvProfile.PROD.profileId;

        EnvProfile profile = EnvProfile.fromId(preference);
        String custContentUrl = null, custReportsUrl = null;
        if (profile == EnvProfile.CUSTOM) {
            String[] urlInfo = preference.split(CUSTOM_DELIMITER);
            if (urlInfo.length > 1) {
                custContentUrl = urlInfo[0];
                custReportsUrl = urlInfo[1];
            }
            else {
                AppContext.logger().warn(this, "unrecognized env preference " + preference + ", using prod");
                profile = EnvProfile.PROD;
                preference = profile.profileId;
            }
        }
        customContentUrl = custContentUrl;
        customReportsUrl = custReportsUrl;
        preferenceValue = preference;

        envProfile = profile;
        envKeyPrefix = getEnvKeyPrefix(profile);
        // Every id other than prod's is non-blank, so this flag is false only for PROD.
        hasEnvKeyPrefix = !envKeyPrefix.isEmpty();
    }


    private static final String CUSTOM_DELIMITER = ";";
    private static String getEnvKeyPrefix(EnvProfile profile) {
        // For example, DEV_JP gives "dev.jp.", TEST gives "test.", and PROD gives "".
        return (profile != EnvProfile.PROD && !StringUtils.isBlank(profile.profileId)) ? profile.profileId + "." : "";
    }

    public static EnvProfileConf createFromPreference(String preference) {
        return new EnvProfileConf(preference);
    }

    public static EnvProfileConf createProd() {
        return createFromPreference(EnvProfile.PROD.profileId);
    }

    public static EnvProfileConf createProdEu() {
        return createFromPreference(EnvProfile.PROD_EU.profileId);
    }

    public static EnvProfileConf createProdJp() {
        return createFromPreference(EnvProfile.PROD_JP.profileId);
    }

    public static EnvProfileConf createDevJp() {
        return createFromPreference(EnvProfile.DEV_JP.profileId);
    }

    public static EnvProfileConf createTest() {
        return createFromPreference(EnvProfile.TEST.profileId);
    }

    public static EnvProfileConf createDev() {
        return createFromPreference(EnvProfile.DEV.profileId);
    }

    public static EnvProfileConf createCustomDev(String content, String reports) {
        // An empty reports value leaves a trailing ";", which split discards, so the result falls
        // back to prod instead of custom.
        return createFromPreference(content + CUSTOM_DELIMITER + reports);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality looks at the profile, both custom URLs and the key prefix; preferenceValue is
        // not compared.
        if (obj == null || !(obj instanceof EnvProfileConf)) return false;
        EnvProfileConf that = (EnvProfileConf) obj;
        return that.envProfile == envProfile &&
                StringUtils.equals(that.customContentUrl, customContentUrl) &&
                StringUtils.equals(that.customReportsUrl, customReportsUrl) &&
                StringUtils.equals(that.envKeyPrefix, envKeyPrefix);
    }
}
