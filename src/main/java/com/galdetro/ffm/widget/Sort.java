/*
 * Shows a horizontally scrolling row of tappable labels that pick the sort column and direction
 * for a FilterableAdapter, and keeps that choice in Preferences as JSON. init must run first,
 * because it stores the Items, restores or derives the selected State and builds one label per
 * visible Item. setAdapter and setState both end in applyData, which marks the active label with a
 * bold arrow and asks the adapter to sort. Tapping a label changes the state, saves it under the
 * id given to init and applies it again.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galdetro.ffm.R;
import com.galdetro.ffm.adapters.FilterableAdapter;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;

import java.io.Serializable;
import java.util.List;

public class Sort extends HorizontalScrollView {

    private List<Item> sorters;
    private FilterableAdapter adapter;
    /**
     * Null until init runs. The click listener changes this object in place rather than replacing
     * it.
     */
    private State selectedState;
    /**
     * Taken from the last Item with a nonzero default direction. It stays null, and
     * defaultDirection stays 0, when no Item declares a default.
     */
    private String defaultDataIndex;
    private State defaultState;
    private Gson gson = new Gson();
    private int defaultDirection;

    /**
     * Gson writes this to Preferences. A direction of 1 shows a down arrow, -1 an up arrow, and 0
     * highlights no label.
     */
    public static class State implements Serializable {
        String sortDataIndex;
        int sortDirection;

        public State() {}

        public State(String dataIndex, int direction) {
            sortDataIndex = dataIndex;
            sortDirection = direction;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            State s = (State) o;
            return s.sortDirection == sortDirection && s.sortDataIndex.equals(sortDataIndex);
        }
    }

    /**
     * One sortable column. dataIndex is the key passed to the adapter, the label comes from name
     * or a string resource, and view is set by init.
     */
    public static class Item {
        String dataIndex;
        String name;
        int resName;
        boolean visible;
        int defaultDirection;
        TextView view;

        public Item(String dataIndex, String name) {
            this.dataIndex = dataIndex;
            this.name = name;
            visible = true;
            defaultDirection = 0;
        }

        public Item(String dataIndex, int nameResource) {
            this.dataIndex = dataIndex;
            this.resName = nameResource;
            visible = true;
            defaultDirection = 0;
        }

        public Item setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * A nonzero value makes this Item the default sort. If several Items set it, the last one
         * in the list wins.
         */
        public Item setDefaultWithDirection(int defaultDirection) {
            this.defaultDirection = defaultDirection;
            return this;
        }

        /**
         * The resource is read only when no literal name was given. init calls this only for
         * visible Items.
         */
        Item prepare(Context ctx) {
            if (name == null)
                name = ctx.getString(resName);
            return this;
        }
    }

    public Sort(Context context) {
        super(context);
    }

    public Sort(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Sort(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns false when no Item declared a default, because defaultState is then null and equals
     * rejects null.
     */
    public boolean inDefaultState() {
        return selectedState.equals(defaultState);
    }

    public void setState(State state) {
        // A null state falls back to a fresh default copy, which is a null index with direction 0
        // when there is no default. It takes effect now only if an adapter is attached; otherwise
        // setAdapter applies it later.
        selectedState = state == null ? new State(defaultDataIndex, defaultDirection) : state;
        if (adapter != null)
            applyData();
    }

    public void setAdapter(FilterableAdapter adapter) {
        this.adapter = adapter;
        applyData();
    }

    /**
     * Needs init to have run, because it reads sorters, their views and selectedState. Only
     * visible Items have views. For example, state ("date", -1) makes the "date" label bold yellow
     * with an up arrow, and every other label plain.
     */
    public void applyData() {
        for (Item item : sorters) {
            if (!item.visible)
                continue;
            if (item.dataIndex.equals(selectedState.sortDataIndex) && selectedState.sortDirection != 0)
                item.view.setText(Utils.fromHtml("<b><font color=yellow>" + item.name + (selectedState.sortDirection == 1 ? " \u2193" : " \u2191") + "</font></b>"));
            else
                item.view.setText(item.name);
        }
        // The adapter is asked to sort even when the direction is 0, and it must be set before
        // this runs.
        adapter.sort(selectedState.sortDataIndex, selectedState.sortDirection);
    }

    /**
     * sortId is the Preferences key for this bar's saved state.
     */
    public void init(List<Item> sorters, String sortId) {
        this.sorters = sorters;

        String loadedState = Preferences.Current.getString(sortId, null);
        // A saved state takes precedence over any Item default.
        if (loadedState != null)
            selectedState = gson.fromJson(loadedState, State.class);

        LinearLayout layout = new LinearLayout(getContext());
        View divider = null;
        for (Item item : sorters) {
            // The default is read before the visibility check, so a hidden Item can still be the
            // default.
            if (item.defaultDirection != 0) {
                defaultDataIndex = item.dataIndex;
                defaultDirection = item.defaultDirection;
                defaultState = new State(defaultDataIndex, defaultDirection);
                if (loadedState == null)
                    selectedState = new State(defaultState.sortDataIndex, defaultState.sortDirection);
            }
            if (!item.visible)
                continue;
            item.prepare(getContext());
            // The view is inflated without a parent, so layout params are set explicitly, with the
            // height taken from the filterBarSize dimension.
            item.view = (TextView) LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_spinner_dropdown_item, null);
            item.view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getContext().getResources().getDimensionPixelSize(R.dimen.filterBarSize)));
            item.view.setText(item.name);
            // Tapping another label selects it with direction 1. Tapping the active label at 1
            // switches it to -1, and at -1 returns to the default. With default ("name", 1): tap
            // date gives ("date", 1), again gives ("date", -1), again gives ("name", 1).
            item.view.setOnClickListener(view -> {
                if (item.dataIndex.equals(selectedState.sortDataIndex)) {
                    if (selectedState.sortDirection == 1)
                        selectedState.sortDirection = -1;
                    else if (selectedState.sortDirection == -1) {
                        selectedState.sortDataIndex = defaultDataIndex;
                        selectedState.sortDirection = defaultDirection;
                    }
                } else {
                    selectedState.sortDataIndex = item.dataIndex;
                    selectedState.sortDirection = 1;
                }
                // The state is saved on every tap, before it is applied.
                Preferences.Current.putString(sortId, gson.toJson(selectedState));
                applyData();
            });
            layout.addView(item.view);

            // A 1dp white divider follows each label. The last one is removed below, so dividers
            // sit only between labels.
            divider = new View(getContext());
            divider.setBackgroundColor(Color.WHITE);
            divider.setLayoutParams(new FrameLayout.LayoutParams(Utils.dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(divider);
        }
        // no divider after the last item
        if (divider != null)
            layout.removeView(divider);
        addView(layout);
        // With neither a saved state nor a default, an empty State (null index, direction 0) keeps
        // applyData from reading null.
        if (selectedState == null)
            selectedState = new State();
    }
}
