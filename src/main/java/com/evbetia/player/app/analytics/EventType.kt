/*
 * Event kinds; AndroidAnalyticsProvider uses the constant name, such as NS_SCREEN_VIEW, as the
 * Firebase event name.
 */
package com.evbetia.player.app.analytics

enum class EventType(val eventName: String) {
    NS_APP_LAUNCH("ns_app_launch"),
    NS_SCREEN_VIEW("ns_screen_view"),
    NS_BUTTON_CLICK("ns_button_click"),
    NS_ERROR("ns_error"),
    NS_ACCOUNT_SELECTED("ns_account_selected"),
    NS_CONTENT_SELECTED("ns_content_selected"),
    NS_CUSTOM_EVENT("ns_custom_event")
}
