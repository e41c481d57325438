/*
 * Binds VisitActivity's view fields to views found by id, after the base binding has handled
 * MainActivity's fields, and clears them again on unbind. Each lookup requires the view to exist
 * with the stated type, and the quoted field name appears in the error.
 */
package com.galdetro.ffm;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.Loading;

public class VisitActivity_ViewBinding extends MainActivity_ViewBinding {
  private VisitActivity target;

  public VisitActivity_ViewBinding(VisitActivity target) {
    // With no explicit root, the search covers the window's decor view, which holds the layout set
    // by setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public VisitActivity_ViewBinding(VisitActivity target, View source) {
    super(target, source);

    this.target = target;

    target.visits = Utils.findRequiredViewAsType(source, R.id.visits_recycler_view, "field 'visits'", RecyclerView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", Loading.class);
    target.toolbar_layout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'toolbar_layout'", CollapsingToolbarLayout.class);
    target.totals = Utils.findRequiredViewAsType(source, R.id.totals, "field 'totals'", DynamicLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'appBarLayout'", AppBarLayout.class);
  }

  @Override
  public void unbind() {
    VisitActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.visits = null;
    target.progress = null;
    target.toolbar_layout = null;
    target.totals = null;
    target.toolbar = null;
    target.appBarLayout = null;

    // This class's fields are cleared before the base class clears its own.
    super.unbind();
  }
}
