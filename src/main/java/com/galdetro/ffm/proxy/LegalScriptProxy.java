/*
 * Connects the Legal list screen to its script. setMessage is exposed to the script as a
 * non-enumerable function, and the EmployeeId default is taken from the activity. init runs the
 * script's load, then on the UI thread starts the activity and renders load's result, and
 * applyItemData lets the script fill each item view.
 */
package com.galdetro.ffm.proxy;

import android.view.View;

import com.galdetro.ffm.LegalActivity;
import com.galdetro.ffm.widget.Sort;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class LegalScriptProxy extends BaseScriptProxy<LegalActivity> {
    public LegalScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        defineFunctionProperties(new String[]{"setMessage"}, LegalScriptProxy.class, DONTENUM);
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            put("EmployeeId", (IPropertyMap) value -> activity.getEmployeeId());
        }};
    }

    public void setMessage(String message) {
        activity.setMessage(message);
    }

    public void init(NativeObject list, HashMap<String, Object> params, Sort.State sort) {
        Object module = callFunction("load", list, params, sort);

        // startup runs before render so the activity has its config when the script draws.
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
        return "Legal";
    }
}
