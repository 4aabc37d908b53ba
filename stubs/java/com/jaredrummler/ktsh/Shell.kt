// Stand-in for ktsh (com.jaredrummler.ktsh.Shell), not served by the registry: each run starts
// "<shell> -c <command>" as a process and waits for it within the configured timeout. "su" runs only where the
// device has one (its Android paths); elsewhere, as on a build machine, it fails like a missing su.
package com.jaredrummler.ktsh

import java.util.concurrent.TimeUnit

class Shell(private val path: String) {

    data class Timeout(val value: Long, val unit: TimeUnit)

    class Command {
        class Config(val timeout: Timeout?) {
            class Builder {
                var timeout: Timeout? = null
                fun create(): Config = Config(timeout)
            }
        }

        data class Result(val output: List<String>, val exitCode: Int) {
            fun isSuccess(): Boolean = exitCode == 0
        }
    }

    fun run(command: String, config: Command.Config = Command.Config(null)): Command.Result {
        if (path == "su" && SU_PATHS.none { java.io.File(it).exists() }) {
            return Command.Result(listOf("su: not found"), 127)
        }
        val process = ProcessBuilder(path, "-c", command).redirectErrorStream(true).start()
        val output = mutableListOf<String>()
        val reader = Thread {
            process.inputStream.bufferedReader().forEachLine { output.add(it) }
        }
        reader.start()
        val timeout = config.timeout
        val finished = if (timeout != null) {
            process.waitFor(timeout.value, timeout.unit)
        } else {
            process.waitFor()
            true
        }
        if (!finished) {
            process.destroy()
        }
        reader.join(1000)
        return Command.Result(synchronized(output) { output.toList() }, if (finished) process.exitValue() else -1)
    }

    fun shutdown() {
    }

    companion object {
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"
        )

        @JvmStatic
        val SU: Shell
            get() = Shell("su")
    }
}
