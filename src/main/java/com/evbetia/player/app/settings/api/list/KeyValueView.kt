/*
 * Wires a RecyclerView, two text fields and an add button into an editor for a list of string
 * pairs. The list passed in is shared by everything here: KeyValueAdapter shows it, the delete
 * callback removes from it by index, and the button appends to it. Each change is followed by a
 * full adapter refresh, and getValues hands back that same list.
 */
package com.evbetia.player.app.settings.api.list

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.apache.commons.lang3.StringUtils

class KeyValueView(
    private val parentView: View,
    private val recyclerViewId: Int,
    private val keyEditTextId: Int,
    private val valueEditTextId: Int,
    private val addButtonId: Int,
    private val values: MutableList<Pair<String, String>>
) {

    init {
        val recyclerView: RecyclerView = parentView.findViewById(recyclerViewId)
        // The callback's Int argument is used as an index into values. notifyDataSetChanged after
        // removeAt keeps the shown rows in step with the shared list.
        val adapter = KeyValueAdapter(values) {
            values.removeAt(it)
            recyclerView.adapter?.notifyDataSetChanged()
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(parentView.context, LinearLayoutManager.VERTICAL, false)

        val keyEditText = parentView.findViewById<EditText>(keyEditTextId)
        val valueEditText = parentView.findViewById<EditText>(valueEditTextId)
        val button = parentView.findViewById<Button>(addButtonId)
        button.setOnClickListener {
            val key: String = keyEditText.text.toString()
            val value: String = valueEditText.text.toString()
            // StringUtils.isEmpty is true only for null or "", so a whitespace key such as "  " is
            // accepted. Duplicate keys are appended as new pairs, and neither field is cleared
            // after adding.
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                values.add(Pair(key, value))
                adapter.notifyDataSetChanged()
            } else {
                Toast.makeText(parentView.context, "Key or value is empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see every add and delete made through
     * this view.
     */
    fun getValues(): MutableList<Pair<String, String>> {
        return values
    }
}
