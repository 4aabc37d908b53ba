/*
 * Describes a permission an action needs, with optional string extras, empty by default.
 */
package com.evbetia.player.app.service.devicemanagement

data class DevicePermissionRequest(
    val description: String,
    val extra: Map<String, String> = emptyMap(),
)
