/*
 * Groups the device identity, client credentials, host, console base and port for one Sony camera.
 */
package com.evbetia.player.app.event.camera.sony

data class SonyCameraConfig(
  val deviceId: String,
  val clientId: String,
  val clientSecret: String,
  val hostIp: String,
  val consoleBase: String,
  val port: Int
)
