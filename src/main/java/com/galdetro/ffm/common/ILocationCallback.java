/*
 * Declares two hooks for a location listener: one receives location results, the other receives
 * availability changes.
 */
package com.galdetro.ffm.common;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public interface ILocationCallback {
    void onLocationResult(LocationResult locationResult);

    void onLocationAvailability(LocationAvailability availability);
}
