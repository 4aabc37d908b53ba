/*
 * Writes preference overrides into the shared store from two sources: a semicolon-separated
 * key=value string and the local configuration. The string is parsed as Java properties, and only
 * the autostart and screen key entries take effect; other keys are logged and ignored. Local
 * config sets the screen key outright, but fills the content parameters key and name only while
 * they are still empty.
 */
package com.evbetia.player.app.launch

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.data.models.LocalConfig
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.app.widgets.LocalConfigurationManager
import java.io.IOException
import java.io.StringReader
import java.util.Properties

open class LaunchOverridePreferences(val appContext: IAppContext) {

    internal open fun getLocalConfig() : LocalConfig? {
        return LocalConfigurationManager.checkAndGetLocalConfigWithCustomPath()
    }

    @Throws(IOException::class)
    fun parseProperties(properties: String) : Map<Any, Any> {
        return Properties().let { javaProperties ->
            val data = properties.replace(';', '\n')
            javaProperties.load(StringReader(data))
            javaProperties
        }
    }

    fun overridePreferences(properties: String) {
        val logger = ObjectLogger(appContext.logger, this)
        try {
            val overrides = parseProperties(properties)
            for ((key, value) in overrides) {
                val stringValue = value?.toString()
                val stringKey = key?.toString()
                if (stringValue.isNullOrEmpty() || stringKey.isNullOrEmpty()) {
                    logger.warn("invalid entry $stringKey=$stringValue, skipping")
                    continue
                }
                when (stringKey) {
                    "startAtBoot" -> {
                        // toBoolean is true only for "true", ignoring case, so values such as "1"
                        // or "yes" turn autostart off.
                        val autostart = stringValue.toBoolean()
                        logger.info("overriding preference autostart = $autostart")
                        appContext.sharedStore.setAutoStart(autostart)
                    }
                    "screeenkey",
                    "screenKey" -> {
                        logger.info("overriding preference screen key = $stringValue")
                        appContext.sharedStore.screenKey = stringValue
                    }
                    else -> {
                        logger.warn("overriding preference '$stringKey' is not supported")
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("error parsing override parameters", e)
        }
    }

    fun overrideFromLocalConfig() {
        getLocalConfig()?.let { config ->
            with(appContext.sharedStore) {
                if( !config.screenKey.isNullOrEmpty() ) {
                    screenKey = config.screenKey
                }
                if ( !config.parametersKey.isNullOrEmpty() &&
                    contentParamsKey.isNullOrEmpty() ) {
                    contentParamsKey = config.parametersKey
                }
                if( !config.parametersName.isNullOrEmpty() &&
                    contentParamsName.isNullOrEmpty() ) {
                    contentParamsName = config.parametersName
                }
            }
        }
    }
}
