/*
 * Builds TV control objects from stored settings. Only the stored vendor Samsung yields a
 * SamsungTvService at the stored IP; a missing or different vendor gives null, which makes
 * createTvSupervisor return null as well, so callers must check for null.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.SharedStore;

public class TvSettings {
    public static TvService getTvService(SharedStore sharedStore) {
        String vendor = sharedStore.getControlTvVendor();

        if (vendor == null) {
            return null;
        }

        if (vendor.equals(SamsungTvService.VENDOR)) {
            String ip = sharedStore.getControlTvIp();
            return new SamsungTvService(ip);
        }

        return null;
    }

    public static TvSettingsSupervisor createTvSupervisor(IAppContext appContext) {
        SharedStore sharedStore = appContext.getSharedStore();
        TvService tvService = getTvService(sharedStore);
        if (tvService != null) {
            return new TvSettingsSupervisor(tvService, sharedStore.getControlTvVolumeLevel(), sharedStore.isControlTvEnsureHdmi1());
        }
        return null;
    }
}
