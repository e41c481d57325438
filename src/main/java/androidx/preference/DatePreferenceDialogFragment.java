/*
 * Date-only picker dialog that edits a DateTimePreference found by key in the target fragment. The
 * key travels in the fragment arguments and the preference is resolved lazily. The picked day is
 * converted to epoch seconds at midnight and passed to callChangeListener before setValue, and
 * cancelling clears the value the same way.
 */
package androidx.preference;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Simple wrapper for material date picker
 */
public class DatePreferenceDialogFragment extends DatePickerDialog {
    protected static final String ARG_KEY = "key";

    private DateTimePreference mPreference;

    public static DatePreferenceDialogFragment newInstance(String key) {
        DatePreferenceDialogFragment fragment = new DatePreferenceDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);

        return fragment;
    }

    public DateTimePreference getPreference() {
        if (mPreference == null) {
            // Requires the key argument from newInstance and a target fragment that is a
            // DialogPreference.TargetFragment; the result is cached in mPreference.
            String key = getArguments().getString(ARG_KEY);
            final DialogPreference.TargetFragment fragment = (DialogPreference.TargetFragment) getTargetFragment();
            mPreference = (DateTimePreference) fragment.findPreference(key);
        }
        return mPreference;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DateTimePreference preference = getPreference();
        final Calendar calendar = Calendar.getInstance(preference.getUseGMT() ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        if (preference.getValueSet()) {
            // Stored values are epoch seconds, so they are scaled to milliseconds; an unset
            // preference leaves the calendar at the current time.
            calendar.setTime(new Date(preference.getValue() * 1000L));
        }

        setCancelText(com.galdetro.ffm.R.string.MTK_DatePreferenceDialogFragment_onCreateDialog);
        // Back and outside-touch dismissal are off, so the cancel button is the way to clear the
        // value.
        setCancelable(false);
        setOnCancelListener(dialogInterface -> {
            if (preference.callChangeListener(null)) {
                preference.setValue(null);
            }
        });
        initialize((datePickerDialog, year, month, day) -> {
            // set leaves the current milliseconds in place, but the integer division by 1000 drops
            // them, giving midnight of the chosen day in the calendar's time zone.
            calendar.set(year, month, day, 0, 0, 0);
            long date = calendar.getTimeInMillis() / 1000;
            if (preference.callChangeListener(date)) {
                preference.setValue(date);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (preference.getMinDate() != null)
            setMinDate(preference.getMinDate());
        if (preference.getMaxDate() != null)
            setMaxDate(preference.getMaxDate());
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Forces the cancel button visible, since cancelling is what clears the value.
        view.findViewById(com.galdetro.ffm.R.id.mdtp_cancel).setVisibility(View.VISIBLE);
        return view;
    }
}
