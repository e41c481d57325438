// Stand-in for Google Play services' PlacePicker (play-services-places, which no registry here
// serves): Google's place-picking screen. The stand-in's intent asks any map app to show a map.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class PlacePicker {
    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
        }
    }
}
