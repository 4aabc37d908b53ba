/*
 * Operating system name and version, carried inside device info records.
 */
package com.evbetia.player.model.device

data class OsInfo(
    var name: String? = null,
    var version: String? = null,
)
