/*
 * Connects EmployeeActivity's view fields to views found under a root view and wires the
 * filter/sort toggle's click to onSwitchFilterSort, then undoes all of it on unbind. The
 * one-argument constructor uses the window's decor view as that root. The base binding handles the
 * inherited fields first on bind and is released last on unbind.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.Loading;
import com.galdetro.ffm.widget.Sort;

public class EmployeeActivity_ViewBinding extends MainActivity_ViewBinding {
    private EmployeeActivity target;

    /**
     * Kept so that unbind can remove the click listener after the target's field has been cleared.
     */
    private View switchFilterSortView;

    public EmployeeActivity_ViewBinding(EmployeeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public EmployeeActivity_ViewBinding(final EmployeeActivity target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is absent or the view has the wrong type, so a layout
        // mismatch fails here, at bind time, rather than later.
        target.employee = Utils.findRequiredViewAsType(source, R.id.employee, "field 'employee'", RecyclerView.class);
        target.toolbar_layout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolbar_layout'", CollapsingToolbarLayout.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", Loading.class);
        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
        target.sortBoard = Utils.findRequiredViewAsType(source, R.id.sortBoard, "field 'sortBoard'", Sort.class);
        target.filterSortBoard = Utils.findRequiredViewAsType(source, R.id.filterSortBoard, "field 'filterSortBoard'", LinearLayout.class);
        target.filterBoard = Utils.findRequiredViewAsType(source, R.id.filterBoard, "field 'filterBoard'", Filter.class);
        View view = Utils.findRequiredView(source, R.id.switchFilterSort, "field 'switchFilterSort' and method 'onSwitchFilterSort'");
        target.switchFilterSort = Utils.castView(view, R.id.switchFilterSort, "field 'switchFilterSort'", ImageView.class);
        switchFilterSortView = view;
        // The debouncing listener drops clicks that arrive too soon after a handled one, so a
        // quick double tap toggles the boards only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSwitchFilterSort();
            }
        });
    }

    @Override
    public void unbind() {
        EmployeeActivity target = this.target;
        // A second unbind throws rather than running again on cleared fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.employee = null;
        target.toolbar_layout = null;
        target.progress = null;
        target.message = null;
        target.sortBoard = null;
        target.filterSortBoard = null;
        target.filterBoard = null;
        target.switchFilterSort = null;

        switchFilterSortView.setOnClickListener(null);
        switchFilterSortView = null;

        super.unbind();
    }
}
