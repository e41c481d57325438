/*
 * Connects the employee list screen to its script. setMessage is exposed to the script as a
 * non-enumerable function, and init runs the script's load and then, on the UI thread, starts the
 * activity and renders load's result. applyItemData lets the script fill each item view.
 */
package com.galdetro.ffm.proxy;

import android.view.View;

import com.galdetro.ffm.EmployeeActivity;
import com.galdetro.ffm.widget.Sort;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class EmployeeScriptProxy extends BaseScriptProxy<EmployeeActivity> {

    public EmployeeScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        defineFunctionProperties(new String[]{"setMessage"}, EmployeeScriptProxy.class, DONTENUM);
    }

    public void setMessage(String message) {
        activity.setMessage(message);
    }

    public void init(NativeObject list, HashMap<String, Object> params, Sort.State sort) {
        // The value load returns is exactly what render receives later.
        Object module = callFunction("load", list, params, sort);

        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            callFunction("render", module);
        });
    }

    public void applyItemData(Map item, View itemElement) {
        callFunction("applyItemData", item, itemElement);
    }

    @Override
    public String getClassName() {
        return "Employee";
    }
}
