/*
 * A dialog preference that lets the user pick several values from a list and stores the chosen
 * values as a string set in shared preferences. The labels and values come from XML attributes,
 * from setters, or from a database query. When a data source is set, onAttached and
 * onDependencyChanged rerun the query through loadDataSource, passing the current value of the
 * preference it cascades from, and enable the control only when that value is non-null. The
 * selected values drive the summary, a score summed from per-entry scores found by index lookup,
 * and the text that putStoreData copies into a script object. A selection that is not persisted
 * survives recreation through SavedState.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.TypedArrayUtils;

import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.database.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class MultiSelectListPreferenceFix extends DialogPreference implements ICustomPreference {
    /**
     * Selected entry values; null until onSetInitialValue or setValues assigns them.
     */
    private Set<String> mValues;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    /**
     * Per-entry scores aligned by index with mEntryValues, with one trailing zero added by
     * setEntryScores.
     */
    private int[] mEntryScores;
    private BaseFunction validate;
    private BaseFunction visible;
    /**
     * Key under which putStoreData writes the summary; null turns writing off.
     */
    private String storeTitle;
    /**
     * When true, putStoreData writes only on calls where isStore is true.
     */
    private boolean storeChanged;
    private boolean hideStatus;
    private boolean excludeFromCount;
    /**
     * Zero means no custom color, so onBindViewHolder keeps the default for both color fields.
     */
    private int mBackgroundColor;
    private int mTextColor;
    /**
     * Query text in which any {key} placeholder has already been replaced by '?'.
     */
    private String dataSource;
    /**
     * Keys this preference cascades from; onAttached reads only the first.
     */
    private String[] dependencyKeys;

    public MultiSelectListPreferenceFix(Context context, AttributeSet attrs,
                                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Entries and entry values accept either the library attribute or the android: one; the
        // TypedArray is recycled once both are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSelectListPreference,
                defStyleAttr, defStyleRes);
        mEntries = TypedArrayUtils.getTextArray(a, R.styleable.MultiSelectListPreference_entries,
                R.styleable.MultiSelectListPreference_android_entries);
        mEntryValues = TypedArrayUtils.getTextArray(a,
                R.styleable.MultiSelectListPreference_entryValues,
                R.styleable.MultiSelectListPreference_android_entryValues);
        a.recycle();
    }

    public MultiSelectListPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiSelectListPreferenceFix(Context context, AttributeSet attrs) {
        this(context, attrs, com.galdetro.ffm.R.attr.dialogPreferenceStyle);
    }

    public MultiSelectListPreferenceFix(Context context) {
        this(context, null);
    }

    @Override
    public boolean persistStringSet(Set<String> values) {
        // When persistence is off nothing is written and false is returned.
        if (shouldPersist()) {
            // Skips the write when the new set equals the stored one; a null set still goes
            // through to putStringSet.
            if (values != null && values.equals(getPersistedStringSet(null))) {
                return true;
            }

            final SharedPreferences.Editor editor =
                    getPreferenceManager().getSharedPreferences().edit();
            editor.putStringSet(getKey(), values);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getPersistedStringSet(Set<String> defaultReturnValue) {
        // Reads directly from the preference manager's shared preferences and returns the caller's
        // default when persistence is off or the key is absent.
        return shouldPersist()
                ? getPreferenceManager().getSharedPreferences().getStringSet(getKey(), defaultReturnValue)
                : defaultReturnValue;
    }

    /**
     * Joins the labels of the given values with "; ", skipping values that are not among the entry
     * values. With entry values [a,b,c], labels [Alpha,Beta,Gamma] and values {"a","c"}, the text
     * is "Alpha; Gamma", in HashSet iteration order.
     */
    public void setSummary(HashSet<String> values) {
        StringBuilder str = new StringBuilder();
        for (String val : values) {
            int idx = findIndexOfValue(val);
            if (idx >= 0) str.append(getEntries()[idx]).append("; ");
        }
        // Removes the final two-character separator; an empty builder means no value matched, so
        // the summary is empty.
        if (str.length() > 0) str.delete(str.length() - 2, str.length());
        setSummary(str.toString());
    }

    @Override
    public void onAttached() {
        super.onAttached();

        if (dataSource != null) {
            Object[] args = {};
            if (dependencyKeys != null && dependencyKeys.length > 0) {
                // The parent's current value is read from the task preference store and becomes
                // the single query argument; a null value disables this preference until the
                // parent has one.
                TaskActivity.TaskPreferences sp = (TaskActivity.TaskPreferences)getPreferenceManager().getSharedPreferences();
                Object cascadeId = sp.getObject(dependencyKeys[0], null);
                args = new Object[] {cascadeId};

                setEnabled(cascadeId != null);
            }

            loadDataSource(args);
        }
    }

    /**
     * For "SELECT id, name FROM t WHERE p = {parent}" the stored query becomes "... WHERE p = ?"
     * and this preference comes to depend on "parent".
     */
    public void setDataSource(String value) {
        dataSource = value;

        try {
            // If there are several brace pairs, the greedy group captures everything from the
            // first '{' to the last '}' as one key.
            Pattern pattern = Pattern.compile("\\{(.*)\\}");
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                // Stays disabled until the parent supplies a value in onAttached or
                // onDependencyChanged.
                setEnabled(false);

                String cascadedWith = matcher.group(1);
                dataSource = matcher.replaceAll("?");

                setDependency(new String[]{ cascadedWith });
            }
        }
        catch (IllegalStateException e) {
            // no matches
        }
    }

    /**
     * Rebuilds the choices from the query rows. Column 0 is the stored value, column 1 is the
     * label, and an optional column 2 equal to 1 marks a preselected value. For example, the row
     * ("7", "Red", 1) adds the label "Red" with value "7" and preselects "7".
     */
    private void loadDataSource(Object[] args) {
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> entryValues = new ArrayList<>();
        Set<String> selectedValues = new HashSet<>();
        Cursor c = Database.query(dataSource, args);
        if (c.moveToFirst()) {
            do {
                entries.add(c.getString(1));
                entryValues.add(c.getString(0));

                if (c.getColumnCount() > 2 && c.getInt(2) == 1)
                    selectedValues.add(c.getString(0));
            }
            while(c.moveToNext());
        }
        // The cursor is closed before the entries are replaced; a query with no rows leaves both
        // arrays empty.
        c.close();

        setEntries(entries.toArray(new CharSequence[entries.size()]));
        setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));


        // The default changes only when the query preselects something, so an earlier default
        // survives a result without flags.
        if (selectedValues.size() > 0)
            setDefaultValue(selectedValues);
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public void setEntries(int entriesResId) {
        setEntries(getContext().getResources().getTextArray(entriesResId));
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public void setEntryScores(int[] entryScores) {
        // ArrayUtils.add returns a copy with a trailing 0, so {5, 3} becomes {5, 3, 0}.
        mEntryScores = ArrayUtils.add(entryScores, 0);
    }

    public void setEntryValues(int entryValuesResId) {
        setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setValues(Set<String> values) {
        // This is a reference comparison, so passing the same set instance again persists nothing,
        // even if its contents changed.
        if (mValues == values) {
            return;
        }
        mValues = values;

        persistStringSet(values);
    }

    public Set<String> getValues() {
        return mValues;
    }

    /**
     * Searches from the end, so with duplicate entry values the last matching index is returned.
     * Returns -1 for null input, missing entry values or no match.
     */
    public int findIndexOfValue(CharSequence value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns one flag per entry value; entry values must be set, and with no selection every flag
     * is false.
     */
    protected boolean[] getSelectedItems() {
        final CharSequence[] entries = mEntryValues;
        final int entryCount = entries.length;
        final Set<String> values = mValues;
        boolean[] result = new boolean[entryCount];

        if (values != null) {
            for (int i = 0; i < entryCount; i++) {
                result[i] = values.contains(entries[i].toString());
            }
        }

        return result;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        CharSequence[] defaultValues = a.getTextArray(index);
        Set<String> result = new HashSet<>();
        for (CharSequence val : defaultValues) {
            result.add(val.toString());
        }
        return result;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored set takes priority; the default is used only when nothing is stored or
        // persistence is off.
        setValues(getPersistedStringSet((Set<String>) defaultValue));
    }

    @Override
    public void setBackgroundColor(String mBackgroundColor) {
        // Color.parseColor throws IllegalArgumentException for a color string it does not
        // recognise.
        this.mBackgroundColor = Color.parseColor(mBackgroundColor);
    }

    @Override
    public void setTextColor(String mTextColor) {
        this.mTextColor = Color.parseColor(mTextColor);
    }

    @Override
    public void setDependency(String[] keys) {
        // Keeps the keys for onAttached and registers this preference's key as dependent on them
        // with the scripting layer.
        dependencyKeys = keys;
        com.galdetro.ffm.scriptable.Preference.setDependency(keys, getKey());
    }

    @Override
    public void onDependencyChanged(String key) {
        // A ListPreference's or ScriptPreference's value becomes the single query argument and
        // decides whether this preference is enabled. Any other parent leaves the enabled state as
        // it is and runs the query with no arguments.
        Preference p = findPreferenceInHierarchy(key);
        String cascadeId = null;
        Object[] args = {};
        if (p instanceof ListPreference) {
            ListPreference lp = (ListPreference) p;
            cascadeId = lp.getValue();
            args = new Object[]{ cascadeId };
            setEnabled(cascadeId != null);
        }
        else if (p instanceof ScriptPreference) {
            ScriptPreference sp = (ScriptPreference) p;
            Object scriptValue = sp.getValue();
            args = new Object[] {scriptValue};
            setEnabled(scriptValue != null);
        }

        loadDataSource(args);
    }


    @Override
    public void setStoreData(String data, boolean always) {
        storeTitle = data;
        storeChanged = always;
    }

    @Override
    public void putStoreData(NativeObject jsData, boolean isStore) {
        // Writes the summary under storeTitle only while visible and, when storeChanged is set,
        // only on store calls.
        if (storeTitle != null && isVisible() && (isStore || !storeChanged)) {
            jsData.put(storeTitle, jsData, getSummary());
        }
    }

    @Override
    public void hideStatus(boolean flag) {
        hideStatus = flag;
    }

    @Override
    public void excludeFromCount(boolean flag) {
        excludeFromCount = flag;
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
    public void setValidateFunction(BaseFunction func) {
        validate = func;
    }

    @Override
    public void setVisibleFunction(BaseFunction func) {
        visible = func;
    }

    @Override
    public BaseFunction getVisibleFunction() {
        return visible;
    }

    @Override
    public BaseFunction getValidateFunction() {
        return validate;
    }

    @Override
    public int getScore() {
        int score = 0;

        // Hidden preferences and those without scores count as 0. With entry values [a,b,c],
        // scores {5,3} stored as {5,3,0} and selection {"a","c"}, the result is 5 + 0 = 5.
        if (mValues != null && isVisible())
            if (mEntryScores != null)
                for (CharSequence s : mValues) {
                    int idx = findIndexOfValue(s);
                    if (idx >= 0) score += mEntryScores[idx];
                }

        return score;
    }

    @Override
    public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);

        if (mTextColor != 0)
            ((TextView)holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        // The state keeps a reference to the selection, and the values are written out only when
        // the state is parcelled.
        myState.values = getValues();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state of exactly this SavedState class carries values; anything else, null
        // included, goes to the superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // setValues also persists the restored set.
        setValues(myState.values);
    }

    /**
     * The parcel holds the base state, then the value count, then the values as a string array;
     * the reading constructor and writeToParcel must keep this order.
     */
    private static class SavedState extends androidx.preference.Preference.BaseSavedState {
        Set<String> values;

        public SavedState(Parcel source) {
            super(source);
            // The count is read first so the array that readStringArray fills has the right size.
            final int size = source.readInt();
            values = new HashSet<>();
            String[] strings = new String[size];
            source.readStringArray(strings);
            Collections.addAll(values, strings);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(values.size());
            dest.writeStringArray(values.toArray(new String[values.size()]));
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
