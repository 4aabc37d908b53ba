package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped list of the entries a ticker shows.
 */
public class TextEntryListData {
    @Expose
    List<TextEntryData> entries = new ArrayList<>();

    /**
     * Never null.
     */
    public List<TextEntryData> getEntries() {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }
}
