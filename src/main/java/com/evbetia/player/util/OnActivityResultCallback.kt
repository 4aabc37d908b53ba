package com.evbetia.player.util

import android.content.Intent

/**
 * requestId is the id passed to startActivityForResult, so one callback can tell several requests
 * apart.
 */
interface OnActivityResultCallback {
    /**
     * Called once when the started activity returns its result.
     *
     * @param resultCode activity result code.
     * @param data activity result data.
     */
    fun onActivityResult(requestId: String, resultCode: Int, data: Intent?)
}
