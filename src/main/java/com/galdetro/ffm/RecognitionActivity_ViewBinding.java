/*
 * Binds RecognitionActivity's toolbar, matrix table, recognition list, add button, filter widgets,
 * drawer, bottom bar, bottom navigation and matrix card as required views. Each is checked against
 * its expected type after the base bindings are applied. Only the add button gets a click
 * listener, a debounced one that calls addClick, and its view is kept so unbind can detach that
 * listener. unbind runs only once: it nulls every bound field, removes the listener and then
 * unbinds the base. A second call throws IllegalStateException because the target is already
 * cleared.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.Table;

public class RecognitionActivity_ViewBinding extends BaseActivity_ViewBinding {
  private RecognitionActivity target;

  private View view7f0a008d;

  public RecognitionActivity_ViewBinding(RecognitionActivity target) {
    // With no source view given, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public RecognitionActivity_ViewBinding(final RecognitionActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.matrix = Utils.findRequiredViewAsType(source, R.id.matrix, "field 'matrix'", Table.class);
    target.recognition = Utils.findRequiredViewAsType(source, R.id.recognition, "field 'recognition'", RecyclerView.class);
    // The view is found first and cast separately, because the same view also receives the click
    // listener.
    view = Utils.findRequiredView(source, R.id.addButton, "field 'addButton' and method 'addClick'");
    target.addButton = Utils.castView(view, R.id.addButton, "field 'addButton'", FloatingActionButton.class);
    view7f0a008d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addClick();
      }
    });
    // The filterBoard field is bound to the filterBoardNew id, not to an id matching the field
    // name.
    target.filterBoard = Utils.findRequiredViewAsType(source, R.id.filterBoardNew, "field 'filterBoard'", Filter.class);
    // filterTitle is bound as a plain View with no type check.
    target.filterTitle = Utils.findRequiredView(source, R.id.filterTitle, "field 'filterTitle'");
    target.filterSearch = Utils.findRequiredViewAsType(source, R.id.filterSearch, "field 'filterSearch'", EditText.class);
    target.filterClear = Utils.findRequiredViewAsType(source, R.id.filterClear, "field 'filterClear'", ImageButton.class);
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'drawer'", DrawerLayout.class);
    target.bottomAppBar = Utils.findRequiredViewAsType(source, R.id.bottomAppBar, "field 'bottomAppBar'", BottomAppBar.class);
    target.bottomNavigation = Utils.findRequiredViewAsType(source, R.id.bottomNavigation, "field 'bottomNavigation'", BottomNavigationView.class);
    target.cardViewMatrix = Utils.findRequiredViewAsType(source, R.id.cardViewMatrix, "field 'cardViewMatrix'", CardView.class);
  }

  @Override
  public void unbind() {
    RecognitionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields makes any later unbind fail at the check above.
    this.target = null;

    target.toolbar = null;
    target.matrix = null;
    target.recognition = null;
    target.addButton = null;
    target.filterBoard = null;
    target.filterTitle = null;
    target.filterSearch = null;
    target.filterClear = null;
    target.drawer = null;
    target.bottomAppBar = null;
    target.bottomNavigation = null;
    target.cardViewMatrix = null;

    // Detaching the listener stops clicks on the view from reaching the activity after unbinding.
    view7f0a008d.setOnClickListener(null);
    view7f0a008d = null;

    super.unbind();
  }
}
