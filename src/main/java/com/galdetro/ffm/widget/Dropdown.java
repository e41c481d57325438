/*
 * Binds a spinner to a JsonAdapter and reports selections to a script function. initDropdown
 * reports the starting item once. Later selections are reported with a false first flag. The first
 * field makes the listener skip the callback the spinner fires for the initial setSelection.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.galdetro.ffm.adapters.JsonAdapter;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

public class Dropdown extends AppCompatSpinner {
    public interface OnSelectedListener {
        void onSelected(Object selected, boolean first, AdapterView<?> parent);
    }

    /**
     * Stays true until the item-selected listener runs once. initDropdown passes its current
     * value, so the flag is false on a second init.
     */
    private boolean first = true;

    public Dropdown(Context context) {
        super(context);
    }

    public Dropdown(Context context, int mode) {
        super(context, mode);
    }

    public Dropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Dropdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Dropdown(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public Dropdown(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

    public void initDropdown(Scriptable scope, JsonAdapter list, Object id, BaseFunction listener) {
        setAdapter(list);

        // A script undefined that reached Java as the string "undefined" is treated as no id.
        if ("undefined".equals(id)) {
            id = null;
        }

        // Falls back to the first item. If the list is empty, nothing is selected and the listener
        // is never called here.
        if (id == null && list.getCount() > 0) {
            id = list.getItem(0);
        }

        if (id != null) {
            setSelection(list.getPosition(id));
            listener.call(org.mozilla.javascript.Context.getCurrentContext(), scope, scope, new Object[]{id, first, this});
        }

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the first callback because the initial selection was already reported
                // above with first set to true.
                if (!first) {
                    listener.call(org.mozilla.javascript.Context.getCurrentContext(), scope, scope, new Object[]{parent.getSelectedItem(), false, parent});
                }

                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
