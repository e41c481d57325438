package com.galdetro.ffm;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class CustomerActivity_ViewBinding extends MainActivity_ViewBinding {
  private CustomerActivity target;

  private View locationButton;

  private View switchFilterSort;

  public CustomerActivity_ViewBinding(CustomerActivity target) {
    // Binds against the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public CustomerActivity_ViewBinding(final CustomerActivity target, View source) {
    // The parent binding fills the MainActivity fields first, and its unbind runs last.
    super(target, source);

    this.target = target;

    View view;
    // Each required lookup throws if the id is absent or has the wrong type.
    target.customers = Utils.findRequiredViewAsType(source, R.id.customers, "field 'customers'", RecyclerView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    view = Utils.findRequiredView(source, R.id.location_button, "field 'location' and method 'checkLocation'");
    target.location = Utils.castView(view, R.id.location_button, "field 'location'", FloatingActionButton.class);
    // The clickable view is kept in its own field so unbind can detach its listener after
    // target.location is nulled.
    locationButton = view;
    // Debounced so that rapid repeated taps do not call checkLocation twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.checkLocation();
      }
    });
    target.google = Utils.findRequiredViewAsType(source, R.id.location_google, "field 'google'", FloatingActionButton.class);
    target.totals = Utils.findRequiredViewAsType(source, R.id.totals, "field 'totals'", DynamicLayout.class);
    view = Utils.findRequiredView(source, R.id.switchFilterSort, "field 'switchFilterSort' and method 'onSwitchFilterSort'");
    target.switchFilterSort = Utils.castView(view, R.id.switchFilterSort, "field 'switchFilterSort'", ImageView.class);
    switchFilterSort = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSwitchFilterSort();
      }
    });
    target.filterBoard = Utils.findRequiredViewAsType(source, R.id.filterBoard, "field 'filterBoard'", Filter.class);
    target.sortBoard = Utils.findRequiredViewAsType(source, R.id.sortBoard, "field 'sortBoard'", Sort.class);
    target.filterSortBoard = Utils.findRequiredViewAsType(source, R.id.filterSortBoard, "field 'filterSortBoard'", LinearLayout.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", Loading.class);
    target.toolbar_layout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolbar_layout'", CollapsingToolbarLayout.class);
    target.mapView = Utils.findRequiredViewAsType(source, R.id.map, "field 'mapView'", MapView.class);
  }

  @Override
  public void unbind() {
    CustomerActivity target = this.target;
    // A second unbind fails here, because target is nulled on the first call before any field is
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.customers = null;
    target.message = null;
    target.location = null;
    target.google = null;
    target.totals = null;
    target.switchFilterSort = null;
    target.filterBoard = null;
    target.sortBoard = null;
    target.filterSortBoard = null;
    target.progress = null;
    target.toolbar_layout = null;
    target.mapView = null;

    // Clearing the listeners drops the anonymous classes that capture target, so the views no
    // longer keep the unbound activity reachable.
    locationButton.setOnClickListener(null);
    locationButton = null;
    switchFilterSort.setOnClickListener(null);
    switchFilterSort = null;

    super.unbind();
  }
}
