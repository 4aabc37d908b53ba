/*
 * Preference that lets the user pick several entries from a dialog and stores the chosen entry
 * values as a string set. The committed selection lives in values. newValues is the working copy
 * the dialog edits: it is reset from values whenever a dialog is built, and copied back only on a
 * positive close that the change listener accepts. setItemChecked lets code tick items in both the
 * working copy and an open dialog's list. The close listener is told after every close, whatever
 * the result.
 */
package com.evbetia.player.app.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Multi-select list whose items can also be checked from code while its dialog is open.
 * The selection is kept as a string set under the preference key.
 */
@SuppressWarnings("deprecation")
public class MultiSelectListPreferenceCustom extends DialogPreference implements IDialogClosablePreference {

    private CharSequence[] entries = new CharSequence[0];
    private CharSequence[] entryValues = new CharSequence[0];
    /**
     * Committed selection; it is replaced as a whole, never edited in place, and exposed only
     * read-only.
     */
    private Set<String> values = new HashSet<>();
    /**
     * Working selection edited while the dialog is open; it is thrown away when the dialog is
     * cancelled.
     */
    private final Set<String> newValues = new HashSet<>();
    private Preference.OnPreferenceClickListener onCloseListener;

    public MultiSelectListPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the typed array is entries and index 1 is entryValues, matching the order of
        // the attribute array; a missing attribute keeps the empty default.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
        if (a.getTextArray(0) != null) {
            entries = a.getTextArray(0);
        }
        if (a.getTextArray(1) != null) {
            entryValues = a.getTextArray(1);
        }
        a.recycle();
    }

    public MultiSelectListPreferenceCustom(Context context) {
        this(context, null);
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    public int getEntryCount() {
        return entryValues.length;
    }

    public Set<String> getValues() {
        return Collections.unmodifiableSet(values);
    }

    public void setValues(Set<String> values) {
        // Copies the set so later changes by the caller do not reach the stored selection, then
        // brings the working copy into line with it.
        this.values = new HashSet<>(values);
        newValues.clear();
        newValues.addAll(values);
        if (shouldPersist()) {
            getSharedPreferences().edit().putStringSet(getKey(), this.values).apply();
        }
        notifyChanged();
    }

    public void setItemChecked(int index, boolean checked) {
        // index must lie within entryValues, or the array access throws.
        String value = entryValues[index].toString();
        if (checked) {
            newValues.add(value);
        } else {
            newValues.remove(value);
        }
        Dialog dialog = getDialog();
        // With no alert dialog showing, only the working copy changes, and the next
        // onPrepareDialogBuilder overwrites it from values.
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            ((AlertDialog) dialog).getListView().setItemChecked(index, checked);
        }
    }

    public void uncheckAll() {
        for (int i = 0; i < getEntryCount(); i++) {
            setItemChecked(i, false);
        }
    }

    @Override
    public void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener) {
        onCloseListener = listener;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        newValues.clear();
        newValues.addAll(values);
        // The check flags come from the committed values; for example, values {"b"} with
        // entryValues ["a","b"] gives [false, true].
        boolean[] checked = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            checked[i] = values.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(entries, checked, (dialog, which, isChecked) -> {
            if (isChecked) {
                newValues.add(entryValues[which].toString());
            } else {
                newValues.remove(entryValues[which].toString());
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // A copy is passed so the listener and the stored set are not tied to later dialog
            // edits.
            Set<String> result = new HashSet<>(newValues);
            if (callChangeListener(result)) {
                setValues(result);
            }
        }
        // Runs on every close, positive or not.
        if (onCloseListener != null) {
            onCloseListener.onPreferenceClick(this);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        Set<String> result = new HashSet<>();
        CharSequence[] defaults = a.getTextArray(index);
        if (defaults != null) {
            for (CharSequence value : defaults) {
                result.add(value.toString());
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Falls back to the current values when nothing is persisted yet; the restored set is
            // not written back.
            Set<String> persisted = getSharedPreferences().getStringSet(getKey(), values);
            values = new HashSet<>(persisted);
        } else if (defaultValue != null) {
            setValues((Set<String>) defaultValue);
        }
    }
}
