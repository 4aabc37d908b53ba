/*
 * Binds one key/value entry to a row view and turns a press of its delete button into a position
 * callback. The listener passes the row's current adapter position, not the entry itself, so the
 * receiver must map that position to its own list.
 */
package com.evbetia.player.app.presentation.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.R;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;

public class SettingsExtraValueViewHolder extends RecyclerView.ViewHolder {

    /**
     * Called with the adapter position of the row whose delete button was pressed.
     */
    private ISettingsExtraClickListener clickListener;

    private TextView keyTextView;
    private TextView valueTextView;
    private Button deleteButton;

    /**
     * Looks up the row's subviews once, here, so each bind only sets text and the click handler.
     */
    public SettingsExtraValueViewHolder(@NonNull final View itemView, final ISettingsExtraClickListener clickListener) {
        super(itemView);
        initViews();

        this.clickListener = clickListener;
    }

    /**
     * Clears the texts before setting them, so a recycled row never keeps the previous entry's
     * text when the model returns null.
     */
    public void bind(final ExtraValuePlayerInfoModel model) {
        clearData();
        setData(model);
    }

    private void initViews() {
        this.keyTextView = (TextView) itemView.findViewById(R.id.key_text_view);
        this.valueTextView = (TextView) itemView.findViewById(R.id.value_text_view);
        this.deleteButton = (Button) itemView.findViewById(R.id.delete_button);
    }

    private void clearData() {
        keyTextView.setText(null);
        valueTextView.setText(null);
    }

    private void setData(final ExtraValuePlayerInfoModel model) {
        keyTextView.setText(model.getKey());
        valueTextView.setText(model.getValue());

        // The click listener is set again on every bind. The position is read when the click
        // happens rather than at bind time, so it stays correct after rows shift.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = getAdapterPosition();
                // NO_POSITION means the row is being removed or the layout is pending. Such clicks
                // are dropped instead of deleting the wrong index.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                clickListener.onClick(position);
            }
        });
    }
}
