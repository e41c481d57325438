/*
 * Connects the grid screen to its script, passing table cells, rows, menu items and activity
 * results to named script functions and exposing print, receipt and setMenuVisibility back to the
 * script. init calls the optional load, then on the UI thread starts the activity and calls render
 * with the same data and grid. Boolean-returning hooks treat a null script result as false, and
 * optional hooks such as dialogResult and result are skipped when the script does not define them.
 */
package com.galdetro.ffm.proxy;

import android.content.Intent;
import android.view.MenuItem;

import com.galdetro.ffm.GridActivity;
import com.galdetro.ffm.printer.Printer;
import com.galdetro.ffm.scriptable.NullCallable;
import com.galdetro.ffm.widget.History;
import com.galdetro.ffm.widget.Table;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class GridScriptProxy extends BaseScriptProxy<GridActivity> {

    public GridScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        defineFunctionProperties(new String[]{
                "print", "receipt", "setMenuVisibility"
        }, GridScriptProxy.class, DONTENUM);
    }

    public void print(String connection, String content, NativeFunction callback) {
        try {
            Printer printer = new Printer(activity);
            // The callback runs only when the printer invokes its completion action, and it
            // receives the printed content; an exception thrown while creating the printer or
            // starting the print is shown on the activity.
            printer.print(connection, content, () -> callback.call(Context.getCurrentContext(), this, activity.getModule(), new Object[]{content}));
        } catch (Exception e) {
            activity.showError(e);
        }
    }

    public void receipt(NativeArray cards, NativeFunction callback) {
        try {
            Printer printer = new Printer(activity);
            // The receipt text is built from the cards and passed to the callback straight away,
            // within the same call.
            String content = printer.receipt(cards);
            callback.call(Context.getCurrentContext(), this, activity.getModule(), new Object[]{content});
        } catch (Exception e) {
            activity.showError(e);
        }
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            put("EmployeeId", null);
            put("PocketDocumentTypeId", (IPropertyMap) (value -> activity.getDocumentType()));
            put("CustomerId", null);
            put("DocumentId", null);
            put("VisitId", null);
            put("WorkflowId", -1);
            put("CardId", (IPropertyMap) value -> activity.getCardId());
            put("TaskId", null);
            put("ReadOnly", false);
            put("PrefilledData", null);
            put("Config", (IPropertyMap) (value) -> NativeJSON.parse(Context.getCurrentContext(), GridScriptProxy.this, value.toString(), new NullCallable()));
        }};
    }

    public void init(ScriptableObject data, HashMap<String, Object> grid) {
        // load is optional here, and render always gets the original data and grid, not a value
        // returned by load.
        if (hasFunction("load")) {
            callFunction("load", data, grid);
        }

        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            callFunction("render", data, grid);
        });
    }

    public void gridUpdated() {
        callFunction("gridUpdated");
    }

    public boolean selectionChange(NativeObject oldRow, Table.Column column, Table.Cell oldCell, NativeObject selectedRow, Table.Cell selectedCell) {
        // A null result from the script becomes false.
        return ObjectUtils.defaultIfNull((Boolean) callFunction("selectionChange", oldRow, column, oldCell, selectedRow, selectedCell), false);
    }

    public boolean menuClick(MenuItem item) {
        Object result = callFunction("menuClick", item);
        // A null result means the click counts as not handled.
        return result != null && (boolean) result;
    }

    public void setMenuVisibility(Object idOrTitle, boolean visible) {
        String title;
        // A String is used directly as the menu title; any other value is taken as a number and
        // resolved to a string resource, so passing a resource id looks up its text.
        if (idOrTitle instanceof String)
            title = (String) idOrTitle;
        else
            title = activity.getString(((Number) idOrTitle).intValue());
        // Hidden titles are kept in the activity's hiddenMenu set, and invalidating the options
        // menu makes the activity rebuild the menu with the new set.
        if (visible) {
            activity.hiddenMenu.remove(title);
        } else {
            activity.hiddenMenu.add(title);
        }
        activity.invalidateOptionsMenu();
    }

    public boolean validateInput(String value, Table.Cell cellScriptable, int tag) {
        return ObjectUtils.defaultIfNull((Boolean) callFunction("validateInput", value, cellScriptable, tag), false);
    }

    public boolean checkLimit(Table.Cell field) {
        return ObjectUtils.defaultIfNull((Boolean) callFunction("checkLimit", field), false);
    }

    public boolean isUseSearch(){
        return activity.useSearch;
    }

    public void longClick(Table table, Table.Row rowScriptable) {
        callFunction("longClick", table, rowScriptable);
    }

    public void historyLoaded(History.HistoryTaskResult result) {
        callFunction("historyLoaded", result);
    }

    public void dialogResult(String cmd, String control, NativeObject image) {
        if (hasFunction("dialogResult")) {
            callFunction("dialogResult", cmd, control, image);
        }
    }

    public boolean result(int requestCode, int resultCode, Intent data) {
        // Without a script result function, the call reports false.
        if (hasFunction("result")) {
            return ObjectUtils.defaultIfNull((Boolean) callFunction("result", requestCode, resultCode, data), false);
        }
        return false;
    }

    @Override
    public String getClassName() {
        return "Grid";
    }
}
