/*
 * Connects the dialog's title, tab strip and pager fields to views in the inflated layout, and
 * releases them again. Each lookup finds the view by id and casts it, throwing with the field name
 * in the message if the view is missing. unbind clears all three fields and throws when called a
 * second time.
 */
package com.galdetro.ffm.dialog;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.galdetro.ffm.R;

public class ProductDialog_ViewBinding implements Unbinder {
  private ProductDialog target;

  public ProductDialog_ViewBinding(ProductDialog target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager2.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    ProductDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.viewPager = null;
    target.title = null;
  }
}
