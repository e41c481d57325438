package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Utils;

public class MapPreference extends CustomPreference {
    public MapPreference(Context context) {
        super(context);
    }

    public MapPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The context must be a TaskActivity, otherwise the cast throws. The picker's result returns
     * under RequestCode.MAP. If the location services library is unavailable, its error dialog is
     * shown; other failures launching it are only logged.
     */
    protected void onClick() {
        TaskActivity activity = (TaskActivity)getContext();
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();

        try {
            Utils.navigateForResult(activity, builder.build(activity), CustomPreference.RequestCode.MAP.value);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            api.showErrorDialogFragment(activity, api.isGooglePlayServicesAvailable(activity), CustomPreference.RequestCode.MAP.value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
