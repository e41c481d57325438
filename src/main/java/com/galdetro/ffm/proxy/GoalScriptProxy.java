/*
 * Connects the goal screen to its script. init runs the script's load with the list, then on the
 * UI thread starts the activity with its config and renders the module that load returned;
 * applyItemData lets the script fill each item view.
 */
package com.galdetro.ffm.proxy;

import android.view.View;

import com.galdetro.ffm.GoalActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class GoalScriptProxy extends BaseScriptProxy<GoalActivity> {
    public GoalScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        // All three ids default to null rather than -1.
        return new HashMap<String, Object>() {{
            put("EmployeeId", null);
            put("CustomerId", null);
            put("VisitId", null);
        }};
    }

    public void init(NativeObject list) {
        Object module = callFunction("load", list);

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
        return "Goal";
    }
}
