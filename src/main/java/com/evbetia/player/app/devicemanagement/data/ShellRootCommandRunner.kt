/*
 * Singleton RootCommandRunner that hands each command straight to RootUtil.executeAsRoot and
 * returns the string it produces.
 */
package com.evbetia.player.app.devicemanagement.data

import com.evbetia.player.app.serialevents.RootUtil

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ShellRootCommandRunner @Inject constructor() : RootCommandRunner {

    override fun run(command: String): String = RootUtil.executeAsRoot(command)
}
