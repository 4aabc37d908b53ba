/*
 * Opens what the viewer's touch handling asks for, either a web address or an installed
 * application. Before use, the address or the extra arguments pass through the screen player
 * model's transformText. An address that starts with http or https opens through an ACTION_VIEW
 * intent. Anything else is treated as a package name: it gets that package's launch intent, with
 * intent extras parsed from the semicolon-separated arguments. Failures are logged and not
 * rethrown.
 */
package com.evbetia.player.app.activity.viewer

import android.content.Intent
import android.net.Uri
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ObjectLogger
import org.apache.commons.lang3.StringUtils

class ViewerExternalAppLauncher(
    private val viewerActivity: ViewerActivity
) : ViewerTouchHandler.AppLauncher {

    private val logger = ObjectLogger(AppContext.logger(), this)

    override fun launchAppOrUrl(appPackage: String, appExtra: String?) {
        val screenPlayerModel = viewerActivity.screenPlayerModel

        // Only the http and https prefixes count as URLs; the URL branch returns whether or not
        // opening succeeds, so a URL is never tried as a package name.
        if (appPackage.startsWith("http://") || appPackage.startsWith("https://")) {
            val url = screenPlayerModel.transformText(appPackage)
            when (openUrl(url)) {
                true -> return
                else -> {
                    logger.error("failed to open URL: $url")
                    return
                }
            }
        }

        val app = appPackage
        val args = screenPlayerModel.transformText(appExtra)
        when (openApp(app, args)) {
            true -> Unit
            else -> logger.error("failed to start application with package name: $app")
        }
    }

    private fun openUrl(url: String): Boolean {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            viewerActivity.startActivity(i)
            return true
        } catch (x: Exception) {
            logger.warning("exception while opening url:", x)
            return false
        }
    }

    /**
     * Turns the launch intent into an ACTION_SEND text intent. For example,
     * "printerapp;body=Hi;alias=P1" skips "printerapp", which has no '=', and yields the text
     * "<PRINTER alias='P1'>Hi".
     */
    private fun handleQuickPrinterAppParams(i: Intent, args: String?): Intent {

        if (args == null) {
            return i
        }

        val separator = Regex(";")
        // Trailing empty pieces are dropped, so "body=Hi;" gives a single pair.
        val nameValues = separator.split(args).dropLastWhile { it.isEmpty() }.toTypedArray()

        var print = ""
        for (nameValue in nameValues) {
            val idx = nameValue.indexOf('=')
            if (idx == -1) {
                continue
            }
            val name = nameValue.substring(0, idx)
            // The value is everything after the first '=', so further '=' signs stay in the value.
            val value = nameValue.substring(idx + 1)

            logger.info("handleQuickPrinterAppParams -  param: key - '$name' , value - '$value'")

            if (name == "alias") {
                // The alias tag is put in front of the text gathered so far, so the result is the
                // same whether alias comes before or after the body parts.
                print = "<PRINTER alias='$value'>$print"
            } else if (name == "body") {
                print += value
            }

        }

        i.action = Intent.ACTION_SEND
        i.type = "text/plain"

        i.putExtra(Intent.EXTRA_TEXT, print)

        logger.info("openApp -  print: $print")


        return i
    }

    private fun openApp(pkg: String, args: String?): Boolean {
        logger.info("openApp - start - packageName: $pkg , extra: $args")
        val pm = viewerActivity.packageManager
        try {
            // A package with no launch intent fails at once, without an exception.
            var i = pm.getLaunchIntentForPackage(pkg) ?: return false
            i.addCategory(Intent.CATEGORY_LAUNCHER)

            if (!StringUtils.isBlank(args)) {
                // Any argument string that contains "printerapp" anywhere takes the printer path
                // instead of the generic extras.
                if (StringUtils.contains(args, "printerapp")) {
                    i = handleQuickPrinterAppParams(i, args)
                } else {
                    val separator = Regex(";")
                    // The non-null assertion relies on the isBlank check above, which is true for
                    // null.
                    val nameValues = separator.split(args!!).dropLastWhile { it.isEmpty() }.toTypedArray()

                    for (nameValue in nameValues) {
                        val idx = nameValue.indexOf('=')
                        var name: String
                        var value: String?
                        if (idx == -1) {
                            name = nameValue
                            i.putExtra(name, true)
                        } else {
                            name = nameValue.substring(0, idx)
                            value = nameValue.substring(idx + 1)
                            i.putExtra(name, value)
                        }
                    }
                }
            }

            viewerActivity.startActivity(i)
            return true
        } catch (x: Exception) {
            logger.warning("exception while starting application:", x)
            return false
        }

    }
}
