/*
 * Lists legal entities from a JavaScript array in a RecyclerView, one row per entity. filter
 * rebuilds the visible list from the original data, keeping the first matching row for each
 * LegalEntityID plus every "Fixed" row, then calls sort and notifies the view. sort puts Fixed
 * rows first, BlockSort rows next, and orders the rest by the column and direction held in the
 * base class. Each ViewHolder fills its row from a JSON layout through the activity's script proxy
 * and opens the entity in MainActivity on click.
 */
package com.galdetro.ffm.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.LegalActivity;
import com.galdetro.ffm.MainActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class LegalAdapter extends FilterableAdapter<LegalAdapter.ViewHolder, NativeObject> {

    public LegalAdapter(NativeArray data) {
        super(data);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.legal_item, parent,false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void sort(List<NativeObject> data) {
        // Nothing is reordered until both a sort column and a non-zero direction are set.
        if (sortDataIndex == null || sortDirection == 0) {
            return;
        }

        Collections.sort(data, (a, b) -> {
            // Collections.sort is stable, so Fixed rows, which compare equal to each other, keep
            // their current relative order.
            if (a.containsKey("Fixed")) return b.containsKey("Fixed") ? 0 : -1;
            if (b.containsKey("Fixed")) return 1;
            // BlockSort rows come next, kept in the order filter built them.
            if (a.containsKey("BlockSort")) return b.containsKey("BlockSort") ? 0 : -1;
            if (b.containsKey("BlockSort")) return 1;

            @SuppressWarnings("unchecked")
            Comparable<Object> aColumn = (Comparable<Object>)getValue(a, sortDataIndex);
            @SuppressWarnings("unchecked")
            Comparable<Object> bColumn = (Comparable<Object>)getValue(b, sortDataIndex);

            // Direction 1 sorts ascending with missing values first; any other non-zero direction
            // sorts descending with missing values last.
            if (aColumn == null && bColumn == null) {
                return 0;
            } else if (sortDirection == 1) {

                if (aColumn == null) return -1;
                if (bColumn == null) return 1;

                return aColumn.compareTo(bColumn);
            } else {
                if (aColumn == null) return 1;
                if (bColumn == null) return -1;

                return bColumn.compareTo(aColumn);
            }
        });
    }

    @Override
    public void filter(Map<String, Object> criteria) {
        // The visible list is emptied and refilled from getOriginalData on each call.
        getData().clear();
        Set<Object> added = new HashSet<>();

        for(NativeObject item : getOriginalData()) {
            Object key = item.get("LegalEntityID");

            boolean fixed = item.containsKey("Fixed");
            // A non-fixed row is a candidate only if no earlier row has claimed its LegalEntityID;
            // fixed rows skip both this check and the criteria.
            boolean match = fixed || !added.contains(key);

            // Fixed items are shown regardless of the criteria
            if (match && !fixed) {
                for (Map.Entry<String, Object> crit : criteria.entrySet()) {
                    String name = crit.getKey();

                    // A Set criterion passes when the item's value, as a string, is in the set: a
                    // Status of 2 passes the set {"1","2"}.
                    if (crit.getValue() instanceof Set) {
                        @SuppressWarnings("unchecked")
                        Set<String> value = (Set<String>)crit.getValue();

                        String status = String.valueOf(item.get(name));

                        if (!value.contains(status)) {
                            match = false;
                            break;
                        }
                    } else if (name.contains("|")) {
                        boolean find = false;

                        for (String searchField : StringUtils.split(name, '|')) {
                            Object field = item.get(searchField);

                            if (field != null && StringUtils.containsIgnoreCase(field.toString(), (String)crit.getValue())) {
                                find = true;
                                break;
                            }
                        }

                        if (!find) {
                            match = false;
                            break;
                        }
                    } else {
                        Object field = item.get(name);

                        // Any other criterion needs an equal field value; a missing field fails.
                        if (field == null || !field.equals(crit.getValue())) {
                            match = false;
                            break;
                        }
                    }
                }
            }

            if (match) {
                added.add(key);
                getData().add(item);
            } else if (!criteria.containsKey("VisitDay")) {
                added.add(key);
            }
        }

        sort(getData());
        notifyDataSetChanged();
    }

    /**
     * Row holder whose context, taken from the base holder, is the hosting LegalActivity.
     */
    public static class ViewHolder extends BaseViewHolder<LegalActivity> {
        @BindView(R.id.item) LinearLayout item;
        @BindView(R.id.status) StatusIndicator status;
        @BindView(R.id.content) DynamicLayout content;

        /**
         * Set by bind and read by the click handler.
         */
        private Map data;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);

            // A layout that fails to load is logged and shown as an error inside the row, and the
            // holder is still created.
            try {
                content.inflate(Utils.getLayout("legal_item.json"));
            } catch (Exception e) {
                Exceptions.log(e);
                content.setError(e);
            }

            item.setOnClickListener(OnSingleClickListener.wrap(iv -> {
                Bundle bundle = new Bundle();
                bundle.putInt("EmployeeId", context.getEmployeeId());
                bundle.putString("VisitDay", context.getVisitDay());

                if (data.get("LegalEntityID") != null) {
                    // LegalId is put only when the row has a LegalEntityID, and its text must
                    // parse as an int.
                    bundle.putInt("LegalId", Integer.parseInt(data.get("LegalEntityID").toString()));
                }

                // The adapter position is passed one-based.
                MainActivity.start(context, bundle, getBindingAdapterPosition() + 1);
            }));
        }

        public void bind(Map data) {
            this.data = data;

            context.getScriptProxy().applyItemData(data, content);

            // Rows without a Status hide the indicator; otherwise the second argument is true
            // whenever IsCompleted is anything but 1.
            if (data.get("Status") == null) {
                status.setVisibility(View.GONE);
            } else {
                status.setVisibility(View.VISIBLE);

                status.state(Integer.parseInt(data.get("Status").toString()),
                        Integer.parseInt(data.get("IsCompleted").toString()) != 1);
            }
        }

        /**
         * Fades the status indicator from alpha 1 to 0.2 and back twice, 200 ms per pass, four
         * passes and about 800 ms in all, ending fully opaque.
         */
        public void blink() {
            Animation animation = new AlphaAnimation(1, 0.2f);
            animation.setDuration(200);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(3);

            status.startAnimation(animation);
        }
    }
}
