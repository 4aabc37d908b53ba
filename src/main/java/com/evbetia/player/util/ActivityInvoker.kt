/*
 * Starts activities for a result and routes each result back to a callback registered under a
 * caller-chosen string id. The router gives every launch a fresh integer request code from a
 * counter in the companion object, which all routers share, and indexes each pending request by
 * both code and id. The host activity must forward its results to onActivityResult, which looks up
 * the code, removes the entry and calls the callback once.
 */
package com.evbetia.player.util

import android.app.Activity
import android.content.Intent
import com.evbetia.player.app.conf.AppContext

interface ActivityInvoker {

    /** with callback instead of [OnActivityResultCallback] */
    fun startActivityForResult(intent: Intent, requestId: String,
                               callback: (String, Int, Intent?) -> Unit)

    fun startActivityForResult(intent: Intent, requestId: String,
                               callback: OnActivityResultCallback) {
        // Adapts the interface callback to the lambda form through a function reference.
        startActivityForResult(intent, requestId, callback::onActivityResult)
    }

    fun startActivityForResult(intent: Intent, requestId: String,
                               callback: (resultCode: Int) -> Unit) {
        // Drops the request id and result intent and passes on only the result code.
        startActivityForResult(intent, requestId) { id, resultCode, resultIntent ->
            callback(resultCode)
        }
    }

    companion object {
        private var codeSeq = 500000000

        data class ActivityInvokeRequest(
            val id: String,
            val code: Int,
            val intent: Intent,
            val callback: (String, Int, Intent?) -> Unit
        )
    }

    class ActivityCallbackRouter(val activity: Activity) : ActivityInvoker {

        private val requestByCode = mutableMapOf<Int, ActivityInvokeRequest>()
        private val requestById = mutableMapOf<String, ActivityInvokeRequest>()

        override fun startActivityForResult(intent: Intent, requestId: String,
                                   callback: (String, Int, Intent?) -> Unit) {
            // A new launch under an id that is still pending replaces that request, so the earlier
            // callback is never called.
            removeRequest(requestId)
            val code = codeSeq++ // overflow would take 5+ days if activity is re-invoked once in 5 sec
            val request = ActivityInvokeRequest(requestId, code, intent, callback)
            AppContext.logger().trace(this, "startActivityForResult $request")
            try {
                activity.startActivityForResult(intent, code)
            } catch (t: Throwable) {
                AppContext.logger().trace(this, "startActivityForResult has failed $request $t")
                throw t
            }
            // Both maps are updated only after the launch succeeds, so a thrown exception leaves
            // no pending entry behind.
            requestByCode[code] = request
            requestById[requestId] = request
        }

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            val request = removeRequest(requestCode)
            // Returns false for codes this router never issued or has already handled, so the
            // caller can process them some other way.
            return if (request == null) {
                false
            } else {
                AppContext.logger().trace(this, "onActivityResult $request")
                request.callback(request.id, resultCode, data)
                true
            }
        }

        fun removeRequest(requestCode: Int): ActivityInvokeRequest? {
            return requestByCode[requestCode]?.also {
                requestById.remove(it.id)
                requestByCode.remove(it.code)
            }
        }

        fun removeRequest(requestId: String): ActivityInvokeRequest? {
            return requestById[requestId]?.let {
                removeRequest(it.code)
            }
        }
    }
}
