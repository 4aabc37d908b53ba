package com.evbetia.player.app.log

import com.evbetia.player.app.conf.AppContext

/**
 * Creates object loggers over the app logger.
 */
object Log {
    @JvmStatic
    fun logger(source: Any): ObjectLogger = ObjectLogger(AppContext.logger(), source)

    /**
     * @param prefix message prefix or null
     */
    fun create(source: Any, prefix: String?): ObjectLogger = ObjectLogger(AppContext.logger(), source, prefix)
}
