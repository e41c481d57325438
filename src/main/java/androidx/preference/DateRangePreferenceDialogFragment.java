/*
 * Builds a Material date range picker bound to a DateRangePreference, converting between the
 * preference's epoch seconds and the picker's milliseconds in both directions.
 */
package androidx.preference;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.galdetro.ffm.common.Utils;

public class DateRangePreferenceDialogFragment {
    @NonNull
    public static MaterialDatePicker newInstance(DateRangePreference preference) {
        // An unset preference opens the picker with no preselected range.
        MaterialDatePicker<Pair<Long, Long>> materialDatePicker =
                MaterialDatePicker.Builder.dateRangePicker()
                        .setTitleText(preference.getDialogTitle())
                        .setCalendarConstraints(Utils.getDefaultCalendarConstraints())
                        .setSelection(preference.getValue() != null ? new Pair<>(preference.getValue().first * 1000, preference.getValue().second * 1000) : null)
                        .build();
        materialDatePicker.addOnPositiveButtonClickListener(selection -> {
            // Integer division truncates, so any sub-second part of the picked times is dropped.
            Pair<Long, Long> range = new Pair<>(selection.first / 1000, selection.second / 1000);
            if (preference.callChangeListener(range)) {
                preference.setValue(range);
            }
        });
        materialDatePicker.addOnNegativeButtonClickListener(view -> {
            // The negative button clears the range once the change listener accepts null.
            if (preference.callChangeListener(null)) {
                preference.setValue(null);
            }
        });
        return materialDatePicker;
    }
}
