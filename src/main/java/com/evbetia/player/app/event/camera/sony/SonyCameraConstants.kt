/*
 * Holds two top-level string constants, with the values start and stop.
 */
package com.evbetia.player.app.event.camera.sony

const val START = "start"
const val STOP = "stop"
