/*
 * Screen for editing a list of custom key/value extra entries, kept as JSON under the
 * "customExtraInfo" property. The list lives in extraValuesList. Every add or delete changes that
 * list and then calls updateElements, which pushes a copy to the adapter and rewrites the stored
 * JSON. The add button is enabled only while both text fields hold non-blank text. Rows report
 * deletes by adapter position, which matches the list index because the adapter is refilled after
 * every change.
 */
package com.evbetia.player.app.presentation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.presentation.adapter.SettingsExtraValueAdapter;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModelList;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.util.Strings;

import org.apache.commons.lang3.StringUtils;

public class SettingsExtraValueActivity extends Activity {

    private Gson gson;
    private AndroidPropertyStore propertyStore;

    private SettingsExtraValueAdapter extraValueAdapter;
    /**
     * The working list and the only source for both the adapter and the stored JSON. It is set in
     * setAdapterData, so the listeners assume onCreate has finished.
     */
    private ExtraValuePlayerInfoModelList extraValuesList;

    private EditText keyEditText;
    private EditText valueEditText;
    private Button   addButton;
    private RecyclerView recyclerView;

    public static Intent newIntent(final Context context) {
        return new Intent(context, SettingsExtraValueActivity.class);
    }

    /**
     * Order matters here: views must exist before listeners and the adapter attach to them, and
     * the adapter and property store must exist before setAdapterData, which uses both through
     * updateElements.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_extra);

        initViews();
        initListeners();
        initAdapter();
        initProperty();
        setAdapterData();
    }

    private void initViews() {
        this.keyEditText = (EditText) findViewById(R.id.key_edit_text);
        this.valueEditText = (EditText) findViewById(R.id.value_edit_text);
        this.addButton = (Button) findViewById(R.id.add_button);
        this.recyclerView = (RecyclerView) findViewById(R.id.container);
    }

    private void initListeners() {
        this.keyEditText.addTextChangedListener(getTextChangedListener());
        this.valueEditText.addTextChangedListener(getTextChangedListener());
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Entries are stored trimmed, and duplicate keys are not checked, so the same key
                // can be added twice.
                extraValuesList.getList().add(
                        new ExtraValuePlayerInfoModel(keyEditText.getText().toString().trim(), valueEditText.getText().toString().trim()));
                updateElements();
                // Clearing the fields fires the text watchers, which see empty text and disable
                // the add button again.
                keyEditText.setText(null);
                valueEditText.setText(null);
            }
        });
    }

    private void initAdapter() {
        this.extraValueAdapter = new SettingsExtraValueAdapter(getSettingsExtraClickListener());

        // The third argument, true, reverses the layout, so item 0 sits at the bottom and newly
        // appended entries appear at the top.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(extraValueAdapter);
    }

    private void initProperty() {
        this.gson = Strings.GSON;
        final String sharedPreferencesName = AndroidAppContext.getSharedPreferencesName(this);
        this.propertyStore = new AndroidPropertyStore(this, sharedPreferencesName);
    }

    /**
     * Loads the stored JSON. If parsing yields null, it starts with an empty list. updateElements
     * then shows the list and writes it back to the store right away.
     */
    private void setAdapterData() {
        final String json = propertyStore.getString("customExtraInfo");
        extraValuesList = gson.fromJson(json, ExtraValuePlayerInfoModelList.class);
        if (extraValuesList == null) {
            extraValuesList = new ExtraValuePlayerInfoModelList();
        }

        updateElements();
    }

    /**
     * Runs after every change to the list. It refreshes the adapter first and then saves the whole
     * list as JSON, so the store always mirrors what is shown.
     */
    private void updateElements() {
        extraValueAdapter.setData(extraValuesList.getList());
        propertyStore.putString("customExtraInfo", gson.toJson(extraValuesList));
    }

    /**
     * The index comes from the row's adapter position. This holds only because setData copies
     * extraValuesList in the same order after each change.
     */
    private void deleteElement(final int index) {
        extraValuesList.getList().remove(index);
        updateElements();
    }

    private ISettingsExtraClickListener getSettingsExtraClickListener() {
        return new ISettingsExtraClickListener() {
            @Override
            public void onClick(final int index) {
                deleteElement(index);
            }
        };
    }

    /**
     * One watcher is created for each field, but both read both fields. For example, a key "a"
     * with a blank or whitespace-only value leaves the add button disabled.
     */
    private TextWatcher getTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                final String keyText = keyEditText.getText().toString().trim();
                final String valueText = valueEditText.getText().toString().trim();

                final boolean isEnabled = !StringUtils.isEmpty(keyText) && !StringUtils.isEmpty(valueText);
                addButton.setEnabled(isEnabled);
            }
        };
    }

}
