/*
 * Looks up the row's item view and StatusIndicator by id and stores them in the holder's fields
 * through ButterKnife. unbind clears both fields again, and a subclass adding more fields chains
 * to it.
 */
package com.galdetro.ffm.adapters;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.StatusIndicator;

public class CustomerAdapter$ViewHolder_ViewBinding implements Unbinder {
    private CustomerAdapter.ViewHolder target;

    public CustomerAdapter$ViewHolder_ViewBinding(CustomerAdapter.ViewHolder target, View source) {
        this.target = target;

        target.item = Utils.findRequiredView(source, R.id.item, "field 'item'");
        // The string passed with each lookup names the field in the error raised when the view is
        // absent from the layout.
        target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CustomerAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields means a second call to unbind throws instead of
        // running again.
        this.target = null;

        target.item = null;
        target.status = null;
    }
}
