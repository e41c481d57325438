/*
 * Binds GalleryActivity's six view fields to views under a root view, which is the window's decor
 * view by default, after the base binding has bound its own fields; unbind clears them again.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.internal.Utils;

import com.galdetro.ffm.widget.HackyViewPager;

public class GalleryActivity_ViewBinding extends BaseActivity_ViewBinding {
    private GalleryActivity target;

    public GalleryActivity_ViewBinding(GalleryActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public GalleryActivity_ViewBinding(GalleryActivity target, View source) {
        super(target, source);

        this.target = target;

        target.view_pager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'view_pager'", HackyViewPager.class);
        target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", LinearLayout.class);
        target.footer = Utils.findRequiredViewAsType(source, R.id.footer, "field 'footer'", TextView.class);
        target.catalog = Utils.findRequiredViewAsType(source, R.id.catalog, "field 'catalog'", AppCompatSpinner.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        // separator is bound as a plain View, so only its presence is checked, not its type.
        target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
    }

    @Override
    public void unbind() {
        GalleryActivity target = this.target;
        // A second unbind throws rather than clearing the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.view_pager = null;
        target.header = null;
        target.footer = null;
        target.catalog = null;
        target.title = null;
        target.separator = null;

        super.unbind();
    }
}
