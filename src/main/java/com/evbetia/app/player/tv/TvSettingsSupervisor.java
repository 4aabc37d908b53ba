/*
 * Applies stored TV settings in one run: power on, then HDMI 1 if requested, then volume when the
 * level is 0 or more, so a negative level skips the volume step. An exception stops the remaining
 * steps and is only logged.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.model.base.Loggable;

import org.apache.commons.lang3.Validate;

public class TvSettingsSupervisor extends Loggable implements Runnable {

    public final TvService tvService;
    public final int volumeLevel;
    public final boolean ensureHdmi1;

    public TvSettingsSupervisor(TvService tvService, int volumeLevel, boolean ensureHdmi1) {
        this.tvService = Validate.notNull(tvService);
        this.volumeLevel = volumeLevel;
        this.ensureHdmi1 = ensureHdmi1;
    }

    @Override
    public void run() {
        try {
            tvService.sendTurnOn();

            if (ensureHdmi1) {
                tvService.sendSetHdmi1();
            }

            if (volumeLevel >= 0) {
                tvService.sendSetVolume(volumeLevel);
            }
        } catch (Exception e) {
            logError("failed to set settings for TV", e);
        }
    }
}
