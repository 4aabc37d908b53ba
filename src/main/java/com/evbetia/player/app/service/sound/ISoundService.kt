/*
 * Contract for playing sound files one after another, with an error callback, and stopping.
 */
package com.evbetia.player.app.service.sound

import java.io.IOException

interface ISoundService {
    @Throws(IOException::class)
    fun playSoundFilesSequentially(files: List<String>?, onError: (String) -> Unit)
    fun stop()
}
