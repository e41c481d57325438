/*
 * Shows a time picker for a DateTimePreference, found by key in the target fragment, that stores a
 * time as epoch seconds. The picked hour and minute replace those of the current value, or of now
 * when unset. The cancel button is shown and clears the value to null. Both paths ask the
 * preference's change listener before setting.
 */
package androidx.preference;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdetro.ffm.R;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.TimeZone;

public class TimePreferenceDialogFragment extends TimePickerDialog {

    /**
     * The key travels in the arguments, so getPreference can find the preference again after the
     * fragment is recreated.
     */
    public static TimePreferenceDialogFragment newInstance(String key) {
        final TimePreferenceDialogFragment fragment = new TimePreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    private DateTimePreference mPreference;
    protected static final String ARG_KEY = "key";

    public DateTimePreference getPreference() {
        if (mPreference == null) {
            String key = getArguments().getString(ARG_KEY);
            // The target fragment must implement DialogPreference.TargetFragment; the result is
            // cached after the first lookup.
            mPreference = (DateTimePreference) ((DialogPreference.TargetFragment) getTargetFragment()).findPreference(key);
        }
        return mPreference;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DateTimePreference preference = getPreference();
        // The value is in seconds, hence the factor of 1000; the GMT flag picks the zone used to
        // split it into hours and minutes.
        final Calendar c = Calendar.getInstance((preference.getUseGMT()) ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        if (preference.getValueSet())
            c.setTimeInMillis(preference.getValue() * 1000L);
        setCancelText(R.string.MTK_TimePreferenceDialogFragment_onCreateDialog_Clear);
        // Back and outside taps cannot dismiss the dialog, so it closes only through its buttons.
        setCancelable(false);
        this.setOnCancelListener(dialog -> {
            if (preference.callChangeListener(null))
                preference.setValue(null);
        });
		// Keeps the day of c, sets the hour and minute and zeroes the seconds; picking 09:30 gives
		// that day's 09:30:00 in the chosen zone, divided by 1000 into seconds. The final true
		// selects 24-hour mode.
		this.initialize((view, hour, minute, second) -> {
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);
            long value = c.getTimeInMillis() / 1000L;
            if (preference.callChangeListener(value))
                preference.setValue(value);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), true);
        return super.onCreateDialog(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The cancel button is forced visible so clearing is always offered.
        v.findViewById(R.id.mdtp_cancel).setVisibility(View.VISIBLE);
        return v;
    }
}
