/*
 * Contract for running a command string and getting its output back as text.
 */
package com.evbetia.player.app.devicemanagement.data

interface RootCommandRunner {

    fun run(command: String): String
}
