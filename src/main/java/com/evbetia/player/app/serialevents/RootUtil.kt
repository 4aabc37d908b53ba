package com.evbetia.player.app.serialevents

import com.stericson.RootTools.RootTools
import java.io.IOException

object RootUtil {

    /**
     * Runs the command through "su -c", waits for it and returns its output (stdout and stderr).
     * Throws IOException when root is not available, su can't be started or the command exits with an error code.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun executeAsRoot(command: String): String {
        if (!RootTools.isRootAvailable()) {
            throw IOException("su not found")
        }
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw IOException("'$command' exited with $exitCode: $output")
        }
        return output
    }
}
