/*
 * Builds one error line from the caller's text and the exception's simple class name and message.
 */
package com.evbetia.player.util

import com.evbetia.player.app.conf.AppContext
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Logs network exceptions in short without full stacktrace */
fun logResponseException(e: Exception, reporter: Any, msg: String = "") {
    val fullMsg = "$msg Exception: ${e.javaClass.simpleName} ${e.message}"
    // Timeouts and unknown hosts are logged without the throwable; every other exception is passed
    // along with it.
    if (e is SocketTimeoutException || e is UnknownHostException) {
        AppContext.logger().error(reporter, fullMsg)
    } else {
        AppContext.logger().error(reporter, fullMsg, e)
    }
}
