/*
 * Combines Runnable and Cleanable, so one object can be both run and cleaned.
 */
package com.evbetia.player.util;

public interface CleanableRunnable extends Runnable, Cleanable {
}
