package com.evbetia.player.app.serialevents

import java.io.File
import java.io.IOException

object RootUtil {

    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"
    )

    /**
     * Runs the command through "su -c", su taken from the device's su paths, waits for it and returns its output
     * (stdout and stderr). Throws IOException when there is no su, it can't be started or the command exits with
     * an error code.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun executeAsRoot(command: String): String {
        val su = SU_PATHS.firstOrNull { File(it).exists() } ?: throw IOException("su not found")
        val process = ProcessBuilder(su, "-c", command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw IOException("'$command' exited with $exitCode: $output")
        }
        return output
    }
}
