/*
 * Names the pairing stages, from waiting for login through content selection, plus an error state.
 */
package com.evbetia.player.app.onboarding.data

enum class StatusType {
    WAITING_FOR_LOGIN,
    LOGIN_ATTEMPT,
    LOGGED_IN,
    ACCOUNT_SELECTED,
    WAITING_FOR_CONTENT_SELECTION,
    CONTENT_SELECTED,
    DEVICE_NAME_UPDATED,
    ERROR
}
