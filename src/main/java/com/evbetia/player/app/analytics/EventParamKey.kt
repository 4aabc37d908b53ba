/*
 * Keys for event parameters, each with a lowercase paramName. AnalyticsManager and
 * AndroidAnalyticsProvider build bundle keys from the constant name itself, such as
 * NS_BUTTON_NAME, so renaming a constant changes the key that is sent.
 */
package com.evbetia.player.app.analytics

enum class EventParamKey(val paramName: String) {
    NS_META_EVENT_TIMESTAMP("ns_meta_event_timestamp"),
    NS_META_PLAYER_VERSION("ns_meta_player_version"),
    NS_META_PLAYER_ID("ns_meta_player_id"),
    NS_META_OS_FAMILY("ns_meta_os_family"),
    NS_META_ENVIRONMENT("ns_meta_environment"),
    NS_META_OS_NAME("ns_meta_os_name"),
    NS_META_OS_VERSION("ns_meta_os_version"),
    NS_META_DEVICE_MODEL("ns_meta_device_model"),
    NS_BUTTON_NAME("ns_button_name"),
    NS_CUSTOM_EVENT_NAME("ns_custom_event_name"),
    NS_EVENT_TYPE("ns_event_type"),
    NS_SCREEN_NAME("ns_screen_name"),
    NS_ERROR_CODE("ns_error_code"),
    NS_ERROR_MESSAGE("ns_error_message"),
    NS_IS_ERROR_VISIBLE_TO_USER("ns_is_error_visible_to_user"),
    NS_ACCOUNT_ENVIRONMENT("ns_account_environment"),
    NS_SELECTED_SCREEN_KEY("ns_selected_screen_key")
}
