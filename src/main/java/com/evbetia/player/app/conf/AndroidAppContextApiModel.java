/*
 * Empty final class with no members, state or behavior.
 */
package com.evbetia.player.app.conf;

public final class AndroidAppContextApiModel {
}
