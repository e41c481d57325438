package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.res.TypedArrayUtils;

import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.database.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

/**
 * A {@link Preference} that displays a list of entries as a dialog.
 * <p/>
 * <p>The selected value is stored as a {@link NativeObject} holding the "id" and "name"
 * of the chosen entry.
 *
 */
public class ListStatePreference extends DialogPreference implements ICustomPreference {

  private static final String TAG = "ListStatePreference";

  private int mBackgroundColor = 0;

  private int mTextColor = 0;

  /**
   * The summary for the ListStatePreference. The summary is shown in a
   * small font below the title and current value.  If it is not set then it
   * is not shown.
   */
  private String mSummary;

  private CharSequence[] mEntries;

  private CharSequence[] mEntryValues;

  private int[] mEntryScores;

  /**
   * The preference keys on whose values this preference is enabled or disabled
   */
  private String[] dependencyKeys;

  /**
   * The query which is used to get entries and entryValues.
   * A dependency value is bound to its placeholder.
   */
  private String dataSource;

  // Store
  private String storeTitle;
  private boolean storeChanged;

  // Validation
  private BaseFunction visible;
  private BaseFunction validate;
  private boolean hideStatus;
  private boolean excludeFromCount;


  /**
   * Expected to hold "id" and "name". getScore also reads an optional numeric "score".
   */
  private NativeObject mValue;

  /**
   * False until the first setValue, which always persists even when the id is unchanged.
   */
  private boolean mValueSet;

  /**
   * Returns the persisted value if set, otherwise <var>defaultReturnValue</var>.
   */
  protected NativeObject getPersistedObject(NativeObject defaultReturnValue) {
      // The cast requires the preference manager to hand out TaskActivity.TaskPreferences.
      if (!shouldPersist()) {
          return defaultReturnValue;
      }
      return (NativeObject)((TaskActivity.TaskPreferences)getSharedPreferences()).getObject( getKey(), defaultReturnValue);
  }

  public ListStatePreference(final Context context, final AttributeSet attrs, final int defStyleAttr,
                          final int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);

    // Entries, entry values and the simple-summary switch reuse the ListPreference attributes, so
    // the same XML attributes apply.
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference,
        defStyleAttr, defStyleRes);
    mEntries = TypedArrayUtils.getTextArray(a, R.styleable.ListPreference_entries,
        R.styleable.ListPreference_android_entries);
    mEntryValues = TypedArrayUtils.getTextArray(a, R.styleable.ListPreference_entryValues,
        R.styleable.ListPreference_android_entryValues);
    if (TypedArrayUtils.getBoolean(a, R.styleable.ListPreference_useSimpleSummaryProvider,
        R.styleable.ListPreference_useSimpleSummaryProvider, false)) {
      setSummaryProvider(SimpleSummaryProvider.getInstance());
    }
    a.recycle();

    // The summary is kept raw from the Preference attributes so getSummary can use it as a format
    // string.
    final TypedArray a1 = context.obtainStyledAttributes(attrs, R.styleable.Preference,
        defStyleAttr, defStyleRes);
    mSummary = TypedArrayUtils.getString(a1, R.styleable.Preference_summary,
        R.styleable.Preference_android_summary);
    a1.recycle();
  }

  public ListStatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public ListStatePreference(Context context, AttributeSet attrs) {
    this(context, attrs,
        TypedArrayUtils.getAttr(context, com.galdetro.ffm.R.attr.dialogPreferenceStyle,
            android.R.attr.dialogPreferenceStyle));
  }

  public ListStatePreference(Context context) {
    this(context, null);
  }

  /**
   * Sets the human-readable entries to be shown in the list. This will be
   * shown in subsequent dialogs.
   * <p/>
   * Each entry must have a corresponding index in
   * {@link #setEntryValues(CharSequence[])}.
   *
   * @param entriesResId The entries array as a resource.
   */
  public void setEntries(int entriesResId) {
    setEntries(getContext().getResources().getTextArray(entriesResId));
  }

  /**
   * Returns the list of human-readable entries to be shown in the list.
   * This will be shown in subsequent dialogs.
   * <p/>
   * Each entry must have a corresponding index in the entry values array.
   *
   * @return The list of entries.
   * @see #setEntries(CharSequence[])
   */
  public CharSequence[] getEntries() {
    return mEntries;
  }

  /**
   * The list of entry values matched against the "id" of this preference's value.
   * <p/>
   * Each value must have a corresponding index in the entries array.
   *
   * @param entryValuesResId The entry values array as a resource.
   */
  public void setEntryValues(int entryValuesResId) {
    setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
  }

  /**
   * The list of entry values matched against the "id" of this preference's value.
   * <p/>
   * Each value must have a corresponding index in the entries array.
   *
   * @return The array of values.
   * @see #setEntryValues(CharSequence[])
   */
  public CharSequence[] getEntryValues() {
    return mEntryValues;
  }
  
  public int[] getEntryScores() {
      return mEntryScores;
  }

  /**
   * Sets the summary. If the string contains a "%s" and no summary provider
   * is set, the "%s" will be replaced with the selected entry.
   *
   * @param summary The summary with "%s" denoting the selected value.
   */
  @Override
  public void setSummary(CharSequence summary) {
      super.setSummary(summary);
      // Keeps mSummary in step with the summary set here.
      if (summary == null && mSummary != null) {
          mSummary = null;
      } else if (summary != null && !summary.equals(mSummary)) {
          mSummary = summary.toString();
      }
  }

  /**
   * @return The summary. If {@link #mSummary} is null, the superclass's
   * summary is returned.
   */
  @Override
  public CharSequence getSummary() {
      // Return normal summary if summary provider is provided
      final SummaryProvider summaryProvider = getSummaryProvider();
      if (summaryProvider != null) {
          return summaryProvider.provideSummary(this);
      }
      final CharSequence entry = getEntry();
      final CharSequence superSummary = super.getSummary();
      if (mSummary == null) {
          return superSummary;
      } else {
          // "Area: %s" with entry "North" gives "Area: North". With no entry it gives "Area: ".
          final String summaryString = String.format(mSummary, entry == null ? "" : entry);
          // Returns the superclass summary when the text matches, so no warning is logged.
          if (TextUtils.equals(summaryString, superSummary)) {
              return superSummary;
          }
          Log.w(TAG, "Setting a summary with a String formatting"
              + " marker is no longer supported. You should use a"
              + " SummaryProvider instead.");
          return summaryString;
      }
  }

  /**
   * Sets the value to the given object.
   *
   * @param value The value.
   */
  public void setValue(NativeObject value) {
    // Always persist/notify the first time.
    final boolean changed = !TextUtils.equals(getValueId(), value != null ? value.get("id", value).toString() : null);
    // Change is judged by id alone. Once a value is set, a new object with the same id but another
    // name is neither stored nor persisted. A null value counts as id null.
    if (changed || !mValueSet) {
      mValue = value;
      mValueSet = true;
      // Persisting always goes through TaskPreferences, whatever shouldPersist returns.
      // notifyChanged runs only when the id changed.
      final TaskActivity.TaskPreferences preferences = (TaskActivity.TaskPreferences)getSharedPreferences();
      preferences.putObject( getKey(), value);
      if (changed) {
        notifyChanged();
      }
    }
  }

  public NativeObject getValue() {
    return mValue;
  }

  public String getValueId() {
    return mValue != null ? mValue.get("id", mValue).toString() : null;
  }
  public String getValueName() {
    return mValue != null ? mValue.get("name", mValue).toString() : null;
  }

  /**
   * Returns the entry corresponding to the current value.
   *
   * @return The entry corresponding to the current value, or null.
   */
  public CharSequence getEntry() {
      final int index = getValueIndex();
      // Index -1 (no value, or an id not in the list) gives null.
      return index >= 0 && mEntries != null ? mEntries[index] : null;
  }

  public int findIndexOfValue(NativeObject value) {
    if (value != null && mEntryValues != null) {
        for (int i = mEntryValues.length - 1; i >= 0; i--) {
            // Compares the value's "id" as a string against the entry values, from the end, so the
            // last duplicate wins. The appended null value is skipped.
            if (mEntryValues[i]!= null && mEntryValues[i].equals(value.get("id", value).toString())) {
                return i;
            }
        }
    }
    return -1;
  }

  private int getValueIndex() {
    return findIndexOfValue(mValue);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
      return a.getString(index);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onSetInitialValue(Object defaultValue) {
      setValue(getPersistedObject(defaultValue instanceof NativeObject ? (NativeObject)defaultValue : null));
  }


  private void loadDataSource(Object[] bindArgs) {
    final List<String> entrs = new ArrayList<>();
    final List<String> entryVals = new ArrayList<>();
    // Column 0 gives the entry values matched against the value's "id"; column 1 gives the labels.
    Cursor rs = Database.query(this.dataSource, bindArgs);
    if (rs.moveToFirst()) {
        do {
            entrs.add(rs.getString(1));
            entryVals.add(rs.getString(0));
        } while (rs.moveToNext());
    }
    rs.close();
    setEntries(entrs.toArray(new CharSequence[entrs.size()]));
    setEntryValues(entryVals.toArray(new CharSequence[entryVals.size()]));
    // If no value is set, or its id is not in the reloaded list, the value is cleared when the
    // listener accepts null. Clearing also persists null.
    if( this.findIndexOfValue( this.getValue() ) == -1 && callChangeListener(null)) {
      this.setValue(null);
    }
  }

  @Override
  public void onAttached() {
    super.onAttached();
    if (dataSource != null) {
      Object[] bindArgs = new Object[] {};
      // Only the first dependency key is read from TaskPreferences and bound as the single query
      // argument.
      if(this.dependencyKeys != null && this.dependencyKeys.length > 0) {
        Object dependencyVal = ((TaskActivity.TaskPreferences)getPreferenceManager().getSharedPreferences()).getObject(dependencyKeys[0], null);
        if (dependencyVal instanceof NativeObject) {
          Object id = ((NativeObject)dependencyVal).get("id", (NativeObject)dependencyVal);
          dependencyVal = id != null ? id.toString() : null;
        }
        bindArgs = new Object[] { dependencyVal };
        setEnabled(dependencyVal != null);
      }
      loadDataSource(bindArgs);
    }
  }
  public void setDataSource(String dataSource) {
    this.dataSource = dataSource;
    // {column}形式のdependencyの設定であれば実行する
    try {
      // The match is greedy: "where a = {area}" becomes "where a = ?" with dependency "area". The
      // preference stays disabled until that value arrives.
      Matcher m = Pattern.compile("\\{(.*)\\}").matcher(dataSource);
      if( m.find() ) {
        setEnabled(false);
        String dependencyColumn = m.group(1);
        this.dataSource = m.replaceAll("?");
        setDependency(new String[]{dependencyColumn});
      }
    } catch(IllegalStateException e) {
    }
  }

  public void setEntries(CharSequence[] entries) {
    // Appends the delete-answer label, and setEntryValues appends a matching null, so the last row
    // stands for clearing the value.
    mEntries = ArrayUtils.add(entries, getContext().getString(com.galdetro.ffm.R.string.MTK_ListPreferenceFix_setEntries_DelAnswer));
  }

  public void setEntryValues(CharSequence[] entryValues) {
    mEntryValues = ArrayUtils.add(entryValues, null);
  }

  public void setEntryScores(int[] scores) {
    // The appended 0 lines up with the delete-answer row.
    mEntryScores = ArrayUtils.add(scores, 0);
  }

  @Override
  public void setBackgroundColor(String color) {
    mBackgroundColor = Color.parseColor(color);
  }

  @Override
  public void setTextColor(String color) {
    mTextColor = Color.parseColor(color);
  }

  @Override
  public void setDependency(String[] columns) {
    this.dependencyKeys = columns;
    com.galdetro.ffm.scriptable.Preference.setDependency(columns, getKey());
  }

  @Override
  public void onDependencyChanged(final String column) {
    Preference preference = findPreferenceInHierarchy(column);
    Object[] bindArgs = new Object[] {};
    // A ListStatePreference dependency contributes its id, not the whole object.
    if (preference instanceof ListStatePreference) {
      String v = ((ListStatePreference)preference).getValueId();
      bindArgs = new Object[]{v};
      setEnabled(v != null);
    }else if (preference instanceof ScriptPreference) {
      Object v = ((ScriptPreference)preference).getValue();
      bindArgs = new Object[]{v};
      setEnabled(v != null);
    }
    loadDataSource(bindArgs);
  }

  @Override
  public void setStoreData(final String column,final boolean useValue) {
    storeTitle = column;
    storeChanged = useValue;
  }

  @Override
  public void putStoreData(final NativeObject nativeRow, final boolean onlyAll) {
    // Writes the summary under storeTitle. When storeChanged is set, only calls with onlyAll
    // write.
    if( this.storeTitle != null && isVisible() && ( onlyAll || !this.storeChanged ) )
        nativeRow.put(this.storeTitle, nativeRow, getSummary());
  }

  @Override
  public void hideStatus(boolean onOff) {
    hideStatus = onOff;
  }
  @Override
  public void excludeFromCount(boolean onOff) {
    excludeFromCount = onOff;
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
    this.validate = func;
  }
  @Override
  public void setVisibleFunction(BaseFunction func) {
    this.visible = func;
  }
  @Override
  public BaseFunction getVisibleFunction() {
    return this.visible;
  }
  @Override
  public BaseFunction getValidateFunction() {
    return this.validate;
  }

  @Override
  public int getScore() {
    if( this.mValue != null && this.isVisible() && this.mValue.has("score", this.mValue)) {
        // The "score" member must be a Number, or the cast throws ClassCastException.
        return ((Number)this.mValue.get("score", this.mValue)).intValue();
    }
    return 0;
  }
  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // 0 means unset. Grey marks a data-driven list that is disabled and still has no value.
    if (mBackgroundColor != 0)
      holder.itemView.setBackgroundColor(mBackgroundColor);
    if(dataSource != null && !this.isEnabled() && getValue() == null) {
      ((TextView) holder.findViewById(android.R.id.title)).setTextColor(Color.GRAY);
    } else if (mTextColor != 0) {
      ((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
    } else {
      ((TextView) holder.findViewById(android.R.id.title)).setTextColor(Color.BLACK);
    }
  }

  /**
   * A simple {@link SummaryProvider} implementation for a {@link ListStatePreference}. If no
   * entry is selected, the summary displayed will be 'Not set', otherwise the summary displayed
   * will be the entry of the set value
   */
  public static final class SimpleSummaryProvider
      implements SummaryProvider<ListStatePreference> {
    private static SimpleSummaryProvider sSimpleSummaryProvider;

    private SimpleSummaryProvider() {
    }

    /**
     * Retrieve a singleton instance of this simple
     * {@link SummaryProvider} implementation.
     *
     * @return a singleton instance of this simple
     * {@link SummaryProvider} implementation
     */
    public static SimpleSummaryProvider getInstance() {
      // Created on first use and shared by all instances.
      if (sSimpleSummaryProvider == null) {
        sSimpleSummaryProvider = new SimpleSummaryProvider();
      }
      return sSimpleSummaryProvider;
    }

    @Override
    public CharSequence provideSummary(ListStatePreference preference) {
        final CharSequence entry = preference.getEntry();
        // A missing or empty entry shows the not_set string.
        return TextUtils.isEmpty(entry)
            ? preference.getContext().getString(com.galdetro.ffm.R.string.not_set)
            : entry;
    }
  }
}
