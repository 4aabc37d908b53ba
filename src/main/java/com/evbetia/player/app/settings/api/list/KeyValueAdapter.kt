/*
 * Displays string pairs as key and value rows, each with a remove button that reports its row's
 * position.
 */
package com.evbetia.player.app.settings.api.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.R

/**
 * The list is only read here; removing an item is left to the owner of deleteClickListener, who
 * must also notify the adapter.
 */
class KeyValueAdapter(private val items: List<Pair<String, String>>,
                      private val deleteClickListener: (Int) -> Unit):
        RecyclerView.Adapter<KeyValueAdapter.KeyValueViewHolder>() {

    class KeyValueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val valueTextView = view.findViewById<TextView>(R.id.valueTextView)
        val keyTextView = view.findViewById<TextView>(R.id.keyTextView)
        val deleteButton = view.findViewById<Button>(R.id.removeButton)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueViewHolder {
        return KeyValueViewHolder(LayoutInflater.from(parent.context).
            inflate(R.layout.api_settings_key_value_item, parent, false))
    }

    override fun onBindViewHolder(holder: KeyValueViewHolder, position: Int) {
        holder.keyTextView.text = items[position].first
        holder.valueTextView.text = items[position].second
        // Each bind replaces the listener, so a recycled row reports its current position rather
        // than the one it first showed.
        holder.deleteButton.setOnClickListener { deleteClickListener(position) }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
