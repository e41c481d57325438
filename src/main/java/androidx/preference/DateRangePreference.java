/*
 * Preference holding an optional date range as a Pair of epoch seconds, persisted as a
 * NativeObject with start and end fields through the activity's TaskPreferences. onSetInitialValue
 * reads the stored object back through getPersistedObject and feeds it to setValue, while clear
 * removes the key. Min and max bounds are parsed from relative offsets or dd.MM.yyyy strings into
 * Calendars. Both the score and the store-data hooks check visibility, and the score also requires
 * a set range.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.TypedArrayUtils;
import androidx.core.util.Pair;

import com.galdetro.ffm.TaskActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class DateRangePreference extends DialogPreference implements ICustomPreference {

    /**
     * null means no range is set; getValueSet, getScore and getValue all depend on this.
     */
    private Pair<Long, Long> mDate = null;

    /**
     * Selects GMT instead of the device zone when formatting the summary.
     */
    private boolean gmt = false;

    /**
     * Group 1 matches a signed offset ending in D, H or M; group 2 matches an absolute dd.MM.yyyy
     * date; anything else fails to match.
     */
    private Pattern regexpMinMaxDate = Pattern.compile("^([+-]\\d+[DHM])$|^(\\d\\d[.]\\d\\d[.]\\d\\d\\d\\d)$");
    private Calendar minDate;
    private Calendar maxDate;

    private String storeTitle;
    private boolean storeChanged;
    private boolean hideStatus;
    private boolean excludeFromCount;
    private BaseFunction validate;
    private BaseFunction visible;
    private int mScore;
    private int mBackgroundColor;
    private int mTextColor;

    public DateRangePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DateRangePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DateRangePreference(Context context, AttributeSet attrs) {
        // Resolves the library dialogPreferenceStyle attribute, falling back to the platform one.
        this(context, attrs, TypedArrayUtils.getAttr(context, com.galdetro.ffm.R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public DateRangePreference(Context context) {
        this(context, null);
    }

    /**
     * Get date set flag
     *
     * @return date set flag
     */
    public boolean getValueSet() {
        return mDate != null;
    }

    /**
     * Clear current date range
     */
    public void clear() {
        mDate = null;
        SharedPreferences.Editor editor = getPreferenceManager().getEditor();
        editor.remove(getKey());
        // The removal is only applied when the manager says it should commit; the in-memory range
        // is cleared either way.
        if (getPreferenceManager().shouldCommit())
            editor.apply();
        notifyChanged();
    }

    /**
     * Set and persist the date range
     *
     * @param date new date range in seconds, or null to clear
     */
    public void setValue(@Nullable Pair<Long, Long> date) {
        // null clears only when a range is set, so clearing an unset value writes nothing and
        // triggers no refresh.
        if (date == null) {
            if (mDate != null)
                clear();
        } else {
            // Pair.equals compares both ends, so a range equal to the current one is neither
            // rewritten nor refreshed.
            boolean changed = !date.equals(mDate);
            if (changed || !getValueSet()) {
                mDate = date;
                NativeObject obj = new NativeObject();
                obj.put("start", obj, date.first);
                obj.put("end", obj, date.second);
                ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), obj);
                if (changed)
                    notifyChanged();
            }
        }
    }

    public void setUseGMT(boolean newGMT) {
        gmt = newGMT;
    }

    boolean getUseGMT() {
        return gmt;
    }

    /**
     * Update the summary to display two dates in format dd.MM.yyyy - dd.MM.yyyy or blank summary field if value not set
     *
     * @param summary The date range for the summary.
     */
    public void setSummary(@Nullable Pair<Long, Long> summary) {
        if (summary == null) {
            super.setSummary(null);
        } else {
            // Seconds are scaled to milliseconds before formatting; for example first = 0 and
            // second = 86400 with gmt set give the epoch day and the following day joined by " -
            // ".
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            format.setTimeZone(gmt ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
            setSummary(format.format(new Date(summary.first * 1000)) + " - " + format.format(new Date(summary.second * 1000)));
        }
    }

    /**
     * Parses a relative offset (e.g. +5D, -2H, +30M) or an absolute dd.MM.yyyy date
     */
    @Nullable
    private Calendar parseMinMaxDate(String date) {
        // Returns null when the string does not match or the absolute date fails to parse, which
        // clears the bound in setMinDate and setMaxDate.
        Matcher match = regexpMinMaxDate.matcher(date);
        if (match.matches()) {
            String relative = match.group(1);
            String absolute = match.group(2);
            if (relative != null) {
                // Relative offsets are taken from the current moment in the default time zone,
                // regardless of the gmt flag.
                Calendar calendar = Calendar.getInstance();
                char units = relative.charAt(relative.length() - 1);
                int unit = 0;
                switch (units) {
                    case 'M':
                        unit = Calendar.MINUTE;
                        break;
                    case 'D':
                        unit = Calendar.DAY_OF_MONTH;
                        break;
                    case 'H':
                        unit = Calendar.HOUR;
                        break;
                }
                // Integer.parseInt accepts the leading sign, so +5D adds five days and -2H
                // subtracts two hours via Calendar.HOUR.
                int value = Integer.parseInt(relative.substring(0, relative.length() - 1));
                calendar.add(unit, value);
                return calendar;
            } else if (absolute != null) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    // Parsed in the default time zone, so the bound is midnight of that day
                    // locally.
                    calendar.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(absolute));
                    return calendar;
                } catch (ParseException ignored) {
                }
            }
        }
        return null;
    }


    public void setMinDate(String minDate) {
        this.minDate = parseMinMaxDate(minDate);
    }

    @Nullable
    Calendar getMinDate() {
        return minDate;
    }

    public void setMaxDate(String maxDate) {
        this.maxDate = parseMinMaxDate(maxDate);
    }

    @Nullable
    Calendar getMaxDate() {
        return maxDate;
    }

    /**
     * Get current date range
     *
     * @return selected date range
     */
    @Nullable
    public Pair<Long, Long> getValue() {
        return mDate;
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        mBackgroundColor = Color.parseColor(backgroundColor);
    }

    @Override
    public void setTextColor(String textColor) {
        mTextColor = Color.parseColor(textColor);
    }

    @Override
    public void setStoreData(String title, boolean changed) {
        storeTitle = title;
        storeChanged = changed;
    }

    @Override
    public void putStoreData(NativeObject data, boolean overwrite) {
        if (storeTitle != null && isVisible() && (overwrite || !storeChanged)) {
            data.put(storeTitle, data, getSummary());
        }
    }

    @Override
    public void hideStatus(boolean hideStatus) {
        this.hideStatus = hideStatus;
    }

    @Override
    public void excludeFromCount(boolean excludeFromCount) {
        this.excludeFromCount = excludeFromCount;
    }

    @Override
    public boolean isHideStatus() {
        return hideStatus;
    }

    @Override
    public boolean isExcludeFromCount() {
        return excludeFromCount;
    }

    @Override
    public void setValidateFunction(BaseFunction function) {
        validate = function;
    }

    @Override
    public void setVisibleFunction(BaseFunction function) {
        visible = function;
    }

    @Override
    public BaseFunction getVisibleFunction() {
        return visible;
    }

    @Override
    public BaseFunction getValidateFunction() {
        return validate;
    }

    /**
     * Score value
     *
     * @param score score when a value is set
     */
    public void setScore(int score) {
        mScore = score;
    }

    @Override
    public int getScore() {
        // Only a set, visible range contributes its score; otherwise the result is 0.
        return mDate != null && isVisible() ? mScore : 0;
    }

    @Override
    public void onDependencyChanged(String dependency) {
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
        if (mTextColor != 0)
            ((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
    }

    protected NativeObject getPersistedObject(NativeObject defaultReturnValue) {
        // When persistence is off, the default is returned without touching storage.
        return shouldPersist() ? (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), defaultReturnValue) : defaultReturnValue;
    }

    /**
     * Set the initial value of the Preference from the persisted object.
     *
     * @param defaultValue The default value for this Preference, used when nothing is persisted.
     */
    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        NativeObject object = getPersistedObject((NativeObject) defaultValue);
        if (object != null) {
            // Both fields must be Number values; they are narrowed to long seconds before being
            // applied through setValue.
            setValue(new Pair<>(((Number) object.get("start", object)).longValue(), ((Number) object.get("end", object)).longValue()));
        } else {
            // With nothing persisted and no default, the range is cleared, which does nothing if
            // it is already unset.
            setValue(null);
        }
    }
}
