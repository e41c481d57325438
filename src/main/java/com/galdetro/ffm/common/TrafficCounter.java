/*
 * Records the app's own network traffic between marks and writes each mark as a journal entry. A
 * TrafficCounter keeps a baseline of the received and sent byte totals for this app's UID. Each
 * call to start or end reports the bytes used since the previous mark, then moves the baseline
 * forward. So consecutive entries cover back-to-back intervals.
 */
package com.galdetro.ffm.common;

import android.location.Location;
import android.net.TrafficStats;

import com.google.gson.JsonObject;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.scriptable.Journal;

public class TrafficCounter {
    /**
     * Baseline byte totals for this UID, taken at construction or the last mark; equals
     * TrafficStats.UNSUPPORTED when the device keeps no per-UID counts.
     */
    private long startRX;
    private long startTX;

    public TrafficCounter() {
        reset();
    }

    public void reset() {
        startRX = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        startTX = TrafficStats.getUidTxBytes(android.os.Process.myUid());
    }

    /**
     * Example: baseline RX 1000 and current RX 1500 gives bytesRX 500, and the new baseline
     * becomes 1500; an unsupported counter leaves its property out.
     */
    private void addTotalBytes(JsonObject jsonObject) {
        if (startRX != TrafficStats.UNSUPPORTED)
            jsonObject.addProperty("bytesRX", TrafficStats.getUidRxBytes(android.os.Process.myUid()) - startRX);
        if (startTX != TrafficStats.UNSUPPORTED)
            jsonObject.addProperty("bytesTX", TrafficStats.getUidTxBytes(android.os.Process.myUid()) - startTX);
        reset();
    }

    public void start(BaseActivity baseActivity, String action) {
        JsonObject data = new JsonObject();
        data.addProperty("action", action);
        data.addProperty("start", true);
        data.addProperty("time", Utils.getUnixTime());
        // Byte counts are taken now, before the asynchronous location lookup, so the entry covers
        // traffic up to the call.
        addTotalBytes(data);

        if (Checker.checkPermission(baseActivity)) {
            // Each branch writes the entry exactly once, with coordinates only when a last
            // location is known.
            baseActivity.getLocationProvider().getLastLocation().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Location location = task.getResult();
                    if (location != null) {
                        data.addProperty("latitude", location.getLatitude());
                        data.addProperty("longitude", location.getLongitude());
                    }
                }
                Journal.write(7, data);
            });
        } else Journal.write(7, data);
    }

    public void end(String action, String error) {
        JsonObject data = new JsonObject();
        data.addProperty("action", action);
        // An error replaces the end flag, so an entry carries one or the other.
        if (error != null)
            data.addProperty("error", error);
        else data.addProperty("end", true);
        data.addProperty("time", Utils.getUnixTime());
        data.addProperty("networkType", Preferences.networkTypeName());
        addTotalBytes(data);
        Journal.write(7, data);
    }
}
