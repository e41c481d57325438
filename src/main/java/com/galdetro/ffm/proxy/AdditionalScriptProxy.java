package com.galdetro.ffm.proxy;

import android.location.Location;
import android.view.View;

import com.galdetro.ffm.AdditionalCustomerActivity;
import com.galdetro.ffm.widget.Sort;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class AdditionalScriptProxy extends BaseScriptProxy<AdditionalCustomerActivity> {

    public AdditionalScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Makes getCurrentLocation callable from script as a non-enumerable function. The screen
        // keeps no location availability, so unlike the route proxy there is no
        // getAvailabilityLocation.
        defineFunctionProperties(new String[]{"getCurrentLocation"}, AdditionalScriptProxy.class, DONTENUM);
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            // Always reads the employee from the activity and ignores the supplied value.
            put("EmployeeId", (IPropertyMap) value -> activity.getEmployeeId());
            // Set when the screen is opened from a legal entity of AdditionalLegalActivity.
            put("LegalId", null);
        }};
    }

    /**
     * The last known fix of the screen, or null before one is found.
     */
    public Location getCurrentLocation() {
        return activity.lastLocation;
    }

    public void init(NativeObject list, HashMap<String, Object> params, Sort.State sort) {
        // "load" runs on the calling thread; its result goes to "render" on the UI thread after
        // startup.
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
        return "Additional";
    }
}
