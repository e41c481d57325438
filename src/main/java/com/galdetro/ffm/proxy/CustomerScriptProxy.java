/*
 * Connects the customer list screen to its script and exposes setMessage, setGeofences,
 * getCurrentLocation and getAvailabilityLocation to the script as non-enumerable functions. init
 * runs the script's load with the list, parameters and sort state, then on the UI thread starts
 * the activity and renders what load returned. setGeofences turns the script's customer array into
 * geofences around each customer that has coordinates, taking the radius and trigger type from
 * preferences.
 */
package com.galdetro.ffm.proxy;

import android.location.Location;
import android.view.View;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.galdetro.ffm.App;
import com.galdetro.ffm.CustomerActivity;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.widget.Sort;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class CustomerScriptProxy extends BaseScriptProxy<CustomerActivity> {

    public CustomerScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // These names are registered as functions on the script object, backed by the same-named
        // public methods of this class.
        defineFunctionProperties(new String[]{"setMessage", "setGeofences", "getCurrentLocation", "getAvailabilityLocation"}, CustomerScriptProxy.class, DONTENUM);
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            // EmployeeId's default is computed by asking the activity, not given as a constant.
            put("EmployeeId", (IPropertyMap) value -> activity.getEmployeeId());
            put("LegalId", null);
        }};
    }

    public Location getCurrentLocation() {
        return activity.lastLocation;
    }

    public LocationAvailability getAvailabilityLocation() {
        return activity.availabilityLocation;
    }

    public void setGeofences(NativeArray customers) {
        // Geofences registered with the shared pending intent are removed first, so each call
        // replaces the previous set; when the auto location type is 0 or less, the method ends
        // with none registered.
        App.getGeofencingClient().removeGeofences(App.getLocationPendingIntent());
        if (Preferences.Current.getAutoLocationType() > 0) {
            List<Geofence> geofences = new ArrayList<>();
            for (NativeObject arrayItem : (Iterable<NativeObject>) customers) {
                NativeObject item = (NativeObject) arrayItem.get("Customer");
                Float latitude = (Float) item.get("Latitude");
                Float longitude = (Float) item.get("Longitude");
                // Customers missing either coordinate are skipped, and each geofence is keyed by
                // the customer id as a string.
                if (latitude != null && longitude != null) {
                    geofences.add(new Geofence.Builder()
                            .setRequestId(arrayItem.get("CustomerID").toString())
                            .setCircularRegion(latitude, longitude, Preferences.Current.getAutoLocationDistanceLimit())
                            .setTransitionTypes(Preferences.Current.getAutoLocationType())
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .build());
                }
            }
            // Nothing is registered when no customer had coordinates or the permission check
            // fails; INITIAL_TRIGGER_ENTER makes a device that is already inside a region fire an
            // entry on registration.
            if (geofences.size() > 0 && Checker.checkPermission(activity)) {
                GeofencingRequest.Builder builder = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofences);

                App.getGeofencingClient().addGeofences(builder.build(), App.getLocationPendingIntent());
            }
        }
    }

    public void setMessage(String message) {
        activity.setMessage(message);
    }

    public void init(NativeObject list, HashMap<String, Object> params, Sort.State sort) {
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
        return "Customer";
    }
}
