/*
 * Binds each view field that GridActivity needs, looking every one up by its resource id inside a
 * source view, and clears them again on unbind. The constructor runs the parent binding first and
 * then fills the fields. unbind works in the reverse order: it nulls its own fields before handing
 * over to the parent.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.internal.Utils;

import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.History;
import com.galdetro.ffm.widget.Keyboard;
import com.galdetro.ffm.widget.Table;

public class GridActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Holds the activity whose fields were filled; a null value marks this binding as already
     * unbound.
     */
    private GridActivity target;

    /**
     * Uses the window's decor view as the root, so the lookup covers the activity's whole content.
     */
    public GridActivity_ViewBinding(GridActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each required lookup fails at once if the id is missing from source or its view has the
     * wrong type, so a mismatch between the layout and the activity surfaces here.
     */
    public GridActivity_ViewBinding(GridActivity target, View source) {
        super(target, source);
        this.target = target;

        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'appBarLayout'", LinearLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.infoBoard = Utils.findRequiredViewAsType(source, R.id.infoBoard, "field 'infoBoard'", LinearLayout.class);
        target.filterBoardOld = Utils.findRequiredViewAsType(source, R.id.filterBoardOld, "field 'filterBoardOld'", Filter.class);
        target.filterBoardNew = Utils.findRequiredViewAsType(source, R.id.filterBoardNew, "field 'filterBoardNew'", Filter.class);
        target.history = Utils.findRequiredViewAsType(source, R.id.history, "field 'history'", History.class);
        // The field name differs from the id it is found by: dataTable comes from the
        // productsTable view.
        target.dataTable = Utils.findRequiredViewAsType(source, R.id.productsTable, "field 'dataTable'", Table.class);
        target.totals = Utils.findRequiredViewAsType(source, R.id.totals, "field 'totals'", DynamicLayout.class);
        target.controls = Utils.findRequiredViewAsType(source, R.id.controls, "field 'controls'", DynamicLayout.class);
        target.keyboard = Utils.findRequiredViewAsType(source, R.id.keyboard, "field 'keyboard'", Keyboard.class);
        // filterTitle is bound as a plain View with no type cast.
        target.filterTitle = Utils.findRequiredView(source, R.id.filterTitle, "field 'filterTitle'");
        target.filterSearch = Utils.findRequiredViewAsType(source, R.id.filterSearch, "field 'filterSearch'", EditText.class);
        target.filterClear = Utils.findRequiredViewAsType(source, R.id.filterClear, "field 'filterClear'", ImageButton.class);
        target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'drawer'", DrawerLayout.class);
    }

    /**
     * Can run only once per binding.
     */
    @Override
    public void unbind() {
        GridActivity target = this.target;
        // A second call finds target already null and throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.appBarLayout = null;
        target.toolbar = null;
        target.infoBoard = null;
        target.filterBoardOld = null;
        target.filterBoardNew = null;
        target.history = null;
        target.dataTable = null;
        target.totals = null;
        target.controls = null;
        target.keyboard = null;
        target.filterTitle = null;
        target.filterSearch = null;
        target.filterClear = null;
        target.drawer = null;

        // The parent clears its own bindings last, after this class's fields.
        super.unbind();
    }
}
