/*
 * Extension helpers on EditText. One forwards only the after-change event to a lambda; the other
 * keeps the text and a MutableLiveData string in sync in both directions.
 */
package com.evbetia.player.app.settings.api.list

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

fun EditText.changeListener(listener: (Editable?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            listener(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    })
}

/**
 * Each direction writes only when the values differ, so an edit that posts to the live data stops
 * when the observer sees the same text. Because postValue is asynchronous, liveData.value can lag
 * behind fast typing.
 */
fun EditText.linkToLiveData(owner: LifecycleOwner, liveData: MutableLiveData<String>) {

    changeListener {
        val newText = it.toString()
        if (newText != liveData.value) {
            liveData.postValue(newText)
        }
    }

    liveData.observe(owner, {
        // The comparison skips setText when the text already matches, since setText would fire the
        // text watcher again and move the cursor.
        if (it != text.toString()) {
            setText(it)
        }
    })
}
