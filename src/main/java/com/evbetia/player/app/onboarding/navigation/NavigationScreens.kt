/*
 * Lists the two navigation destinations, Loading and Pairing, as enum constants.
 */
package com.evbetia.player.app.onboarding.navigation

enum class NavigationScreens {
    Loading,
    Pairing,
}
