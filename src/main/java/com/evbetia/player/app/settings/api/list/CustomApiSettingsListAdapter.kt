/*
 * Binds each CustomApiSettingModel's name into a row with edit and delete buttons and reports the
 * row's position to the callbacks passed in. It reads the list it was given directly, so it shows
 * changes only after its owner calls a notify method.
 */
package com.evbetia.player.app.settings.api.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.R
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel

class CustomApiSettingsListAdapter(private val items: List<CustomApiSettingModel>,
                                   private val editClickListener: (Int) -> Unit,
                                   private val deleteClickListener: (Int) -> Unit):
    RecyclerView.Adapter<CustomApiSettingsListAdapter.SettingsListViewHolder>() {

    /**
     * Looks up the three views once per inflated row, so rebinding only sets the text and
     * listeners.
     */
    class SettingsListViewHolder(private val view: View) : RecyclerView.ViewHolder(
        view
    ) {
        val editButton = view.findViewById<Button>(R.id.edit)
        val deleteButton = view.findViewById<Button>(R.id.delete)
        val nameTextView = view.findViewById<TextView>(R.id.name)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsListViewHolder {
        return SettingsListViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.api_settings_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: SettingsListViewHolder, position: Int) {
        holder.nameTextView.text = items[position].name
        // The position is captured at bind time. After a deletion the rows must be rebound, as the
        // fragment does with notifyDataSetChanged, or later taps report stale indices.
        holder.editButton.setOnClickListener {
            editClickListener(position)
        }
        holder.deleteButton.setOnClickListener {
            deleteClickListener(position)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
