/*
 * Shows a date picker for a DateTimePreference found by key through the target fragment, then
 * chains a time dialog for the same key. The picked calendar date becomes seconds since the epoch
 * and passes through the preference's change listener before setValue, while the relabelled cancel
 * button clears the value instead.
 */
package androidx.preference;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePreferenceDialogFragment extends DatePickerDialog
{
    protected static final String ARG_KEY = "key";

    private TimePreferenceDialogFragment time;
    private DateTimePreference mPreference;

    /**
     * Returns a new Instance of this dialog fragment for the given preference
     * key.
     */
    public static DateTimePreferenceDialogFragment newInstance(String key)
    {
        final DateTimePreferenceDialogFragment fragment = new DateTimePreferenceDialogFragment();
        final Bundle        b        = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    public DateTimePreference getPreference()
    {
        // Resolved lazily from the key in the arguments and cached, so the target fragment must be
        // set before the first call.
        if (mPreference == null)
        {
            final String key = getArguments().getString(ARG_KEY);
            mPreference = (DateTimePreference) ((DialogPreference.TargetFragment) getTargetFragment()).findPreference(key);
        }
        return mPreference;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final DateTimePreference preference = getPreference();
        // Without a stored value the calendar stays at the current moment; a stored value is in
        // seconds, hence the multiplication by 1000.
        final Calendar value = Calendar.getInstance(preference.getUseGMT() ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        if (preference.getValueSet())
            value.setTimeInMillis(preference.getValue() * 1000);
        setCancelText(com.galdetro.ffm.R.string.MTK_DateTimePreferenceDialogFragment_onCreateDialog_Clear);
        // Back presses and outside taps cannot dismiss the dialog.
        setCancelable(false);
        setOnCancelListener(dialog -> {
            if (preference.callChangeListener(null))
            {
                preference.setValue(null);
            }
        });
        initialize(((datePicker, year, monthOfYear, dayOfMonth) -> {
            // Only year, month and day change, so the time of day from the stored value or from
            // now carries over; integer division drops milliseconds, e.g. 1700000000123 ms becomes
            // 1700000000.
            value.set(year, monthOfYear, dayOfMonth);
            long dateValue = value.getTimeInMillis()/1000;
            if (preference.callChangeListener(dateValue))
            {
                preference.setValue(dateValue);
            }
            // The time dialog opens even when the change listener rejects the date.
            time = TimePreferenceDialogFragment.newInstance(preference.getKey());
            time.setTargetFragment(getTargetFragment(), 0);
            time.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }), value);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        View button = result.findViewById(com.galdetro.ffm.R.id.mdtp_cancel);
        // Forces the cancel button, labelled Clear in onCreateDialog, to show.
        button.setVisibility(View.VISIBLE);

        return result;
    }
}
