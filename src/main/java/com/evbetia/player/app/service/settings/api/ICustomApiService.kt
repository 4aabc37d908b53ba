/*
 * Declares the lifecycle of the custom api service and the value tree it exposes.
 */
package com.evbetia.player.app.service.settings.api

import com.evbetia.player.model.script.ValueTree

interface ICustomApiService {
	val valueTree: ValueTree?

	fun start()
	fun stop()
}
