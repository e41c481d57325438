/*
 * Holds a date, a time or both as a nullable Long kept in preference storage, and shows it as a
 * summary formatted by the mode bits in either GMT or the default zone. The dialog fragment reads
 * and writes the value as seconds since the epoch through getValue and setValue, and takes its
 * calendar zone from getUseGMT. Minimum and maximum bounds are parsed from strings into Calendars
 * once, when they are set. The script-facing ICustomPreference members hold colors, store-data
 * settings, validation and visibility functions and a score, and getScore and putStoreData use
 * them only while the row is visible.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.TypedArrayUtils;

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

public class DateTimePreference extends DialogPreference implements ICustomPreference
{
    /**
     * Null means no value; after onSetInitialValue runs it holds the persisted value or 0, so it
     * is only null again after clear or setValue(null).
     */
    private Long mDate = null;
    /**
     * When true, both the summary and the dialog's calendar use the GMT zone instead of the device
     * default.
     */
    private boolean gmt = false;
    // bit 1: date, bit 2: time
    private int mode = 1;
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
    /**
     * Accepts either a signed offset with a unit, such as "+3D" or "-90M", captured in group 1, or
     * an absolute "dd.MM.yyyy" date in group 2; the whole string must match one alternative.
     */
    private Pattern regexpMinMaxDate = Pattern.compile("^([+-]\\d+[DHM])$|^(\\d\\d[.]\\d\\d[.]\\d\\d\\d\\d)$");

    public DateTimePreference(Context context) {
        this(context, null);
    }

    public DateTimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, com.galdetro.ffm.R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public DateTimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DateTimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean getValueSet()
    {
        return mDate != null;
    }

    public void clear()
    {
        // The in-memory value is dropped first, then the key is removed from storage; apply runs
        // only when the manager allows committing, and notifyChanged redraws the row.
        mDate = null;
        SharedPreferences.Editor editor = getPreferenceManager().getEditor();
        editor.remove(getKey());
        if (getPreferenceManager().shouldCommit())
            editor.apply();
        notifyChanged();
    }

    public void setValue(Long value)
    {
        if (value != null)
        {
            // A null current value counts as changed, so the first non-null value is always
            // stored.
            boolean valueChanged = !value.equals(this.mDate);
            // Stores and redraws only when the value differs from the current one; an equal value
            // leaves storage and the row untouched.
            if (valueChanged || !getValueSet())
            {
                this.mDate = value;
                persistLong(value);
                if (valueChanged)
                    notifyChanged();
            }
        }
        else if (mDate != null)
        {
            // Null clears storage only when something is set, so repeated nulls do nothing.
            clear();
        }
    }

    public void setUseGMT(boolean value)
    {
        this.gmt = value;
    }

    boolean getUseGMT()
    {
        return this.gmt;
    }

    public void setMode(int value)
    {
        this.mode = value;
    }

    public int getMode()
    {
        return this.mode;
    }

    public void setSummary(Date date)
    {
        // The pattern comes from the mode bits: mode 1 gives "dd.MM.yyyy", 2 gives "HH:mm", 3
        // gives "dd.MM.yyyy HH:mm", and mode 0 yields an empty pattern and so an empty summary.
        String summary = "";

        if ((mode & 1) == 1)
            summary += "dd.MM.yyyy";
        if (mode == 3)
            summary += " ";
        if ((mode & 2) == 2)
            summary += "HH:mm";

        SimpleDateFormat format = new SimpleDateFormat(summary, Locale.getDefault());
        // Uses the same zone choice as the dialog's calendar, so the shown date and hour match
        // what was picked.
        format.setTimeZone(gmt ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        setSummary(format.format(date));
    }

    /**
     * Returns a Calendar for a bound string, or null when the string does not match the pattern or
     * the absolute date fails to parse.
     */
    private Calendar parseMinMaxDate(String minMaxDate)
    {
        Calendar result = null;
        Matcher matcher = regexpMinMaxDate.matcher(minMaxDate);
        if (matcher.matches())
        {
            String s = matcher.group(1);
            String s1 = matcher.group(2);
            if (s != null)
            {
                // Relative bounds start from the current moment, so they are fixed at the time
                // setMinDate or setMaxDate runs.
                result = Calendar.getInstance();
                // Strips the unit letter and parses the signed number; for "-2D", k is -2 and the
                // result is two days before now.
                int k = Integer.parseInt(s.substring(0, s.length() - 1));
                switch (s.charAt(s.length() - 1))
                {
                    // 'M' means minutes here, not months.
                    case 'M' :
                        result.add(Calendar.MINUTE, k);
                        break;
                    case 'D' :
                        result.add(Calendar.DATE, k);
                        break;
                    case 'H' :
                        result.add(Calendar.HOUR, k);
                        break;
                }
            }
            else if (s1 != null)
            {
                try
                {
                    Calendar instance = Calendar.getInstance();
                    // Parsed with the default zone and locale, so the bound is local midnight of
                    // that day.
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                    instance.setTime(format.parse(s1));
                    result = instance;
                }
                catch (ParseException ignored) { }
            }
        }
        return result;
    }

    public void setMinDate(String minDate)
    {
        this.minDate = parseMinMaxDate(minDate);
    }

    Calendar getMinDate()
    {
        return this.minDate;
    }

    public void setMaxDate(String maxDate)
    {
        this.maxDate = parseMinMaxDate(maxDate);
    }

    Calendar getMaxDate()
    {
        return this.maxDate;
    }

    public Long getValue()
    {
        return this.mDate;
    }

    @Override
    public void setBackgroundColor(String color)
    {
        mBackgroundColor = Color.parseColor(color);
    }

    @Override
    public void setTextColor(String color)
    {
        mTextColor = Color.parseColor(color);
    }

    @Override
    public void setStoreData(String title, boolean needed)
    {
        this.storeTitle = title;
        this.storeChanged = needed;
    }

    @Override
    public void putStoreData(NativeObject storeData, boolean forceSave)
    {
        // Writes the current summary text under storeTitle only when a title is set and the row is
        // visible; unless forceSave is set, a row marked with storeChanged is skipped.
        if ((storeTitle != null) && isVisible() && (forceSave || !storeChanged))
            storeData.put(storeTitle, storeData, getSummary());
    }

    @Override
    public void hideStatus(boolean hideStatus)
    {
        this.hideStatus = hideStatus;
    }

    @Override
    public void excludeFromCount(boolean exclude)
    {
        this.excludeFromCount = exclude;
    }

    @Override
    public boolean isHideStatus()
    {
        return hideStatus;
    }

    @Override
    public boolean isExcludeFromCount()
    {
        return excludeFromCount;
    }

    @Override
    public void setValidateFunction(BaseFunction function)
    {
        validate = function;
    }

    @Override
    public void setVisibleFunction(BaseFunction function)
    {
        visible = function;
    }

    @Override
    public BaseFunction getVisibleFunction() {
        return visible;
    }

    @Override
    public BaseFunction getValidateFunction()
    {
        return validate;
    }

    public void setScore(int mScore) {
        this.mScore = mScore;
    }

    @Override
    public int getScore() {
        // A hidden row or one with no value scores 0.
        if (mDate != null && isVisible())
            return mScore;
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // 0 marks an unset color, so a color that parses to fully transparent black is not applied
        // either.
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
        if (mTextColor != 0)
        {
            ((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValue)
    {
        // With no default, 0 is used, so setValue always receives a non-null Long and the value
        // counts as set afterwards.
        if (defaultValue == null)
            defaultValue = Long.valueOf(0);
        setValue(getPersistedLong((Long) defaultValue));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent value is already in storage and is reloaded from there, so only the base
        // state is saved.
        if (isPersistent()) {
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.date = this.getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class check means only state written by this class is unpacked; anything else
        // goes straight to the base class.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // Goes through setValue, so a restored null clears storage only if a value is
            // currently set.
            this.setValue(myState.date);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Carries the value across recreation for a non-persistent preference; writeValue and
     * readValue handle a null Long, and the read after the base state must mirror the write order.
     */
    private static class SavedState extends BaseSavedState {
        Long date;

        public SavedState(Parcel source) {
            super(source);
            date = (Long) source.readValue(Long.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeValue(date);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    @Override
    public void onDependencyChanged(String dependency)
    {
    }

}
