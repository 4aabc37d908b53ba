/*
 * Runs commands in a root shell to change file permissions and to grant the app a system
 * permission once. invokeCommand is the single path to the shell: it blocks the caller until the
 * command ends and returns the exit code with the output. chmod builds a quoted command on it and
 * turns failure into an IOException. initRootPermissions checks and sets a stored flag, then
 * starts a thread that calls setInitialRootPermissions, which issues pm grant and only logs the
 * outcome.
 */
package com.evbetia.player.util.shell

import com.jaredrummler.ktsh.Shell
import com.evbetia.player.app.conf.AppPropertyStoreHelper
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ObjectLogger
import com.evbetia.player.util.Pair
import com.stericson.RootTools.RootTools
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringUtils
import kotlin.jvm.JvmStatic

object RootShellHelper {

    @JvmField
    @Volatile
    var isPermissionInitialized = false

    /**
     * Boolean kept in the runtime store under app.shell.permissionsInit; once it is true,
     * initRootPermissions never starts the grant thread again.
     */
    @JvmField
    val PREF_PERMISSIONS_INIT = AppPropertyStoreHelper.AppBoolProperty(
            { context: IAppContext -> IAndroidAppContext.getRuntimeStore(context) },
            "app.shell.permissionsInit", RootShellHelper::class.java.simpleName + ".PREF_PERMISSIONS_INIT")

    /**
     * Invokes command using kotlin shell lib
     * @param[logger] main logger
     * @param[command] command to run in root shell
     * @return pair (command result, output) or null
     */
    @Throws(IOException::class, InterruptedException::class)
    @JvmStatic
    fun invokeCommand(logger: ObjectLogger, command: String): Pair<Int, String>? {
        logger.debug("shell $command")
        var pairResult: Pair<Int, String>? = null
        // runBlocking with coroutineScope makes the caller wait for the launched job, so
        // pairResult is assigned before the return whenever the command completes without
        // throwing.
        runBlocking {
            coroutineScope {
                launch {
                    val shell = Shell.SU
                    val result = withContext(Dispatchers.IO) {
                        shell.run(
                            command,
                            Shell.Command.Config.Builder().apply {
                                timeout = Shell.Timeout(10, TimeUnit.MINUTES)
                            }.create()
                        )
                    }
                    shell.shutdown()
                    result.output.forEach { logger.debug("shell output: $it") }
                    // joinToString uses its default separator, so output lines "a" and "b" become
                    // "a, b".
                    pairResult = Pair(result.exitCode, result.output.joinToString())
                }
            }
        }
        return pairResult
    }

    /**
     * For a path such as /d/it's, the command becomes chmod 644 '/d/it'\''s', because each quote
     * in the path is closed, escaped and reopened.
     */
    @Throws(IOException::class, InterruptedException::class)
    @JvmStatic
    fun chmod(logger: ObjectLogger, file: File, permissions: String) {
        // the path is single-quoted so the shell takes it as one literal argument
        val result = invokeCommand(logger,
                "chmod $permissions '${file.absolutePath.replace("'", "'\\''")}'")!!
        // A nonzero exit code is raised as an IOException carrying the code and the joined output.
        if (result.first != 0) {
            throw IOException(String.format("Can not update file permissions: code %d, %s",
                    result.first,
                    result.second))
        }
    }

    /**
     * Grants the initial root permissions once, on a background thread
     */
    @JvmStatic
    fun initRootPermissions(appContext: IAndroidAppContext) {
        if (!isPermissionInitialized && !PREF_PERMISSIONS_INIT.get(appContext)) {
            // The flag is stored before the thread starts, so later calls skip the grant even if
            // it fails.
            PREF_PERMISSIONS_INIT.set(appContext, true)
            Thread(
                { setInitialRootPermissions(appContext) },
                "PermissionInit"
            ).start()
        }
    }

    fun setInitialRootPermissions(appContext: IAndroidAppContext) {
        // Without root access the method returns without running or logging anything.
        if (RootTools.isAccessGiven()) {
            val privileges = arrayOf(
                "android.permission.SYSTEM_ALERT_WINDOW"
            )
            val logger = ObjectLogger(appContext.logger, RootShellHelper::class.java)
            val packageName: String = appContext.context.packageName
            val permission = privileges[0]
            try {
                val result = invokeCommand(
                    logger,
                    String.format("pm grant %s %s", packageName, permission)
                )
                // Success means exit code 0 and blank output; any other result is logged as a
                // warning.
                if (result!!.first == 0 && StringUtils.isBlank(result.second)) {
                    logger.debug("invoked grant for $permission")
                } else {
                    logger.warn(
                        String.format(
                            "unexpected result from grant permissions %s %s",
                            "" + result.first,
                            result.second
                        )
                    )
                }
            } catch (e: Exception) {
                // Failures are logged, not rethrown, so no exception escapes the PermissionInit
                // thread.
                logger.warn("granting $permission has failed ${e.message}")
            }
        }
    }

}
