/*
 * Adapts location-service callbacks to an ILocationCallback held only through a weak reference, so
 * registering this adapter does not keep the receiver alive. Results and availability changes are
 * passed on while the receiver is still reachable and dropped silently once it has been collected.
 */
package com.galdetro.ffm.common;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;

public class WeakLocationCallback<I extends ILocationCallback> extends LocationCallback {
    private WeakReference<I> locationCallbackRef;

    public WeakLocationCallback(I locationCallback) {
        this.locationCallbackRef = new WeakReference<>(locationCallback);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // The reference is read once into a local, so the receiver cannot be cleared between the
        // check and the call.
        I locationCallback = locationCallbackRef.get();
        if (locationCallback != null)
            locationCallback.onLocationResult(locationResult);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        if (locationCallbackRef.get() != null)
            locationCallbackRef.get().onLocationAvailability(locationAvailability);
    }
}
