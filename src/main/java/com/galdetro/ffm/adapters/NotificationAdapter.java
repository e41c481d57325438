/*
 * Shows push notifications from a JavaScript array in a RecyclerView. filter keeps the rows whose
 * fields match every criterion as strings and passes them to setDiff. Each row's ID is its
 * PushNotificationID, which openNotification uses to find a row and hand it to the activity.
 * setReaded marks a row read in place and redraws it.
 */
package com.galdetro.ffm.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.NotificationActivity;
import com.galdetro.ffm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class NotificationAdapter extends FilterableAdapter<NotificationAdapter.ViewHolder, NativeObject> {
    public NotificationAdapter(NativeArray data) {
        super(data);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.notification_item, parent,false);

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
    public long getItemId(int position) {
        return getItemId(mDataset, position);
    }

    @Override
    public long getItemId(List<NativeObject> data, int position) {
        NativeObject item = data.get(position);

        // The property must hold a number; it is widened to long.
        return ((Number)item.get("PushNotificationID", item)).longValue();
    }

    @Override
    public void filter(Map<String, Object> key) {
        List<NativeObject> filtered = new ArrayList<>();

        for (NativeObject item : getOriginalData()) {
            boolean matches = true;

            for(Map.Entry<String, Object> crit: key.entrySet()) {
                Object value = item.get(crit.getKey());

                // Every criterion must match, and a missing field fails. The field's string form
                // is compared with the criterion value, so only String criteria can ever match.
                if (value == null || !value.toString().equals(crit.getValue())) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                filtered.add(item);
            }
        }

        setDiff(filtered);
    }

    /**
     * Clicks hand the bound notification and its current adapter position to the
     * NotificationActivity held in context.
     */
    public class ViewHolder extends BaseViewHolder<NotificationActivity> {
        @BindView(R.id.item) LinearLayout item;
        @BindView(R.id.content) TextView content;

        private NativeObject data;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);

            item.setOnClickListener(iv -> context.openNotification(data, getBindingAdapterPosition()));
        }

        public void bind(NativeObject data) {
            this.data = data;

            context.getScriptProxy().applyItemData(data, content);
        }
    }

    public void openNotification(NotificationActivity activity, long id) {
        // Every position whose ID equals id is opened, not only the first.
        for(int i = 0; i < mDataset.size(); i++ ) {
            if (getItemId(i) == id) {
                activity.openNotification(mDataset.get(i), i);
            }
        }
    }

    public void setReaded(int position) {
        NativeObject push = mDataset.get(position);

        // Changes the JavaScript object itself, so any list holding the same object sees IsReaded
        // as 1; notifyItemChanged then rebinds only that row.
        push.put("IsReaded", push, 1);

        notifyItemChanged(position);
    }
}
