/*
 * Plays sound files one after another using a queue of MediaPlayer instances.
 * playSoundFilesSequentially checks each path, gives it its own player and queues it, then calls
 * playNext only if nothing is playing. playNext prepares the head player asynchronously, starts it
 * once prepared and, on completion, releases it and moves on. stop releases currentPlayer and
 * every queued player.
 */
package com.evbetia.player.app.services.sound

import android.media.MediaPlayer
import com.evbetia.player.app.service.sound.ISoundService
import com.evbetia.player.model.base.Loggable
import java.io.File
import java.io.IOException
import kotlin.collections.ArrayDeque

class SoundServiceMediaPlayer : Loggable(), ISoundService {

    var mediaQueue = ArrayDeque<MediaPlayer>() // Queue to manage MediaPlayers

    private var currentPlayer: MediaPlayer? = null // Player taken off the queue and not yet released

    @Throws(IOException::class)
    override fun playSoundFilesSequentially(files: List<String>?, onError: (String) -> Unit) {

        // A null list adds nothing but still reaches the currentPlayer check below. For files [a,
        // missing, b], onError fires once and a and b are queued in that order.
        files?.forEach {
            logInfo("Added file : $it to the sound queue")
            val player = MediaPlayer()
            val file = File(it)

            if(!file.exists()) {
                onError("File $file doesn't exist")
                logError("File $file doesn't exist")
                player.release()
                return@forEach
            }
            if(!file.canRead()) {
                onError("No permission to read file $file")
                logError("No permission to read file $file")
                player.release()
                return@forEach
            }

            player.setDataSource(it)
            mediaQueue.add(player)

        }
        // Calls that arrive while a sound plays only extend the queue, and the completion chain
        // picks up the new players.
        if (currentPlayer == null) playNext()
    }

    private fun playNext() {
        if (mediaQueue.isEmpty()) {
            currentPlayer = null
            return
        }

        val player = mediaQueue.removeFirst()
        currentPlayer = player

        runSafe {
            player.setOnPreparedListener {
                runSafe {
                    player.start()
                }
            }
            player.prepareAsync()

            player.setOnCompletionListener {
                runSafe {
                    player.release()
                    playNext() // Play the next sound in the queue
                }
            }
        }
    }

    /**
     * Logs and swallows any Exception, so a failing player call does not escape into a MediaPlayer
     * callback or to the caller.
     */
    private fun runSafe(block: () -> Unit) {
        try {
            block.invoke()
        } catch(ex: Exception) {
            logError("Failed invocation", ex)
        }
    }
    override fun stop() {
        currentPlayer?.let { player ->
            runSafe { player.stop() }
            runSafe { player.release() }
        }
        currentPlayer = null
        // Queued players were never prepared, so stop may throw for them; the separate runSafe
        // calls still let release run.
        mediaQueue.forEach { player ->
            runSafe {
                player.stop()
            }
            runSafe {
                player.release()
            }
        }
        mediaQueue.clear()
    }
}
