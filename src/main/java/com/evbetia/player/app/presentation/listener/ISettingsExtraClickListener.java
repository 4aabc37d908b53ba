/*
 * Reports a click by the index of the item clicked.
 */
package com.evbetia.player.app.presentation.listener;

public interface ISettingsExtraClickListener {

    void onClick(int index);
}
