/*
 * Named values for event parameters, such as screen and dialog identifiers, each with a lowercase
 * valueName.
 */
package com.evbetia.player.app.analytics

enum class EventParamValue(val valueName: String) {
    NS_LOADING_SCREEN("ns_loading_screen"),
    NS_PAIRING_SCREEN("ns_pairing_screen"),
    NS_PAIRING_TTL_DIALOG("ns_pairing_ttl_dialog"),
    NS_APP_AUTO_PLAY_DIALOG("ns_app_auto_play_dialog"),
    NS_SYSTEM_AUTO_PLAY_DIALOG("ns_system_auto_play_dialog"),
    NS_NONE("ns_none"),
    NS_UNKNOWN("ns_unknown"),
}
