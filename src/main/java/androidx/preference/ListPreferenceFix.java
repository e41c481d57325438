/*
 * Extends ListPreference so its entries can come from a database query whose placeholder is filled
 * from another preference's value, with a score per entry and script functions for visibility and
 * validation. setDataSource turns a {column} placeholder into "?" and registers the dependency.
 * onAttached and onDependencyChanged then bind the dependency value and call loadDataSource, which
 * rebuilds the entries and clears a value that is no longer listed. setEntries, setEntryValues and
 * setEntryScores each append one extra item (a resource string label, a null value, a score of 0),
 * so the three arrays stay index-aligned, which findIndexOfValue and getScore rely on.
 */
package androidx.preference;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.database.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class ListPreferenceFix extends ListPreference implements ICustomPreference {

    private int mBackgroundColor = 0;

    private int mTextColor = 0;
    
    private String dataSource;

    private String[] dependencyKeys;

    /**
     * Scores run parallel to the entry values; the trailing 0 matches the extra null-valued entry.
     */
    private int[] mEntryScores;

    // Store 
    private String storeTitle;
    /**
     * When true, putStoreData writes the summary only if it is called with onlyAll.
     */
    private boolean storeChanged;

    // Validation
    private BaseFunction visible;
    private BaseFunction validate;
    private boolean hideStatus;
    private boolean excludeFromCount;

    public ListPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ListPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public ListPreferenceFix(Context context) {
        super(context);
    }

    private void loadDataSource(Object[] bindArgs) {
      final List<String> entrs = new ArrayList<>();
      final List<String> entryVals = new ArrayList<>();
      // Column 0 of each row becomes the value and column 1 the label shown. With no rows, only
      // the extra entry remains.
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
      // A null value also gives -1, so the listener is asked about null even when the value is
      // already null; the value is cleared only if the listener accepts.
      if( this.findIndexOfValue( this.getValue() ) == -1 && callChangeListener(null)) {
        this.setValue(null);
      }
    }

    @Override
    public void onAttached() {
      super.onAttached();
      if (dataSource != null) {
        Object[] bindArgs = new Object[] {};
        if(this.dependencyKeys != null && this.dependencyKeys.length > 0) {
          // Only the first dependency key is read, and the preference stays disabled while that
          // stored value is null.
          Object dependencyVal = ((TaskActivity.TaskPreferences)getPreferenceManager().getSharedPreferences()).getObject(dependencyKeys[0], null);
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
          // The match is greedy. For "SELECT id, name FROM t WHERE p = {area}" the group is "area"
          // and the query becomes "... p = ?".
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

    @Override
    public void setEntries(CharSequence[] entries) {
        // The appended label pairs with the null value that setEntryValues appends, keeping labels
        // and values the same length.
        super.setEntries(ArrayUtils.add(entries, getContext().getString(com.galdetro.ffm.R.string.MTK_ListPreferenceFix_setEntries_DelAnswer)));

    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
      super.setEntryValues(ArrayUtils.add(entryValues, null));
    }

    public void setEntryScores(int[] scores) {
      mEntryScores = ArrayUtils.add(scores, 0);
    }

    @Override
    public int findIndexOfValue(final String v) {
      final CharSequence[] entryValues = getEntryValues();
      int i = -1;
      if (v != null && entryValues != null) {
        // Scans from the end and skips null values, so the extra entry never matches; if nothing
        // breaks the loop, i ends at -1. Example: values ["a","b",null] with v="b" give 1.
        for (i = entryValues.length - 1; i >= 0; i--) {
            if (entryValues[i] != null &&  entryValues[i].equals(v))
                break;
        }
              
      }
      return i;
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
    public void setDependency(String[] column) {
      this.dependencyKeys = column;
      com.galdetro.ffm.scriptable.Preference.setDependency(column, getKey());
    }

    @Override
    public void onDependencyChanged(final String column) {
      Preference preference = findPreferenceInHierarchy(column);
      Object[] bindArgs = new Object[] {};
      // Any other preference type, or a missing preference, leaves the enabled state unchanged and
      // reloads with no bind arguments.
      if (preference instanceof ListPreference) {
        String v = ((ListPreference)preference).getValue();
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
      // The summary, not the raw value, is written under storeTitle.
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
      if( this.getValue() != null && this.isVisible() && mEntryScores != null) {
          // The index comes from the entry values, so scores must be set in the same order; an
          // unmatched value scores 0.
          int index = this.findIndexOfValue(this.getValue());
          if (index >= 0) {
              return mEntryScores[index];
          }
      }
      return 0;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Zero means unset, so a colour that parses to 0 is not applied.
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
        // The title is gray while a query-backed list waits for its dependency (disabled, no
        // value); otherwise it uses the custom text colour or black.
        if(dataSource != null && !this.isEnabled() && getValue() == null) {
          ((TextView) holder.findViewById(android.R.id.title)).setTextColor(Color.GRAY);
        } else if (mTextColor != 0) {
            ((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
        } else {
            ((TextView) holder.findViewById(android.R.id.title)).setTextColor(Color.BLACK);
        }

    }
}
