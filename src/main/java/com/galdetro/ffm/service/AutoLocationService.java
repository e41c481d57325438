/*
 * Each geofence event handled on the IntentService worker thread is dropped if it has an error, no
 * fences, a database that is not ready, or a transition other than enter or exit. Otherwise each
 * triggering fence's request id is used as a CustomerID.
 */
package com.galdetro.ffm.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.galdetro.ffm.database.Database;

/**
 * Receives the transitions of the customers' geofences (request id = CustomerID) and marks the
 * customer's row of the day in AutoLocations: StatusEnter on entering, StatusExit on leaving.
 */
public class AutoLocationService extends IntentService {
    public AutoLocationService() {
        super("AutoLocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || !Database.isInitialized() || event.getTriggeringGeofences() == null)
            return;

        String column;
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER)
            column = "StatusEnter";
        else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT)
            column = "StatusExit";
        else
            return;

        for (Geofence geofence : event.getTriggeringGeofences()) {
            String customerId = geofence.getRequestId();
            // Creates today's row with both flags at 0 so the UPDATE below has a row to set. Day
            // is local midnight in Unix seconds, computed identically in both statements on the
            // same day.
            Database.exec("INSERT OR IGNORE INTO AutoLocations (CustomerID, Day, StatusEnter, StatusExit) VALUES (?, strftime('%s', 'now', 'localtime', 'start of day'), 0, 0)", customerId);
            // column is one of two fixed names, never input. Flags only go to 1 here, so an enter
            // then exit leaves both set.
            Database.exec("UPDATE AutoLocations SET " + column + " = 1 WHERE CustomerID = ? AND Day = strftime('%s', 'now', 'localtime', 'start of day')", customerId);
        }
    }
}
