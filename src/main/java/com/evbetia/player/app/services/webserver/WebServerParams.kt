/*
 * Holds web server settings: a required port, TLS off by default, and an optional keystore
 * password.
 */
package com.evbetia.player.app.services.webserver

class WebServerParams(var port: Int) {
    var useTls: Boolean = false
    var keystorePassword: String? = null
}
