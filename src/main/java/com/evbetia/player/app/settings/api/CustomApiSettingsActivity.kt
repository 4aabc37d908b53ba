/*
 * Hosts the API settings screens in one container and swaps between the list fragment and the edit
 * fragment as ApiSettingsCallback events arrive. Save and cancel both return to a new list
 * fragment.
 */
package com.evbetia.player.app.settings.api

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.evbetia.player.R
import com.evbetia.player.app.settings.api.list.CustomApiSettingListFragment
import com.evbetia.player.app.settings.api.ui.CustomApiSettingsFragment

class CustomApiSettingsActivity : FragmentActivity(), ApiSettingsCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.api_settings_activity)
        // After recreation the fragment manager restores the current fragment, so the list is
        // added only on a first start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, CustomApiSettingListFragment.newInstance())
                .commitNow()
        }
    }

    /**
     * commitNow applies the swap synchronously; add opens the editor without a position, while
     * modify passes the tapped index.
     */
    override fun onAddClicked() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingsFragment.newInstance())
            .commitNow()
    }

    override fun onModifyClicked(position: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingsFragment.newInstance(position))
            .commitNow()
    }

    override fun onSaveClicked() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingListFragment.newInstance())
            .commitNow()
    }

    override fun onCancelClicked() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, CustomApiSettingListFragment.newInstance())
            .commitNow()
    }
}
