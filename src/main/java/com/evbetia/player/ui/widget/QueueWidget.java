package com.evbetia.player.ui.widget;

/**
 * Shows the current number of a queue; the model polls the queue server and sends a text update
 * (UPDATE_CONTENT) when the number changes.
 */
public class QueueWidget extends TextWidget {
}
