// Stand-in for ktsh (com.jaredrummler.ktsh.Shell), not served by the registry: each run starts
// "<shell> -c <command>" as a process and waits for it within the configured timeout.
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
        @JvmStatic
        val SU: Shell
            get() = Shell("su")
    }
}
