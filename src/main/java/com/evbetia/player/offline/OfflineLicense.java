/*
 * Holds an offline license as exposed JSON fields (expiry, id, content string), plus a nested
 * holder for license, screen, player, user and partner keys.
 */
package com.evbetia.player.offline;

import com.google.gson.annotations.Expose;

public class OfflineLicense {

    @Expose
    Long expires;

    @Expose
    String id;

    @Expose
    String licenseContent;

    public static class LicenseContent {

        public String licenseKey;
        public String[] screenKeys;
        public String[] playerKeys;
        public String[] userKeys;
        public String[] partnerKeys;
    }
}
