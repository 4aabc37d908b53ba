/*
 * Holds the JSON key strings for Sony camera payloads. They fall into groups for the access token,
 * common and port settings, module process state, and edge-app configuration metadata.
 */
package com.evbetia.player.app.event.camera.sony

/**
 * JSON keys as constants.
 */
internal object JsonKeys {
  const val ACCESS_TOKEN = "access_token"

  const val COMMON_SETTINGS = "common_settings"
  const val PORT_SETTINGS = "port_settings"
  const val ENDPOINT = "endpoint"

  const val MODULES = "modules"
  const val PROCESS_STATE = "process_state"
  const val STATE = "state"
  const val MODULE_ID = "module_id"

  const val EDGE_APP = "edge_app"
  const val CONFIGURATION = "configuration"
  const val METADATA = "metadata"
  const val PROPERTY = "property"
}
