/*
 * Sends settings to a TV as one runnable task through the given TvService: it turns the TV on
 * first, then switches it to HDMI 1 if asked, then sets the volume if a level is present.
 */
package com.evbetia.app.player.tv;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.evbetia.player.model.base.Loggable;

public class TvSettingsSupervisorRunnable extends Loggable implements Runnable {
    final TvService tvService;
    final Optional<Integer> volumeLevel;
    final boolean ensureHdmi1;

    public TvSettingsSupervisorRunnable(TvService tvService, Optional<Integer> volumeLevel, boolean ensureHtmi1) {
        this.tvService = Preconditions.checkNotNull(tvService);
        this.volumeLevel = Preconditions.checkNotNull(volumeLevel);
        this.ensureHdmi1 = ensureHtmi1;
    }

    @Override
    public void run() {
        // An Exception from any send is logged rather than thrown, and the commands after it are
        // skipped for this run.
        try {
            tvService.sendTurnOn();

            if (ensureHdmi1) {
                tvService.sendSetHdmi1();
            }

            if (volumeLevel.isPresent()) {
                tvService.sendSetVolume(volumeLevel.get());
            }
        } catch (Exception e) {
            logError("failed to set settings for TV", e);
        }
    }
}
