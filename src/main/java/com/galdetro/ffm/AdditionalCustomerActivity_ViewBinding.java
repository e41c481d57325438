/*
 * Connects the views of the AdditionalCustomerActivity layout to the activity's fields using
 * ButterKnife's Utils lookups. It also attaches debounced click listeners that forward taps on the
 * filter/sort switch and on the location button to the activity's methods. The constructor lets
 * the parent binding bind its views first. unbind clears this class's fields and listeners before
 * handing off to the parent's unbind. Because unbind sets the target to null, a second call
 * throws.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.Loading;
import com.galdetro.ffm.widget.MapView;
import com.galdetro.ffm.widget.Sort;

public class AdditionalCustomerActivity_ViewBinding extends MainActivity_ViewBinding {
    /**
     * Kept so unbind can clear the activity's fields; null means the bindings were already
     * cleared.
     */
    private AdditionalCustomerActivity target;

    /**
     * The two views that get click listeners are stored so unbind can detach those listeners.
     */
    private View switchFilterSortView;
    private View locationView;

    public AdditionalCustomerActivity_ViewBinding(AdditionalCustomerActivity target) {
        // Without an explicit root, views are looked up from the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    public AdditionalCustomerActivity_ViewBinding(final AdditionalCustomerActivity target, View source) {
        // The parent binding runs first, so its fields are set before this class binds its own.
        super(target, source);

        this.target = target;

        target.customers = Utils.findRequiredViewAsType(source, R.id.customers, "field 'customers'", RecyclerView.class);
        target.toolbar_layout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolbar_layout'", CollapsingToolbarLayout.class);
        target.totals = Utils.findRequiredViewAsType(source, R.id.totals, "field 'totals'", DynamicLayout.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", Loading.class);
        target.filterSortBoard = Utils.findRequiredViewAsType(source, R.id.filterSortBoard, "field 'filterSortBoard'", LinearLayout.class);
        target.filterBoard = Utils.findRequiredViewAsType(source, R.id.filterBoard, "field 'filterBoard'", Filter.class);
        target.sortBoard = Utils.findRequiredViewAsType(source, R.id.sortBoard, "field 'sortBoard'", Sort.class);
        View view;
        // The description string is used in the error raised when this id is absent from source.
        view = Utils.findRequiredView(source, R.id.switchFilterSort, "field 'switchFilterSort' and method 'onSwitchFilterSort'");
        target.switchFilterSort = Utils.castView(view, R.id.switchFilterSort, "field 'switchFilterSort'", ImageView.class);
        switchFilterSortView = view;
        // DebouncingOnClickListener drops clicks that follow too quickly after the previous one,
        // so onSwitchFilterSort is not run twice by a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSwitchFilterSort();
            }
        });
        view = Utils.findRequiredView(source, R.id.location_button, "field 'location' and method 'checkLocation'");
        target.location = Utils.castView(view, R.id.location_button, "field 'location'", FloatingActionButton.class);
        locationView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.checkLocation();
            }
        });
        target.google = Utils.findRequiredViewAsType(source, R.id.location_google, "field 'google'", FloatingActionButton.class);
        target.mapView = Utils.findRequiredViewAsType(source, R.id.map, "field 'mapView'", MapView.class);
    }

    @Override
    public void unbind() {
        AdditionalCustomerActivity target = this.target;
        // A repeated unbind fails here instead of silently touching fields that were already
        // cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.customers = null;
        target.toolbar_layout = null;
        target.totals = null;
        target.progress = null;
        target.filterSortBoard = null;
        target.filterBoard = null;
        target.sortBoard = null;
        target.switchFilterSort = null;
        target.location = null;
        target.google = null;
        target.mapView = null;

        // The anonymous listeners hold the activity, so removing them releases that reference from
        // the views.
        switchFilterSortView.setOnClickListener(null);
        switchFilterSortView = null;
        locationView.setOnClickListener(null);
        locationView = null;

        // The parent unbinds last, mirroring the constructor where it bound first.
        super.unbind();
    }
}
