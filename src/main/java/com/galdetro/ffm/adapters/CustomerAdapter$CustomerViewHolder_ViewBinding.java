/*
 * Binds the customer row's DynamicLayout into the holder's content field after the parent binding
 * has filled item and status. Unbinding clears content first and then hands off to the parent
 * unbind, which clears the rest.
 */
package com.galdetro.ffm.adapters;

import android.view.View;

import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.DynamicLayout;

public class CustomerAdapter$CustomerViewHolder_ViewBinding extends CustomerAdapter$ViewHolder_ViewBinding {
    private CustomerAdapter.CustomerViewHolder target;

    public CustomerAdapter$CustomerViewHolder_ViewBinding(CustomerAdapter.CustomerViewHolder target, View source) {
        super(target, source);

        this.target = target;

        target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", DynamicLayout.class);
    }

    @Override
    public void unbind() {
        CustomerAdapter.CustomerViewHolder target = this.target;
        // Nulling target on the first call makes any second unbind throw here, before the parent's
        // own check runs.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.content = null;

        super.unbind();
    }
}
