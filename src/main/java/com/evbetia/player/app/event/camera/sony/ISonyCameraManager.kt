/*
 * Declares start and stop operations for a Sony camera manager, each returning a Boolean.
 */
package com.evbetia.player.app.event.camera.sony

interface ISonyCameraManager {
  fun start(): Boolean
  fun stop(): Boolean
}
