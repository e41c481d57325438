/*
 * Shows customer rows in a RecyclerView from a script data array, each with a script-driven layout
 * and a status indicator derived from the customer's fields. Each row holder reports clicks with
 * only its adapter position. The adapter's own listener turns that position into the customer map
 * and passes it to the caller's listener, or opens CustomerAdapter's bottom sheet on a long click.
 * Filtering and sorting are delegated to CustomerAdapter's static helpers, and item ids come from
 * each customer's CustomerID.
 */
package com.galdetro.ffm.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.AdditionalCustomerActivity;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class AdditionalCustomerAdapter extends SelectableAdapter<AdditionalCustomerAdapter.ViewHolder, NativeObject> {
    private ClickListener clickListener;

    public AdditionalCustomerAdapter(NativeArray data, ClickListener clickListener) {
        super(data);
        this.clickListener = clickListener;
    }

    @Override
    public void filter(Map<String, Object> itemData) {
        CustomerAdapter.filter(this, itemData);
    }

    @Override
    public void sort(List<NativeObject> data) {
        CustomerAdapter.sort(this);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.customer_item, parent, false);
        return new ViewHolder(v, new AdditionalCustomerAdapter.ClickListener() {
            @Override
            public void onItemClicked(Map item, int position) {
                // Clicks that arrive while the row is being removed or rebound report NO_POSITION
                // and are dropped instead of indexing the data set.
                if (position == RecyclerView.NO_POSITION) return;
                clickListener.onItemClicked(mDataset.get(position), position);
            }

            @Override
            public boolean onItemLongClicked(Map item, int position) {
                if (position == RecyclerView.NO_POSITION) return false;
                // The row view's context is cast to BaseActivity, so the list must be hosted by
                // one.
                return CustomerAdapter.showBottomSheetDialog((BaseActivity) v.getContext(), mDataset.get(position));
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mDataset.get(position), isSelected(getItemId(position)));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public long getItemId(int position) {
        // CustomerID may be any Number type; it is widened to long and used as the selection key
        // in onBindViewHolder.
        return ((Number) mDataset.get(position).get("CustomerID")).longValue();
    }

    public AdditionalCustomerAdapter.ClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Linear scan over all rows; returns -1 when no row has that CustomerID.
     */
    public int findPositionById(long customerId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == customerId) return i;
        }
        return -1;
    }

    public interface ClickListener {
        void onItemClicked(Map item, int position);
        boolean onItemLongClicked(Map item, int position);
    }

    public static class ViewHolder extends BaseViewHolder<AdditionalCustomerActivity> implements View.OnClickListener, View.OnLongClickListener {
        @BindView(R.id.content)
        DynamicLayout content;
        @BindView(R.id.item)
        View item;
        @BindView(R.id.status)
        StatusIndicator status;

        private ClickListener clickListener;

        public ViewHolder(@NonNull View view, ClickListener clickListener) {
            super(view);
            this.clickListener = clickListener;

            // Views must be bound before content is used below, because the annotated fields are
            // null until then.
            ButterKnife.bind(this, view);

            try {
                content.inflate(Utils.getLayout("customers_item.json"));
            } catch (Exception e) {
                // A broken layout definition does not stop the holder from being built; the error
                // is shown inside the row and the click listeners are still attached.
                Exceptions.log(e);
                content.setError(e);
            }
            item.setOnLongClickListener(AdditionalCustomerAdapter.ViewHolder.this);
            item.setOnClickListener(AdditionalCustomerAdapter.ViewHolder.this);
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void bind(Map customer, boolean itemSelected) {
            context.getScriptProxy().applyItemData(customer, content);

            // Status must be present. A Status of "3" shows the parsed DocumentStatus, so "5"
            // gives state 5. Any other Status starting with '2', such as "21", gives state 15.
            // Anything else shows 30 when selected and 0 otherwise.
            if (customer.get("Status").equals("3")) {
                status.state(Integer.parseInt(customer.get("DocumentStatus").toString()), false);
            } else if (customer.get("Status").toString().charAt(0) == '2') {
                status.state(15, false);
            } else {
                status.state(itemSelected ? 30 : 0, false);
            }
        }

        @Override
        public void onClick(View v) {
            // The item is passed as null; the adapter's listener looks the customer up by position
            // instead.
            if(clickListener != null) clickListener.onItemClicked(null, getBindingAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if(clickListener != null) return clickListener.onItemLongClicked(null, getBindingAdapterPosition());
            return false;
        }
    }
}
