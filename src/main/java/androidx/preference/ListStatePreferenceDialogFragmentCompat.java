/*
 * Shows a single-choice dialog for a ListStatePreference and turns the chosen row into a script
 * object. onCreate loads the entry labels, values and optional scores, either from the preference
 * or from saved state. onPrepareDialogBuilder lists the labels. Tapping a row records its index
 * and closes the dialog as if the positive button had been pressed. onDialogClosed then builds an
 * object with id, name and, when scores exist, score. It offers the object to the preference's
 * change listener and stores it only if the listener accepts.
 */
package androidx.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.mozilla.javascript.NativeObject;

public class ListStatePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private static final String SAVE_STATE_ENTRIES = "ListStatePreferenceDialogFragment.entries";
    private static final String SAVE_STATE_ENTRY_SCORES = "ListStatePreferenceDialogFragment.entryScores";
    private static final String SAVE_STATE_ENTRY_VALUES = "ListStatePreferenceDialogFragment.entryValues";
    private static final String SAVE_STATE_INDEX = "ListStatePreferenceDialogFragment.index";
    /**
     * Index of the highlighted row, shared by the click handler and onDialogClosed; a negative
     * value means nothing is committed.
     */
    int mClickedDialogEntryIndex;
    private CharSequence[] mEntries;
    private int[] mEntryScores;
    private CharSequence[] mEntryValues;

    public static ListStatePreferenceDialogFragmentCompat newInstance(String key) {
        ListStatePreferenceDialogFragmentCompat fragment = new ListStatePreferenceDialogFragmentCompat();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);

        // The title view is looked up once the dialog is shown; setting it to multi-line keeps
        // long titles from being cut to one line.
        dialog.setOnShowListener(dialogInterface -> {
            TextView title = (TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if(title != null) {
                title.setSingleLine(false);
            }
        });

        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(4);

        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ListStatePreference preference = getListPreference();
            // Both arrays are needed because onDialogClosed reads the label and the value at the
            // same index.
            if (preference.getEntries() == null || preference.getEntryValues() == null) {
                throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
            }
            this.mClickedDialogEntryIndex = preference.findIndexOfValue(preference.getValue());
            this.mEntries = preference.getEntries();
            this.mEntryValues = preference.getEntryValues();
            this.mEntryScores = preference.getEntryScores();
            return;
        }
        // Falls back to row 0 if the saved index is missing.
        this.mClickedDialogEntryIndex = savedInstanceState.getInt(SAVE_STATE_INDEX, 0);
        this.mEntries = savedInstanceState.getCharSequenceArray(SAVE_STATE_ENTRIES);
        this.mEntryValues = savedInstanceState.getCharSequenceArray(SAVE_STATE_ENTRY_VALUES);
        this.mEntryScores = savedInstanceState.getIntArray(SAVE_STATE_ENTRY_SCORES);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_INDEX, this.mClickedDialogEntryIndex);
        outState.putCharSequenceArray(SAVE_STATE_ENTRIES, this.mEntries);
        outState.putCharSequenceArray(SAVE_STATE_ENTRY_VALUES, this.mEntryValues);
        outState.putIntArray(SAVE_STATE_ENTRY_SCORES, this.mEntryScores);
    }

    private ListStatePreference getListPreference() {
        return (ListStatePreference) getPreference();
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Each tap commits at once: the index is stored, the click is reported as the positive
        // button, and dismissing then leads the base class to call onDialogClosed(true).
        builder.setSingleChoiceItems(this.mEntries, this.mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListStatePreferenceDialogFragmentCompat.this.mClickedDialogEntryIndex = which;
                ListStatePreferenceDialogFragmentCompat.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // A null label hides the positive button, since tapping a row already confirms the choice.
        builder.setPositiveButton((CharSequence) null, (DialogInterface.OnClickListener) null);
    }

    public void onDialogClosed(boolean positiveResult) {
        NativeObject v = null;
        // Only a positive close with a real index changes the preference; cancelling or a negative
        // index leaves it untouched.
        if (positiveResult && this.mClickedDialogEntryIndex >= 0) {
            // If the entry value at the index is null, v stays null and null is passed to the
            // listener and to setValue.
            if (this.mEntryValues[this.mClickedDialogEntryIndex] != null) {
                v = new NativeObject();
                v.put("id", v, this.mEntryValues[this.mClickedDialogEntryIndex].toString());
                v.put("name", v, this.mEntries[this.mClickedDialogEntryIndex].toString());
                // Scores are optional, but when present they are read at the same index, so the
                // array must be at least as long as the entries.
                if (this.mEntryScores != null) {
                    v.put("score", v, this.mEntryScores[this.mClickedDialogEntryIndex]);
                }
            }
            ListStatePreference preference = getListPreference();
            if (preference.callChangeListener(v)) {
                preference.setValue(v);
            }
        }
    }
}
