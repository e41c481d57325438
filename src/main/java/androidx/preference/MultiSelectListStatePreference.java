/*
 * A dialog preference that offers a multiple-choice list and keeps the selection as a script array
 * of objects. Each object is read through its "id", "name" and optional "score" properties, and
 * the array is stored through the task preference store's object methods. Choices come from XML
 * attributes, from setters or from a database query. setDataSource can turn a brace-wrapped key
 * into a cascade, after which onAttached and onDependencyChanged rerun the query with the parent's
 * value and enable the control only when that value is non-null. The selection feeds an HTML
 * summary built from names, a score summed from each object's own score, and putStoreData, which
 * can pass the array through a script function before storing it.
 */
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.TypedArrayUtils;

import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class MultiSelectListStatePreference extends DialogPreference implements ICustomPreference {
    /**
     * Selected items as a script array; each element is cast to NativeObject and read by "id",
     * "name" and "score".
     */
    private NativeArray mValues;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private int[] mEntryScores;
    private BaseFunction validate;
    private BaseFunction visible;
    private String storeTitle;
    /**
     * Optional script function whose result putStoreData writes in place of the summary.
     */
    private BaseFunction storeFunc;
    /**
     * When true, putStoreData writes only on calls where isStore is true.
     */
    private boolean storeChanged;
    private boolean hideStatus;
    private boolean excludeFromCount;
    private int mBackgroundColor;
    private int mTextColor;
    private String dataSource;
    private String[] dependencyKeys;

    public MultiSelectListStatePreference(Context context, AttributeSet attrs,
                                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSelectListPreference,
                defStyleAttr, defStyleRes);
        mEntries = TypedArrayUtils.getTextArray(a, R.styleable.MultiSelectListPreference_entries,
                R.styleable.MultiSelectListPreference_android_entries);
        mEntryValues = TypedArrayUtils.getTextArray(a,
                R.styleable.MultiSelectListPreference_entryValues,
                R.styleable.MultiSelectListPreference_android_entryValues);
        a.recycle();
    }

    public MultiSelectListStatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiSelectListStatePreference(Context context, AttributeSet attrs) {
        this(context, attrs, com.galdetro.ffm.R.attr.dialogPreferenceStyle);
    }

    public MultiSelectListStatePreference(Context context) {
        this(context, null);
    }

    protected NativeArray getPersistedArray(NativeArray defaultValue) {
        // Reads the stored object under this key through TaskPreferences and casts it to
        // NativeArray; the default is returned when persistence is off.
        return shouldPersist() ? (NativeArray)((TaskActivity.TaskPreferences)getSharedPreferences()).getObject(getKey(), defaultValue) : defaultValue;
    }

    /**
     * Joins each object's "name" with "; " and renders the result as HTML. Once the text built so
     * far contains "<br/>", each later item also gets a trailing "<br/>". The final cut from the
     * last "; " removes that separator and anything after it, so names "A<br/>x" and "B" give
     * "A<br/>x; <br/>B; <br/>", which becomes "A<br/>x; <br/>B".
     */
    public void setSummary(NativeArray values) {
        StringBuilder str = new StringBuilder();
        for (Object obj : values) {
            NativeObject val = (NativeObject) obj;
            str.append(val.get("name", val)).append("; ");
            if (str.toString().contains("<br/>"))
                str.append("<br/>");
        }

        if (str.length() > 0)
            str.delete(str.lastIndexOf("; "), str.length());

        setSummary(Utils.fromHtml(str.toString()));
    }

    @Override
    public void onAttached() {
        super.onAttached();

        // Only a query-backed list reloads on attach. The first dependency key's stored value
        // becomes the single query argument, and a null value disables the preference.
        if (dataSource != null) {
            Object[] args = {};
            if (dependencyKeys != null && dependencyKeys.length > 0) {
                TaskActivity.TaskPreferences sp = (TaskActivity.TaskPreferences)getPreferenceManager().getSharedPreferences();
                Object cascadeId = sp.getObject(dependencyKeys[0], null);
                args = new Object[] {cascadeId};

                setEnabled(cascadeId != null);
            }

            loadDataSource(args);
        }
    }

    /**
     * Replaces a brace-wrapped key with '?' and depends on that key, so "... WHERE p = {parent}"
     * becomes "... WHERE p = ?". The greedy group takes everything from the first '{' to the last
     * '}' as one key.
     */
    public void setDataSource(String value) {
        dataSource = value;

        try {
            Pattern pattern = Pattern.compile("\\{(.*)\\}");
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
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
     * Column 0 is the value, column 1 the label, and an optional column 2 equal to 1 marks a
     * preselection, as in the row ("7", "Red", 1). The cursor is closed before the entries are
     * replaced. Preselections go to setDefaultValue as a string set, and only when there is at
     * least one.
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
        c.close();

        setEntries(entries.toArray(new CharSequence[entries.size()]));
        setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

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

    public void setEntryValues(int entryValuesResId) {
        setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
    }

    public void setEntryScores(int[] entryScores) {
        // Copies the scores with a trailing 0, so {5, 3} becomes {5, 3, 0}.
        mEntryScores = ArrayUtils.add(entryScores, 0);
    }

    public int[] getEntryScores() {
        return mEntryScores;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public void setValues(NativeArray values) {
        // This is a reference comparison, so passing the same array instance again writes nothing,
        // even if its contents changed.
        if (mValues == values) {
            return;
        }
        TaskActivity.TaskPreferences sp = (TaskActivity.TaskPreferences)getSharedPreferences();
        String key = getKey();

        mValues = values;
        // Written straight through TaskPreferences.putObject, with no shouldPersist check.
        sp.putObject(key, mValues);
    }

    public NativeArray getValues() {
        return mValues;
    }

    /**
     * Searches from the end, so a duplicated entry value yields its last index. Returns -1 for
     * null input, missing entry values or no match.
     */
    public int findIndexOfValue(String value) {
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
     * An entry is marked selected when some object's "id", taken as a string, equals it. The break
     * stops at the first match so that a later non-match cannot clear the flag. Entry values must
     * be set.
     */
    protected boolean[] getSelectedItems() {
        final CharSequence[] entries = mEntryValues;
        final int entryCount = entries.length;
        final NativeArray values = mValues;
        boolean[] result = new boolean[entryCount];

        if (values != null) {
            for (int i = 0; i < entryCount; i++) {
                for (Object obj : values) {
                    NativeObject no = (NativeObject)obj;
                    result[i] = no.get("id", no).toString().equals(entries[i].toString());

                    if (result[i])
                        break;
                }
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
        // Only a NativeArray default is passed on; any other default, such as the string set from
        // onGetDefaultValue, becomes null, and the stored array is used when one is present.
        setValues(getPersistedArray(defaultValue instanceof NativeArray ? (NativeArray) defaultValue : null));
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
        // decides whether this preference is enabled. Other parents give an empty argument list
        // and leave the enabled state as it is; the query reruns in every case.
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

    /**
     * Sets the same fields as the two-argument form, plus a function whose result replaces the
     * summary in putStoreData.
     */
    public void setStoreData(String data, boolean always, BaseFunction storeFunc) {
        storeTitle = data;
        storeChanged = always;
        this.storeFunc = storeFunc;
    }

    @Override
    public void putStoreData(NativeObject jsData, boolean isStore) {
        // Writes only while visible and, when storeChanged is set, only on store calls. The store
        // function is called in the thread's current Rhino context, with its parent scope as both
        // scope and this, and gets the selection array as its one argument.
        if (storeTitle != null && isVisible() && (isStore || !storeChanged))
            jsData.put(storeTitle, jsData, storeFunc != null ? storeFunc.call(
                    org.mozilla.javascript.Context.getCurrentContext(),
                    storeFunc.getParentScope(),
                    storeFunc.getParentScope(),
                    new Object[] {mValues}) :
                    getSummary());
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

        // Sums each selected object's own "score" property rather than entry scores; objects
        // without one add nothing, and intValue truncates, so scores 2.7 and 1 give 3. Hidden
        // preferences score 0.
        if (mValues != null && isVisible())
            for (Object obj : mValues) {
                NativeObject val = (NativeObject)obj;
                if (val.has("score", val))
                    score += ((Number) val.get("score", (val))).intValue();
            }

        return score;
    }

    @Override
    public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Zero means unset, so only explicitly parsed colors override the row background and title
        // text.
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);

        if (mTextColor != 0)
            ((TextView)holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
    }
}
