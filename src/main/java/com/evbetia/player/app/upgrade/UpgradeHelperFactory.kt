/*
 * Picks an upgrade helper by device type: Philips devices first, then two Minix models, with
 * RootUpgradeHelper for every other device.
 */
package com.evbetia.player.app.upgrade

import com.evbetia.player.util.isPhilips

class UpgradeHelperFactory {
    fun getUpgradeHelper(): IUpgradeHelper {
        return when {
            isPhilips() -> {
                PhilipsUpgradeHelper()
            }
            MinixIntentUpgradeHelper.isMinix35I() || MinixIntentUpgradeHelper.isMinix36Mini() -> {
                MinixIntentUpgradeHelper()
            }
            else -> RootUpgradeHelper()
        }
    }
}
