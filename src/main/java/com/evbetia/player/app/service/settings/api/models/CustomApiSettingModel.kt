/*
 * Mutable data holder with a default for every field, saved and restored as JSON by the
 * repository; headers stay ordered name-value pairs.
 */
package com.evbetia.player.app.service.settings.api.models

data class CustomApiSettingModel(
    var name: String? = null,
    var url: String? = null,
    var body: String? = null,
    var headers: MutableList<Pair<String, String>> = arrayListOf(),
    var requestType: String? = null,
    var propertyKey: String? = null,
    var refreshInterval: Int = 0,
    var sendEventOnResponse: Boolean = false,
    var eventName: String? = null
)
