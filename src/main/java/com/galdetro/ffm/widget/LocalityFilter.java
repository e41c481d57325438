/*
 * A spinner whose touches open a LocalityDialog instead of a dropdown, passing the subclass's two
 * table names and the current selection. A confirmed result becomes the selected set and is
 * reported to the listener stored by setOnItemSelectedListener.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.galdetro.ffm.dialog.LocalityDialog;

import java.util.Set;

public abstract class LocalityFilter extends AppCompatSpinner {
    private boolean visible = false;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private Set<String> selectedItems = null;

    public LocalityFilter(final Context context) {
        super(context);

        setOnTouchListener((v, event) -> {
            // Every touch event is consumed; the flag lets only the first one open a dialog until
            // its callback resets it.
            if (visible)
                return true;

            visible = true;

            new LocalityDialog(getLocalityTable(), getFilterTable(), selectedItems, (selectedItems, which) -> {
                if (selectedItems != null) {
                    // An empty set is stored as null; a null result leaves the selection
                    // unchanged, and the filter can be opened again either way.
                    LocalityFilter.this.selectedItems = selectedItems.size() == 0 ? null : selectedItems;
                    itemSelectedListener.onItemSelected(null, null, 0, 0);
                }

                visible = false;
            }).show(context);

            return true;
        });
    }

    abstract String getLocalityTable();

    abstract String getFilterTable();

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public Object getSelectedItem() {
        return selectedItems;
    }

    @SuppressWarnings("unchecked")
    public void setSelection(Object sel) {
        selectedItems = (Set<String>) sel;
        setSelection(1);
    }
}
