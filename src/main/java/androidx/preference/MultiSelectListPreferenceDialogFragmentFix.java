/*
 * Shows a multi-select list dialog for a MultiSelectListPreferenceFix. Each entry is wrapped in a
 * MyItem that carries its own checked flag. The dialog keeps a set of selected entry values that
 * changes as rows are tapped. When there are more than five entries, the dialog also gets a search
 * field that filters rows by label and a select-all checkbox. On a positive close, the set is
 * handed to the preference, but only if something changed and the change listener agrees. Row
 * checks are stored on the items rather than on list positions, because filtering moves the rows
 * to other positions.
 */
package androidx.preference;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdetro.ffm.common.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectListPreferenceDialogFragmentFix extends PreferenceDialogFragmentCompat {
    private CheckBox selectAll;
    /**
     * Entry values currently selected; seeded from the preference in onPrepareDialogBuilder, then
     * edited by row taps and select-all.
     */
    private Set<String> mNewValues = new HashSet();
    private boolean mPreferenceChanged;
    private List<MyItem> items = new ArrayList<>();
    /**
     * Set while updateSelectAllState changes the checkbox from code, so the checkbox listener does
     * not treat that as a user toggle.
     */
    private boolean stopEvent = false;

    /**
     * Pairs an entry value (id) with its label (name); toString returns the label, so the adapter
     * displays and filters by the label.
     */
    public class MyItem
    {
        boolean selected;
        CharSequence id;
        CharSequence name;

        MyItem(CharSequence _id, CharSequence _name, boolean _selected)
        {
            id = _id;
            name = _name;
            selected = _selected;
        }

        void setSelected(boolean _selected)
        {
            selected = _selected;
        }

        public String toString()
        {
            return name.toString();
        }
    }

    public class MyAdapter extends ArrayAdapter<MyItem>
    {
        public MyAdapter(final Context context, final List<MyItem> items) {
            super(context, android.R.layout.select_dialog_multichoice, android.R.id.text1, items);
        }

        /**
         * Reapplies the item's own checked flag on every row, because the ListView keeps checks by
         * position, and after filtering a position can hold a different item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((AlertDialog)getDialog()).getListView().setItemChecked(position, getItem(position).selected);

            return view;
        }
    }

    public static MultiSelectListPreferenceDialogFragmentFix newInstance(String key) {
        MultiSelectListPreferenceDialogFragmentFix fragment = new MultiSelectListPreferenceDialogFragmentFix();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    private MultiSelectListPreferenceFix getListPreference() {
        return (MultiSelectListPreferenceFix) getPreference();
    }

    /**
     * The checkbox reflects whether any value is selected, not whether all are. For example, with
     * one of ten values chosen it shows checked. It does nothing when the search row was never
     * built.
     */
    public void updateSelectAllState()
    {
        if(selectAll != null)
        {
            stopEvent = true;
            selectAll.setChecked(!mNewValues.isEmpty());
            stopEvent = false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);

        TextView empty = new TextView(getContext());
        empty.setText(com.galdetro.ffm.R.string.MTK_MultiSelectListPreferenceDialogFragmentFix_Empty);

        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(4);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setEmptyView(empty);

        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            MyItem item = ((MyAdapter) listView.getAdapter()).getItem(position);
            // In multiple-choice mode the ListView has already toggled the row before this runs,
            // so the item copies that state. The add or remove result is OR-ed into the flag, so
            // only a real change sets it. For example, starting from {a}, tapping b adds it and
            // the flag becomes true.
            item.setSelected(listView.isItemChecked(position));
            if(item.selected)
                mPreferenceChanged |= mNewValues.add(item.id.toString());
            else
                mPreferenceChanged |= mNewValues.remove(item.id.toString());

            updateSelectAllState();
        });

        dialog.setOnShowListener(dialogInterface -> {
            TextView title = (TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if(title != null) {
                title.setSingleLine(false);
            }

            // The search field and select-all are only added for more than five entries; otherwise
            // selectAll stays null.
            if(getListPreference().getEntries().length > 5)
            {
                LinearLayout hbox = new LinearLayout(getContext());
                hbox.setOrientation(LinearLayout.HORIZONTAL);

                EditText text = new EditText(getContext());
                text.setHint(com.galdetro.ffm.R.string.MTK_MultiSelectListPreferenceDialogFragmentFix_Search);
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        ((ArrayAdapter) listView.getAdapter()).getFilter().filter(s);
                        updateSelectAllState();
                    }
                });

                text.setOnFocusChangeListener((view, b) -> {
                    if(b)
                    {
                        // let the soft keyboard appear for the search field
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        view.requestFocus();
                    }
                });

                // Zero width with weight 1 makes the search field take whatever width the checkbox
                // leaves.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                param.weight = 1;
                hbox.addView(text, param);

                selectAll = new CheckBox(getContext());
                selectAll.setChecked(!mNewValues.isEmpty());
                selectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if(stopEvent)
                        return;

                    MyAdapter adapter = ((MyAdapter) listView.getAdapter());
                    // Loops over the adapter's current count, so with a filter active only the
                    // visible rows are selected or cleared.
                    for(int i = 0; i < adapter.getCount(); i++)
                    {
                        MyItem item = (MyItem) adapter.getItem(i);
                        item.setSelected(isChecked);
                        if(isChecked)
                            mNewValues.add(item.id.toString());
                        else
                            mNewValues.remove(item.id.toString());

                        mPreferenceChanged = true;
                    }

                    // Redraws the rows so getView pushes the new flags into the ListView's checks.
                    adapter.notifyDataSetChanged();
                });

                hbox.addView(selectAll);

                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup
                        .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A 7 dp side margin is added, and the row is inserted as the second child of the
                // dialog's top panel.
                param2.setMargins(Utils.dpToPx(7), 0, Utils.dpToPx(7), 0);
                ((ViewGroup) ((AlertDialog) dialogInterface).findViewById(R.id.topPanel))
                        .addView(hbox, 1, param2);
            }
        });

        return dialog;
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        MultiSelectListPreferenceFix preference = getListPreference();
        if (preference.getEntries() == null || preference.getEntryValues() == null) {
            throw new IllegalStateException("MultiSelectListPreference requires an entries array and an entryValues array.");
        }

        // The selected flags are read at the same index as the entries, so the array must be at
        // least as long as the entries.
        boolean[] values = preference.getSelectedItems();
        for(int i = 0; i < preference.getEntries().length; i++) {
            items.add(new MyItem(preference.getEntryValues()[i], preference.getEntries()[i],
                    values[i]));
        }

        // No click listener is given here; taps are handled by the item-click listener that
        // onCreateDialog sets on the list view.
        builder.setAdapter(new MyAdapter(getContext(), items), null);
        // Starts from the stored values, so entries the user never touches are still in the set
        // that gets committed.
        this.mNewValues.clear();
        if (preference.getValues() != null) {
            this.mNewValues.addAll(preference.getValues());
        }
    }

    public void onDialogClosed(boolean positiveResult) {
        // A positive close with no tap that changed the set leaves the preference untouched.
        if (positiveResult && this.mPreferenceChanged) {
            MultiSelectListPreferenceFix preference = getListPreference();
            if (preference.callChangeListener(this.mNewValues)) {
                preference.setValues(this.mNewValues);
            }
        }
        // Cleared on every close, so a later showing starts unchanged.
        this.mPreferenceChanged = false;
    }

    /**
     * Returning true asks the base class to prepare the dialog window for the soft keyboard used
     * by the search field.
     */
    protected boolean needInputMethod() {
        return true;
    }
}
