/*
 * Shows a multi-choice dialog for a MultiSelectListStatePreference and writes the chosen entries
 * back as a script array. onPrepareDialogBuilder builds one MyItem per entry and seeds mNewValues
 * with the ids already stored. onCreateDialog wires list clicks, and when the dialog shows it adds
 * a search box and a select-all box if there are more than five entries. Clicks, select-all and
 * the filter all share the same MyItem objects and mNewValues, and mPreferenceChanged records
 * whether that set changed. onDialogClosed turns the set into an array of id/name/score objects,
 * but only on a positive close after a change.
 */
package androidx.preference;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galdetro.ffm.common.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class MultiSelectListStatePreferenceDialogFragment extends PreferenceDialogFragmentCompat
{
    /**
     * Ids (entry values as strings) currently chosen; this set, not MyItem.selected, decides what
     * onDialogClosed saves.
     */
    private Set<String> mNewValues = new HashSet<>();
    /**
     * Set when a click or select-all changes mNewValues and cleared at every close, so pressing OK
     * without changes writes nothing.
     */
    private boolean mPreferenceChanged;
    /**
     * Stays null unless the dialog has more than five entries, because only then is the search row
     * built.
     */
    private CheckBox selectAll;

    /**
     * Master list handed to the adapter; the filter keeps references to these same objects, so
     * selection survives filtering.
     */
    private List<MyItem> items = new ArrayList<>();

    /**
     * Raised while updateSelectAllState sets the checkbox from code, so its listener does not
     * treat that as a user toggle and flip every visible item.
     */
    private boolean stopEvent = false;

    /**
     * One dialog row: id is the entry value saved on close, name is the label and may hold HTML,
     * and selected mirrors the row's check state.
     */
    public class MyItem
    {
        CharSequence id;
        CharSequence name;
        boolean selected;

        MyItem(CharSequence id, CharSequence name, boolean selected)
        {
            this.id = id;
            this.name = name;
            this.selected = selected;
        }

        void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public CharSequence getHtml()
        {
            return Utils.fromHtml(name.toString());
        }

        @Override
        public String toString()
        {
            return name.toString();
        }
    }

    /**
     * Stores the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find its preference.
     */
    public static MultiSelectListStatePreferenceDialogFragment newInstance(String key)
    {
        MultiSelectListStatePreferenceDialogFragment fragment = new MultiSelectListStatePreferenceDialogFragment();
        Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    private MultiSelectListStatePreference getListPreference()
    {
        return (MultiSelectListStatePreference) getPreference();
    }

    /**
     * Adapter over the current, possibly filtered, list; publishResults replaces arrayList while
     * mOriginalValues keeps the full list.
     */
    public class MyAdapter extends BaseAdapter implements Filterable
    {
        List<MyItem> arrayList;
        List<MyItem> mOriginalValues; // Original Values
        LayoutInflater inflater;
        private Filter filter;

        public MyAdapter(Context context, List<MyItem> arrayList)
        {
            this.arrayList = arrayList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Returns the row position, not a stable id; positions shift whenever the filter
            // changes the list.
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup)
        {
            // Reuses the recycled row; the root of the built-in multichoice layout is a TextView,
            // which the cast below relies on.
            if (convertView == null)
                convertView = inflater.inflate(android.R.layout.select_dialog_multichoice, null);
            // The list view tracks checks by position, so each bind re-applies the item's own
            // flag; after filtering, position 0 may hold a different item than before.
            MyItem item = (MyItem) getItem(i);

            ((AlertDialog)getDialog()).getListView().setItemChecked(i, item.selected);

            ((TextView) convertView).setText(item.getHtml());
            return convertView;
        }

        @Override
        public Filter getFilter()
        {
            if (filter == null)
            {
                filter = new Filter()
                {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint)
                    {
                        FilterResults oReturn = new FilterResults();
                        List<MyItem> results = new ArrayList<>();
                        // The full list is copied once, on the first filter call while arrayList
                        // is still unfiltered, and later calls filter from that copy.
                        if (mOriginalValues == null)
                            mOriginalValues = new ArrayList<>(arrayList);
                        // An empty or null query restores every item.
                        if (constraint == null || constraint.length() == 0)
                        {
                            oReturn.count = mOriginalValues.size();
                            oReturn.values = mOriginalValues;
                        }
                        else
                        {
                            for (int i = 0; i < mOriginalValues.size(); i++)
                            {
                                MyItem p = mOriginalValues.get(i);
                                // Case-insensitive substring match on the raw name, so markup in
                                // it can match too; for example, query "ab" keeps both "Cab" and
                                // "ABC".
                                if (StringUtils.containsIgnoreCase(p.name, constraint))
                                    results.add(p);
                            }
                            oReturn.count = results.size();
                            oReturn.values = results;
                        }
                        return oReturn;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results)
                    {
                        // Swaps the visible list; getCount and getItem then index into the
                        // filtered results.
                        arrayList = (List<MyItem>) results.values;
                        notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }
    }

    /**
     * The checkbox shows whether anything is selected at all, not whether every item is.
     */
    public void updateSelectAllState()
    {
        if (selectAll != null)
        {
            stopEvent = true;
            selectAll.setChecked(!mNewValues.isEmpty());
            stopEvent = false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);

        // view shown when the list has no items
        TextView emptyView = new TextView(getContext());
        emptyView.setText(com.galdetro.ffm.R.string.MTK_MultiSelectListStatePreferenceDialogFragment_Empty);

        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(4);
        // Multiple choice mode makes the list view keep per-position check marks, which the click
        // handler reads back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Goes through the adapter so the position maps to the filtered item; the list view
            // has already toggled the check before this listener runs.
            MyItem item = (MyItem) listView.getAdapter().getItem(position);
            item.setSelected(listView.isItemChecked(position));
            // The |= keeps the flag set once any change has happened; add or remove returns false
            // when the id was already in or out of the set.
            if (item.selected)
                mPreferenceChanged |= mNewValues.add(item.id.toString());
            else
                mPreferenceChanged |= mNewValues.remove(item.id.toString());
            updateSelectAllState();
        });

        dialog.setOnShowListener(dialogInterface -> {
            TextView titleView = dialog.findViewById(R.id.alertTitle);
            if (titleView != null)
                titleView.setSingleLine(false);

            // The search and select-all row is added only for more than five entries: six entries
            // get it, five do not.
            if (getListPreference().getEntries().length > 5)
            {
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);

                EditText searchText = new EditText(getContext());
                searchText.setHint(com.galdetro.ffm.R.string.MTK_MultiSelectListStatePreferenceDialogFragment_Search);
                searchText.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        ((Filterable) listView.getAdapter()).getFilter().filter(s);
                        // Filtering runs asynchronously, so this refresh relies on mNewValues,
                        // which the filter does not change.
                        updateSelectAllState();
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    }
                });
                searchText.setOnFocusChangeListener((view, b) -> {
                    if (b)
                    {
                        // Clears the window flags that keep the soft keyboard away from the
                        // dialog, so the search box can receive typed input.
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        view.requestFocus();
                    }
                });
                // Zero width with weight 1 lets the search box take all the space to the left of
                // the select-all checkbox.
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.weight = 1;
                layout.addView(searchText, layoutParams1);
                selectAll = new CheckBox(getContext());
                selectAll.setChecked(!mNewValues.isEmpty());
                // Acts only on the items the adapter currently shows, so with a search active only
                // matching entries are selected or cleared.
                selectAll.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (stopEvent)
                        return;
                    MyAdapter adapter = (MyAdapter) listView.getAdapter();
                    for (int i = 0; i < adapter.getCount(); i++)
                    {
                        MyItem item = (MyItem) adapter.getItem(i);
                        item.setSelected(isChecked);
                        if (isChecked)
                            mNewValues.add(item.id.toString());
                        else
                            mNewValues.remove(item.id.toString());

                        // Marked as changed for each visible item, even if its id was already in
                        // the set; with nothing visible the flag keeps its old value.
                        mPreferenceChanged = true;
                    }
                    // Redraws the rows so getView pushes the new flags into the list view's check
                    // marks.
                    adapter.notifyDataSetChanged();
                });
                layout.addView(selectAll);

                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams2.setMargins(com.galdetro.ffm.common.Utils.dpToPx(7), 0, com.galdetro.ffm.common.Utils.dpToPx(7), 0);

                ViewGroup topPanel = ((AlertDialog) dialogInterface).findViewById(R.id.topPanel);
                // Index 1 places the row right after the first child of the dialog's title panel.
                topPanel.addView(layout, 1, layoutParams2);
            }
        });

        return dialog;
    }

    @Override
    protected boolean needInputMethod()
    {
        // Tells the base dialog fragment to ask for the soft keyboard, which the search box needs.
        return true;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        MultiSelectListStatePreference preference = getListPreference();
        // Both arrays are needed to build rows; entries, entry values and the selected flags are
        // read by the same index, up to the length of entries.
        if (preference.getEntries() == null || preference.getEntryValues() == null)
        {
            throw new IllegalStateException("MultiSelectListPreference requires an entries array and an entryValues array.");
        }

        boolean[] selected = preference.getSelectedItems();

        for (int i = 0; i < preference.getEntries().length; i++)
            items.add(new MyItem(preference.getEntryValues()[i], preference.getEntries()[i], selected[i]));

        // No click listener is given here; clicks are handled by the list view listener set in
        // onCreateDialog.
        builder.setAdapter(new MyAdapter(getContext(), items), null);

        // Rebuilds the chosen set from the stored value, which is iterated as objects whose "id"
        // is kept; a null stored value leaves the set empty.
        mNewValues.clear();
        if (preference.getValues() != null)
        {
            for (NativeObject value : (Iterable<NativeObject>) preference.getValues())
                mNewValues.add(value.get("id", value).toString());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult && mPreferenceChanged)
        {
            MultiSelectListStatePreference preference = getListPreference();
            // Starts empty. Slots are then filled from index 0 in entry order.
            NativeArray values = new NativeArray(0);
            // j counts only chosen entries, so the array stays dense: entry values [a, b, c] with
            // chosen {c, a} give index 0 = a and index 1 = c, in entry order, not click order.
            int j = 0;
            for (int i = 0; i < preference.getEntryValues().length; i++)
            {
                if (mNewValues.contains(preference.getEntryValues()[i]))
                {
                    NativeObject item = new NativeObject();
                    item.put("id", item, preference.getEntryValues()[i].toString());
                    item.put("name", item, preference.getEntries()[i].toString());
                    // Score is copied only when the preference has a scores array, read at the
                    // same index as the entry.
                    if (preference.getEntryScores() != null)
                        item.put("score", item, preference.getEntryScores()[i]);
                    values.put(j, values, item);
                    j++;
                }
            }

            // The listener can veto the change; if it does, the stored values stay as they were.
            if (preference.callChangeListener(values))
                preference.setValues(values);
        }
        // Reset on every close, including cancel, so the next opening starts clean.
        mPreferenceChanged = false;
    }
}
