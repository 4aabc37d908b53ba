/*
 * Shows a list of key/value extra-info entries in a RecyclerView. The adapter keeps its own copy
 * of the entries, which only setData replaces. Each row holder it creates gets the same click
 * listener, which the holder calls with the row's position.
 */
package com.evbetia.player.app.presentation.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.R;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.presentation.viewholder.SettingsExtraValueViewHolder;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;

import java.util.ArrayList;
import java.util.List;

public class SettingsExtraValueAdapter extends RecyclerView.Adapter<SettingsExtraValueViewHolder> {

    /**
     * The one listener shared by every created view holder, which calls it with a row position on
     * delete.
     */
    private final ISettingsExtraClickListener clickListener;
    /**
     * The adapter's own copy of the entries, so later changes to the caller's list do not show
     * until setData is called again.
     */
    private final List<ExtraValuePlayerInfoModel> list;

    public SettingsExtraValueAdapter(ISettingsExtraClickListener clickListener) {
        this.clickListener = clickListener;
        list = new ArrayList<>();
    }

    @NonNull
    @Override
    public SettingsExtraValueViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new SettingsExtraValueViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_extra_element, parent, false),
                clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final SettingsExtraValueViewHolder holder, final int position) {
        final ExtraValuePlayerInfoModel model = list.get(position);
        holder.bind(model);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Clears and refills the copy, then redraws every row, so positions always match the order of
     * the list passed in.
     */
    public void setData(final List<ExtraValuePlayerInfoModel> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }
}
