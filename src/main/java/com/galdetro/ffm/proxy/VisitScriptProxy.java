/*
 * Links the visit screen to its script. Two non-enumerable functions give the script read access
 * to the activity's last known location and location availability. init runs load, then on the UI
 * thread starts the activity with getConfig() and calls render with load's result. applyItemData
 * forwards item binding to the script.
 */
package com.galdetro.ffm.proxy;

import android.location.Location;
import android.view.View;

import com.google.android.gms.location.LocationAvailability;
import com.galdetro.ffm.VisitActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class VisitScriptProxy extends BaseScriptProxy<VisitActivity> {
    public VisitScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        defineFunctionProperties(new String[] { "getCurrentLocation", "getAvailabilityLocation" }, VisitScriptProxy.class, ScriptableObject.DONTENUM);
    }

    public Location getCurrentLocation() {
        // Returns whatever the activity last stored, with no fresh location request.
        return activity.lastLocation;
    }

    public LocationAvailability getAvailabilityLocation() {
        return activity.availabilityLocation;
    }

    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>(){
            {
                // As a lambda, EmployeeId is asked of the activity each time it is resolved
                // instead of being captured once here.
                put("EmployeeId", (IPropertyMap)(obj -> activity.getEmployeeId()));
                put("CustomerId", 0);
                put("DocumentTypeId", 19);
            }
        };
    }

    @Override
    public String getClassName() {
        return "Visit";
    }

    public void init(NativeObject config) {
        Object object = callFunction("load", config);
        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            callFunction("render", object);
        });
    }

    public void applyItemData(NativeObject data, View view) {
        callFunction("applyItemData", data, view);
    }
}
