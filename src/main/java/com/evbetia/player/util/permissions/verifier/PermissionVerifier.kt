package com.evbetia.player.util.permissions.verifier

import android.content.Context
import com.evbetia.player.app.conf.IAppContext

// typically used for anything that is dependent on permissions or a feature that is set in the user settings
class PermissionVerifier(
    // for UI / logging
    private val featureCaption: String,
    private val getValue: (IAppContext) -> Boolean?,
    private val hasPermission: (Context) -> Boolean,
    private val uiSwitch: ((Boolean) -> Unit)? = null
) {
    /**
     * Returns a new verifier; this one keeps its own uiSwitch.
     */
    fun withUiSwitch(uiSwitch: (Boolean) -> Unit) =
        PermissionVerifier(featureCaption, getValue, hasPermission, uiSwitch)

    fun withUiSwitch(switch: Checkable) =
        withUiSwitch { switch.setChecked(it) }

    interface Checkable {
        fun setChecked(isChecked: Boolean)
    }

    /**
     * A null value counts as off. A feature fails only when on and lacking permission.
     */
    fun verify(context: Context, appContext: IAppContext) =
        if ((getValue(appContext) ?: false) && !hasPermission(context)) {
            uiSwitch?.invoke(false)
            featureCaption
        } else null
}
