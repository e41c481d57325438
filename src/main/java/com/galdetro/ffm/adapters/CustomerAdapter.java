/*
 * Shows customer records held as Rhino NativeObjects in a RecyclerView, keeping one row per
 * CustomerID, and supplies static filter and sort helpers that any FilterableAdapter over
 * NativeObject can call. The constructor keeps every record in mOriginalDataset but only the first
 * record for each CustomerID in mDataset. filter rebuilds mDataset from the original list, then
 * sorts it and notifies the view. Each row is a CustomerViewHolder whose content comes from a JSON
 * layout filled by the activity's script proxy. A tap starts a visit or asks for a sync first, and
 * a long press opens the action sheet built by showBottomSheetDialog.
 */
package com.galdetro.ffm.adapters;

import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.CustomerActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.VisitActivity;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class CustomerAdapter extends FilterableAdapter<CustomerAdapter.ViewHolder, NativeObject> {
    @Override
    public long getItemId(int position) {
        // Stable ids rely on this value. The constructor and filter keep CustomerID unique within
        // mDataset, so no two rows share an id, and it may be negative.
        return Long.parseLong(mDataset.get(position).get("CustomerID").toString());
    }

    /**
     * Returns true once the sheet is shown and false only for a null customer. The long-click
     * listener returns this value, so a null customer leaves the long press unconsumed.
     */
    public static boolean showBottomSheetDialog(BaseActivity context, NativeObject customer) {
        if (customer != null) {
            List<String> items = new ArrayList<>();

            items.add(context.getString(R.string.MTK_CustomerAdapter_GetDirection));

            // The details and delete entries are offered only when the host is a CustomerActivity.
            // Directions and Share are always offered.
            if (context instanceof CustomerActivity) {
                // ?1 is the employee, ?2 the customer and ?3 the status limit of 10. Any returned
                // row enables the details entry. A task matches when it is tied to this employee
                // and customer or left open, has no card, and has no row with this customer's
                // CustomerID negated for the same employee. The MobileDocuments columns from the
                // LEFT JOIN do not change whether a row comes back.
                Cursor cursor = Database.query("SELECT tr.TaskID, md.MobileID " +
                                "FROM TaskRelations tr LEFT JOIN MobileDocuments md ON md.CustomerID = ?2 " +
                                "AND md.Status <= ?3 AND md.TaskID = tr.TaskID WHERE " +
                                "(tr.CustomerID = ?2 OR tr.CustomerID IS NULL) AND " +
                                "(tr.EmployeeID = ?1 OR tr.EmployeeID IS NULL) AND tr.CardID IS NULL AND NOT " +
                                "EXISTS(SELECT 1 FROM TaskRelations ts WHERE ts.TaskID = tr.TaskID AND ts.CardID IS NULL " +
                                "AND ts.CustomerID < 0 AND ABS(ts.CustomerID) = ?2 AND ts.EmployeeID = ?1)",
                        context.getEmployeeId(), customer.get("CustomerID"), 10);
                if (cursor.moveToFirst())
                    items.add(context.getString(R.string.MTK_CustomerAdapter_CustomerDetails));

                cursor.close();

                // Only customers flagged AdditionalCustomer "1" whose Status is below 10 can be
                // removed.
                if (customer.get("AdditionalCustomer") != null && customer.get("AdditionalCustomer").toString().equals("1") && Integer.parseInt(customer.get("Status").toString()) < 10)
                    items.add(context.getString(R.string.MTK_CustomerAdapter_DeleteUnscheduledCustomer));
            }

            items.add(context.getString(R.string.MTK_CustomerAdapter_Share));

            if (items.size() > 0) {
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
                ListView listView = new ListView(context);
                // Actions are matched by label text, not by position, because the list length
                // varies. For example, Share sits at index 1 with no optional entries and at index
                // 3 with both.
                listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                    if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_GetDirection))) {
                        if (customer.get("Latitude") == null || customer.get("Longitude") == null)
                            Toast.makeText(context, context.getString(R.string.MTK_CustomerAdapter_MissingCoordinates), Toast.LENGTH_LONG).show();
                        else
                            Utils.openExternalMap(context, Double.parseDouble(customer.get("Latitude").toString()), Double.parseDouble(customer.get("Longitude").toString()), customer.get("CustomerName").toString());
                    } else if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_CustomerDetails))) {
                        CustomerActivity.editCustomer(context, Integer.parseInt(customer.get("CustomerID").toString()));
                    } else if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_DeleteUnscheduledCustomer))) {
                        // After the row is deleted from AdditionalCustomers, the script proxy is
                        // reloaded so the list is rebuilt without that customer.
                        Database.exec("DELETE FROM AdditionalCustomers WHERE EmployeeID = ? AND CustomerID = ?", context.getEmployeeId(), customer.get("CustomerID"));
                        context.getScriptProxy().reload();
                    } else if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_Share))) {
                        // The share text comes from the script's getShareText function as HTML and
                        // is sent as plain text through a chooser.
                        String text = (String) context.getScriptProxy().callFunction("getShareText", customer);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, Utils.fromHtml(text).toString());
                        intent.setType("text/plain");
                        context.startActivity(Intent.createChooser(intent, null));
                    }
                    // The sheet is dismissed after every action, including one whose label matched
                    // none of the branches.
                    bottomSheetDialog.dismiss();
                });
                listView.setAdapter(new ArrayAdapter<String>(context, R.layout.call_list_item, R.id.label, items) {
                    @NonNull
                    @Override
                    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        // Each row's icon is chosen by the same label comparison the click handler
                        // uses.
                        if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_GetDirection)))
                            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_navigation_black_24dp);
                        else if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_CustomerDetails)))
                            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_edit_black_24dp);
                        else if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_DeleteUnscheduledCustomer)))
                            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_clear_black_24dp);
                        else if (items.get(position).equals(context.getString(R.string.MTK_CustomerAdapter_Share)))
                            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_baseline_share_24);
                        return view;
                    }
                });
                bottomSheetDialog.setContentView(listView);
                bottomSheetDialog.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Adds nothing to the base holder. onCreateViewHolder in this class always builds a
     * CustomerViewHolder instead.
     */
    public static class NonCustomerViewHolder extends ViewHolder {
        NonCustomerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ViewHolder extends BaseViewHolder<CustomerActivity> {
        @BindView(R.id.item)
        View item;
        @BindView(R.id.status)
        StatusIndicator status;

        /**
         * The row map handed to bind. The listeners read it lazily, so it must be set before any
         * click.
         */
        protected Map data;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The long press acts on the nested Customer object of the row map, not on the row
            // itself.
            item.setOnLongClickListener(v -> showBottomSheetDialog(((BaseActivity) itemView.getContext()), (NativeObject) data.get("Customer")));
            // This default tap opens a visit with customer id 0 at the one-based adapter position.
            // CustomerViewHolder replaces this listener.
            item.setOnClickListener(OnSingleClickListener.wrap((view) -> VisitActivity.start(context, ((CustomerActivity) context).getEmployeeId(), 0, 0, getBindingAdapterPosition() + 1)));
        }

        public void bind(Map data) {
            this.data = data;
            // Resets the indicator to state -1. A subclass bind then sets the real state.
            status.state(-1, false);
        }

        public void blink() {
            // Fades from full alpha to 0.2 and back twice. That is four 200 ms passes, 800 ms in
            // all, and the reverse mode ends on full opacity.
            Animation animation = new AlphaAnimation(1.0f, 0.2f);
            animation.setDuration(200);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(3);
            status.startAnimation(animation);
        }
    }

    /**
     * Records are deduplicated by CustomerID equality. For ids 5, 7, 5 in that order, mDataset
     * holds the first 5 and the 7, while mOriginalDataset holds all three for later filtering.
     */
    public CustomerAdapter(NativeArray customers) {
        setHasStableIds(true);
        Set<Object> ids = new HashSet<>();

        for (NativeObject customer : (Iterable<NativeObject>) customers) {
            Object customerID = customer.get("CustomerID");
            if (!ids.contains(customerID)) {
                mDataset.add(customer);
                ids.add(customerID);
            }
            mOriginalDataset.add(customer);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item, parent, false);
        // viewType is ignored, so every row uses the customer_item layout.
        return new CustomerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Map customer = mDataset.get(position);
        viewHolder.bind(customer);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void filter(Map<String, Object> params) {
        filter(this, params);
    }

    @Override
    public void sort(List<NativeObject> dataset) {
        // The argument is ignored; the helper always sorts this adapter's mDataset in place.
        sort(this);
    }

    /**
     * Does nothing unless a sort key is set and the direction is nonzero. Rows carrying a Fixed
     * key are placed ahead of others. With direction 1, values 3, null, 1 sort to null, 1, 3. With
     * any other nonzero direction they sort to 3, 1, null.
     */
    public static <T extends RecyclerView.ViewHolder> void sort(FilterableAdapter<T, NativeObject> adapter) {
        if (adapter.sortDataIndex != null && adapter.sortDirection != 0)
            Collections.sort(adapter.mDataset, (c1, c2) -> {
                if (c1.containsKey("Fixed"))
                    return -1;

                if (c2.containsKey("Fixed"))
                    return 1;

                Comparable item1 = (Comparable) adapter.getValue(c1, adapter.sortDataIndex);
                Comparable item2 = (Comparable) adapter.getValue(c2, adapter.sortDataIndex);

                if (item1 == null && item2 == null)
                    return 0;

                if (adapter.sortDirection == 1) {
                    if (item1 == null)
                        return -1;
                    if (item2 == null)
                        return 1;
                    return item1.compareTo(item2);
                }

                if (item1 == null)
                    return 1;
                if (item2 == null)
                    return -1;
                return item2.compareTo(item1);
            });
    }

    /**
     * Rebuilds the visible list from the original data. A row passes only if every param matches:
     * a Set param needs the string form of the value in the set; a key containing "|" needs any
     * listed field to contain the text, ignoring case; any other key needs an equal value. Each
     * CustomerID appears at most once, except for Fixed rows.
     */
    public static <T extends RecyclerView.ViewHolder> void filter(FilterableAdapter<T, NativeObject> adapter, Map<String, Object> params) {
        adapter.getData().clear();

        Set<Object> ids = new HashSet<>();

        for (NativeObject data : adapter.getOriginalData()) {
            Object id = data.get("CustomerID");
            // Fixed rows are always shown and skip the filter checks
            boolean visible = data.containsKey("Fixed") || !ids.contains(id);
            if (visible && !data.containsKey("Fixed"))
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();

                    Object val = entry.getValue();
                    // The Set branch has no early exit, so later params are still checked but
                    // cannot make the row visible again.
                    if (val instanceof Set)
                        visible = visible && ((Set) val).contains(String.valueOf(adapter.getValue(data, key)));
                    else if (key.contains("|")) {
                        boolean contains = false;
                        for (String k : StringUtils.split(key, '|')) {
                            Object dataValue = adapter.getValue(data, k);
                            // For a "|" key, the param value is cast to String. The key
                            // "Name|City" with "ann" passes a row whose Name or City contains
                            // "Ann".
                            if (dataValue != null && StringUtils.containsIgnoreCase(dataValue.toString(), (String) entry.getValue())) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            visible = false;
                            break;
                        }
                    } else {
                        Object value = adapter.getValue(data, key);
                        // equals is type-sensitive, so an Integer 1 does not match a Double 1.0
                        // stored in the row.
                        if (value == null || !value.equals(entry.getValue())) {
                            visible = false;
                            break;
                        }
                    }
                }

            // A hidden row still claims its CustomerID unless VisitDay is filtered. With a
            // VisitDay of Tue, records for the same customer on Mon and then Tue show the Tue one.
            // Without VisitDay in the params, the hidden first record blocks the second.
            if (visible) {
                ids.add(id);
                adapter.getData().add(data);
            } else if (!params.containsKey("VisitDay"))
                ids.add(id);
        }
        // Calls the adapter's own sort override before notifying, so the new rows appear already
        // ordered.
        adapter.sort(adapter.getData());
        adapter.notifyDataSetChanged();
    }

    public static class CustomerViewHolder extends CustomerAdapter.ViewHolder {
        @BindView(R.id.content)
        DynamicLayout content;

        public CustomerViewHolder(View itemView) {
            super(itemView);

            // A layout that cannot be loaded or inflated is logged and shown as an error inside
            // the row, so holder creation still succeeds.
            try {
                content.inflate(Utils.getLayout("customers_item.json"));
            } catch (Exception e) {
                Exceptions.log(e);
                content.setError(e);
            }

            item.setOnClickListener(OnSingleClickListener.wrap((view) -> {
                NativeObject customer = (NativeObject) data.get("Customer");
                int id = Integer.parseInt(data.get("CustomerID").toString());
                // The row map carries CustomerID, and the nested Customer carries the status
                // fields. A customer not yet loaded, or one with status 15 and a negative id,
                // needs a sync before a visit, so a dialog offers one. Otherwise the visit opens
                // at the first visible position plus one.
                if (customer.get("CustomerLoaded").toString().equals("0") || (customer.get("Status").toString().equals("15") && id < 0))
                    ((CustomerActivity) context).showDialog(new AlertDialog.Builder(context)
                            .setTitle(R.string.MTK_Checker_checkNewVisit_Sync2)
                            .setIcon(R.drawable.ic_warning)
                            .setMessage(R.string.MTK_CustomerAdapter_CustomerViewHolder_StartVisitAfterSync)
                            .setNegativeButton(R.string.MTK_CustomerAdapter_Cancel, null)
                            .setPositiveButton(R.string.MTK_CustomerAdapter_Sync, (dialog, which) -> {
                                ((CustomerActivity) context).sync();
                            }));
                else
                    VisitActivity.start(context, ((CustomerActivity) context).getEmployeeId(), id, 0, ((CustomerActivity) context).findFirstVisibleItemPosition() + 1);
            }));
        }

        @Override
        public void bind(Map data) {
            super.bind(data);
            // The script proxy fills the dynamic layout from the whole row map before the status
            // fields are read.
            context.getScriptProxy().applyItemData(data, content);

            // Without a selected visit day, the status fields are read from the nested Customer
            // object. With one, they are read from the row map itself.
            if (context.getVisitDay() == null)
                data = (NativeObject) data.get("Customer");

            int customerStatus = Integer.parseInt(data.get("Status").toString());
            // A customer not yet loaded shows state 3 whatever its Status value is.
            int status = !data.get("CustomerLoaded").toString().equals("0") ? customerStatus : 3;
            // The second argument is true unless IsCompleted is exactly 1.
            this.status.state(status, Integer.parseInt(data.get("IsCompleted").toString()) != 1);
            Object order = data.get("VisitOrder");
            // The order badge appears only when the follow-order preference is on and VisitOrder
            // is present and not 999999. The badge is red when BlockedVisit is "1" and green
            // otherwise.
            this.status.setBadge(Preferences.Current.getFollowOrderOfVisits() && order != null && ((Number) order).intValue() != 999999 ? order.toString() : null, context.getResources().getColor(data.get("BlockedVisit").toString().equals("1") ? R.color.material_red : R.color.material_green));
        }
    }
}
