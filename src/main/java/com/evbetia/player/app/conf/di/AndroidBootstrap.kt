/*
 * Overrides BootstrapCommon's platform Koin module for Android with an empty one that declares no
 * definitions.
 */
package com.evbetia.player.app.conf.di

import com.evbetia.player.app.conf.IAppContext
import org.koin.core.module.Module
import org.koin.dsl.module

class AndroidBootstrap(appContext: IAppContext) : BootstrapCommon(appContext) {
    /**
     * A custom getter builds a new empty Module on every read, not one cached instance.
     */
    override val platformModule: Module
        get() = module {

        }
}
