/*
 * Builds a preference screen from wrapper items that a script's config function returns, and
 * reports their validity, score, counts and stored data back to scripts. The first init overload
 * calls the config function, attaches each item's androidx preference to the screen with groups
 * holding their children, and registers a SharedPreferences listener. On each stored change the
 * listener records the key, notifies dependents registered through setDependency, re-evaluates
 * visibility, validation and status icons through changeState, and calls the script's onChanged
 * callback. changeState does nothing until onBindPreferences sets the bound flag, and
 * onUnbindPreferences clears it. reset rebuilds the whole tree while the listener is unregistered.
 */
package com.galdetro.ffm.scriptable;

import android.content.SharedPreferences;

import androidx.core.util.Pair;
import androidx.preference.CheckBoxPreferenceFix;
import androidx.preference.DateRangePreference;
import androidx.preference.DateTimePreference;
import androidx.preference.EditPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ICustomPreference;
import androidx.preference.ListPreference;
import androidx.preference.ListStatePreference;
import androidx.preference.MultiSelectListPreferenceFix;
import androidx.preference.MultiSelectListStatePreference;
import androidx.preference.PhotoListPreference;
import androidx.preference.PhotoPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.RecognitionPreference;
import androidx.preference.ScriptPreference;
import androidx.preference.SignaturePreference;
import androidx.preference.StandardRecognitionPreference;
import androidx.preference.SwitchPreferenceFix;
import androidx.preference.TwoStatePreference;
import androidx.preference.ZXingPreference;

import com.galdetro.ffm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class PreferenceStatic {
    /**
     * Top-level wrapper items from the config function; a group item keeps its own items in its
     * children array. Replaced on each reset.
     */
    private NativeArray items;
    /**
     * Kept so reset can call it again to produce a fresh item array.
     */
    private NativeFunction getConfig;
    private PreferenceScreen screen;
    /**
     * Seeded by the caller and set to true by any stored change except one from a
     * ScriptPreference; changeState uses it so that an item without a validate function counts as
     * valid only once the form has changes.
     */
    private boolean hasChanges = false;
    private boolean readOnly = false;

    /**
     * Maps a watched key to the keys of the preferences to notify when it changes; filled by
     * setDependency.
     */
    private Map<String, Set<String>> dependency;
    /**
     * Keys seen by the change listener plus any added through setChangedFields; getStoreData
     * passes membership to each preference as its changed flag.
     */
    private Set<String> changedFields;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    /**
     * Gate for changeState, so visibility and icons are only touched between onBindPreferences and
     * onUnbindPreferences.
     */
    private boolean isBindPreferences = false;

    /**
     * Expects args[1] screen, args[2] config function, args[3] read-only flag, args[4] change
     * callback and args[5] initial changes flag; args[0] is not read, and a null in a boolean slot
     * throws on unboxing.
     */
    public void init(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        screen = (PreferenceScreen) args[1];
        getConfig = (NativeFunction) args[2];
        readOnly = (boolean) args[3];
        NativeFunction onChanged = (NativeFunction) args[4];

        hasChanges = (boolean) args[5];

        // Both are recreated before the config function runs, so setDependency calls made while it
        // builds the items are kept.
        dependency = new HashMap<>();
        changedFields = new HashSet<>();

        // Called with the scope as its this object and no arguments; the result must be a
        // NativeArray of wrappers.
        items = (NativeArray) getConfig.call(cx, scope, scope, new Object[]{});
        init(screen, items);

        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                // Any key the shared preferences report is recorded, whether or not it belongs to
                // an item.
                changedFields.add(s);

                Preference preference = null;

                // Dependents are notified before the changed item's own state is re-evaluated.
                notifyDependencyChange(s);

                preference = findByKey(s);

                if (preference != null) {
                    // Changes to a ScriptPreference do not count as user edits.
                    if (!(preference.preference instanceof ScriptPreference)) {
                        hasChanges = true;
                    }

                    changeState(preference);
                }


                // The full pass after the single item re-evaluates every other item whose
                // visibility or validation may depend on this value; both calls do nothing while
                // unbound.
                changeState();

                // Changes made while restoring initial values are not reported to the script
                boolean skip = false;
                // Walks the whole call stack on every change; any frame named onSetInitialValue
                // marks the write as a preference restoring its own value.
                for (StackTraceElement stack : Thread.currentThread().getStackTrace()) {
                    if (stack.getMethodName().equals("onSetInitialValue")) {
                        skip = true;
                        break;
                    }
                }

                // A removed key is no longer contained, so removals are not reported; the
                // preference argument is null when the key matches no item.
                if (!skip && sharedPreferences.contains(s)) {
                    onChanged.call(cx, scope, scope, new Object[]{s, preference, items});
                }
            }
        };

        // Registered only after the items are attached, so writes made during attachment never
        // reach the listener.
        screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Tri-state result: null when no item has a validity, false at the first invalid one, true
     * otherwise. Example: validities null, true, false give false; null, null give null; null,
     * true give true.
     */
    public Boolean isAllValid(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        boolean isValid = false;

        if (items != null) {
            for (Preference preference : (Iterable<Preference>) items) {
                Boolean valid = isAllValidRecursive(preference);

                if (valid != null) {
                    isValid = true;
                    if (!valid) {
                        return false;
                    }
                }
            }
        }

        return isValid ? true : null;
    }

    /**
     * Same tri-state rule as isAllValid, applied to this item and then to nested children of any
     * depth, stopping at the first false.
     */
    public Boolean isAllValidRecursive(Preference preference) {
        Boolean isValid = null;

        if (preference.isValid() != null) {
            isValid = true;
            if (!preference.isValid()) {
                return false;
            }
        }

        if (preference.preference instanceof PreferenceGroup) {
            if (preference.children != null) {
                for (Preference item : (Iterable<Preference>) preference.children) {
                    Boolean valid = isAllValidRecursive(item);

                    if (valid != null) {
                        isValid = true;
                        if (!valid) {
                            return false;
                        }
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Collects the titles of invalid top-level items and of their direct children only; it expects
     * items to be set and every group's children to be non-null.
     */
    public Object getInvalidPreferences(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        List<CharSequence> array = new ArrayList<>();

        for (Preference preference : (Iterable<Preference>) items) {
            if (preference.isValid() != null && !preference.isValid()) {
                array.add(preference.preference.getTitle());
            }

            if (preference.preference instanceof PreferenceGroup) {

                for (Preference child : (Iterable<Preference>) preference.children) {
                    if (child.isValid() != null && !child.isValid()) {
                        array.add(child.preference.getTitle());
                    }
                }
            }
        }

        // Returns the titles as a script array created in the given scope.
        return cx.newArray(scope, array.toArray());
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Searches top-level items and one level of group children, returning the first key match or
     * null; key must not be null, since equals is called on it.
     */
    public Preference findByKey(String key) {
        for (Preference preference : (Iterable<Preference>) items) {
            if (key.equals(preference.getKey())) {
                return preference;
            }

            if (preference.preference instanceof PreferenceGroup) {
                for (Preference child : (Iterable<Preference>) preference.children) {
                    if (key.equals(child.getKey())) {
                        return child;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Each ICustomPreference writes its own entries into one shared object; a group item is not
     * asked itself, only its direct children.
     */
    public NativeObject getStoreData() {
        NativeObject storeData = new NativeObject();

        for (Preference preference : (Iterable<Preference>) items) {
            if (preference.preference instanceof PreferenceGroup) {
                for (Preference child : (Iterable<Preference>) preference.children) {

                    if (child.preference instanceof ICustomPreference) {
                        ((ICustomPreference) child.preference).putStoreData(storeData, changedFields.contains(child.getKey()));
                    }
                }
            } else if (preference.preference instanceof ICustomPreference) {
                ((ICustomPreference) preference.preference).putStoreData(storeData, changedFields.contains(preference.getKey()));
            }
        }

        return storeData;
    }

    /**
     * Sums custom-preference scores over standalone items and direct group children. Example: a
     * group with children scoring 2 and 3 plus a standalone item scoring 1 gives 6.
     */
    public int getScore() {
        int score = 0;

        for (Preference preference : (Iterable<Preference>) items) {
            if (preference.preference instanceof PreferenceGroup) {
                for (Preference child : (Iterable<Preference>) preference.children) {

                    if (child.preference instanceof ICustomPreference) {
                        score += ((ICustomPreference) child.preference).getScore();
                    }
                }
            } else if (preference.preference instanceof ICustomPreference) {
                score += ((ICustomPreference) preference.preference).getScore();
            }
        }

        return score;
    }

    public NativeArray getChangedFields() {
        return new NativeArray(changedFields.toArray());
    }

    /**
     * Adds to the existing set instead of replacing it.
     */
    public void setChangedFields(NativeArray s) {
        changedFields.addAll(s);
    }

    /**
     * Groups themselves are never counted, only their children and standalone items; hidden ones
     * are skipped when isVisible is true, and excluded ones always. Example: a group with A
     * visible, B hidden and C excluded, plus one visible standalone item, gives 2 for true and 3
     * for false.
     */
    public int count(boolean isVisible) {
        int count = 0;

        for (Preference preference : (Iterable<Preference>) items) {
            if (preference.preference instanceof PreferenceGroup) {
                for (Preference child : (Iterable<Preference>) preference.children) {
                    if (isVisible && !child.preference.isVisible()) {
                        continue;
                    }

                    if (!child.isExcludeFromCount()) {
                        count++;
                    }
                }
            } else {
                if (isVisible && !preference.preference.isVisible()) {
                    continue;
                }

                if (!preference.isExcludeFromCount()) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Needs the screen set by init; it writes summaries for every leaf, installs the summary
     * listener, then runs a full state pass.
     */
    public void onBindPreferences() {
        if (screen != null) {
            isBindPreferences = true;
            initSummary(screen);
            changeState();
        }
    }

    public void onUnbindPreferences() {
        isBindPreferences = false;
    }

    /**
     * Returns null while unbound or when the item is hidden; a hidden item also loses its value
     * and validity. A validate result of undefined makes the item valid only when it has a value
     * and the form has changes, else null; any other result must be a Boolean or null.
     */
    public Boolean changeState(Preference preference) {
        if (!isBindPreferences) {
            return null;
        }

        Boolean visible = preference.callVisibleFunction();

        if (visible != null) {
            preference.setVisible(visible);

            if (!visible) {
                preference.clear();
                preference.valid = null;
                return null;
            }
        }

        Object valid = preference.callValidateFunction();

        if (Undefined.isUndefined(valid)) {
            preference.valid = preference.hasValue() && hasChanges() ? true : null;
        } else {
            preference.valid = (Boolean) valid;
        }

        // Icons: red whenever valid is false; green only when valid is true and the status is not
        // hidden; no icon otherwise.
        if (preference.isHideStatus() || preference.valid == null) {
            if (preference.valid == null || preference.valid) {
                preference.preference.setIcon(null);
            } else {
                preference.preference.setIcon(R.drawable.ic_attention_marked_circle_red);
            }
        } else {
            preference.preference.setIcon(preference.valid ?
                    R.drawable.ic_checkbox_marked_circle_green :
                    R.drawable.ic_attention_marked_circle_red);
        }

        return preference.valid;
    }

    public void changeState() {
        if (!isBindPreferences) {
            return;
        }

        changeStateRecursive(items);
    }

    /**
     * Each group is evaluated before and again after its children, so its final state is computed
     * from the updated children; nested screens recurse to any depth, other groups cover direct
     * children only.
     */
    private void changeStateRecursive(NativeArray array) {
        if (array != null) {
            for (Preference preference : (Iterable<Preference>) array) {
                changeState(preference);

                // Tested before PreferenceGroup because a PreferenceScreen is also a group.
                if (preference.preference instanceof PreferenceScreen) {
                    changeStateRecursive(preference.children);
                    changeState(preference);
                } else if (preference.preference instanceof PreferenceGroup) {
                    for (Preference child : (Iterable<Preference>) preference.children) {
                        changeState(child);
                    }

                    changeState(preference);
                }
            }
        }
    }

    /**
     * Read-only mode disables only items that are currently enabled, so items already disabled
     * stay disabled; besides categories, group items are not switched themselves, only their
     * children.
     */
    public void init(PreferenceScreen screen, NativeArray items) {
        for (Preference preference : (Iterable<Preference>) items) {
            if ((preference.preference instanceof PreferenceCategory) && preference.isEnabled()) {
                preference.setEnabled(!readOnly);
            }

            if (preference.preference instanceof PreferenceGroup) {
                // The group is added to the screen before its children are added to the group.
                screen.addPreference(preference.preference);

                for (Preference child : (Iterable<Preference>) preference.children) {
                    if (child.isEnabled()) {
                        child.setEnabled(!readOnly);
                    }
                    ((PreferenceGroup) preference.preference).addPreference(child.preference);
                }
            } else {
                if (preference.isEnabled()) {
                    preference.setEnabled(!readOnly);
                }

                screen.addPreference(preference.preference);
            }
        }
    }

    /**
     * args[0] becomes the new changes flag. The listener is unregistered first, so removing,
     * rebuilding and summary writes are not reported; dependencies and changed keys start empty,
     * and the config function may register new dependencies.
     */
    public void reset(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
        hasChanges = (boolean) args[0];

        dependency = new HashMap<>();
        changedFields = new HashSet<>();

        screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        screen.removeAll();

        items = (NativeArray) getConfig.call(cx, scope, scope, new Object[]{});

        init(screen, items);

        initSummary(screen);

        // Only takes effect while bound, like every changeState call.
        changeState();

        screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Walks groups depth-first; for each leaf it pushes the current value through the summary
     * listener, then installs that listener for later changes. The first matching instanceof wins,
     * so a subclass must be tested before its parent type.
     */
    private void initSummary(androidx.preference.Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGroup = (PreferenceGroup) p;
            for (int i = 0; i < pGroup.getPreferenceCount(); i++) {
                initSummary(pGroup.getPreference(i));
            }
        } else {
            if (p instanceof TwoStatePreference) {
                // Passes null when the key is not stored, which clears the summary rather than
                // showing a default.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, p.getSharedPreferences().contains(((TwoStatePreference) p).getKey()) ?
                        ((TwoStatePreference) p).isChecked() : null);
            } else if (p instanceof PhotoListPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((PhotoListPreference) p).getValue());
            } else if (p instanceof ListPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((ListPreference) p).getValue());
            } else if (p instanceof ListStatePreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((ListStatePreference) p).getValue());
            } else if (p instanceof EditTextPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((EditTextPreference) p).getText());
            } else if (p instanceof MultiSelectListPreferenceFix) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((MultiSelectListPreferenceFix) p).getValues());
            } else if (p instanceof MultiSelectListStatePreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((MultiSelectListStatePreference) p).getValues());
            } else if (p instanceof PhotoPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((PhotoPreference) p).getValue());
            } else if (p instanceof ZXingPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((ZXingPreference) p).getValue());
            } else if (p instanceof SignaturePreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((SignaturePreference) p).getValue());
            } else if (p instanceof RecognitionPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((RecognitionPreference) p).getValue());
            } else if (p instanceof StandardRecognitionPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((StandardRecognitionPreference) p).getValue());
            } else if (p instanceof DateTimePreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((DateTimePreference) p).getValue());
            } else if (p instanceof ScriptPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((ScriptPreference) p).getValue());
            } else if (p instanceof DateRangePreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((DateRangePreference) p).getValue());
            } else if (p instanceof EditPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(p, ((EditPreference) p).getValue());
            }

            // Installed after the first summary update, so later changes refresh the summary as
            // well.
            p.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        }
    }

    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */
    private androidx.preference.Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, data) -> {
        // Dispatches on the runtime type, and data must match the cast for that type; DateTime
        // values are seconds, scaled by 1000 into milliseconds, so 60 becomes a Date 60000 ms
        // after the epoch.
        if (data != null) {
            if (preference instanceof ListPreference) {
                // The androidx ListPreference replaces %s in its summary with the selected entry.
                preference.setSummary("%s");
            } else if (preference instanceof ListStatePreference) {
                preference.setSummary("%s");
            } else if (preference instanceof MultiSelectListPreferenceFix) {
                ((MultiSelectListPreferenceFix) preference).setSummary((HashSet) data);
            } else if (preference instanceof MultiSelectListStatePreference) {
                ((MultiSelectListStatePreference) preference).setSummary((NativeArray) data);
            } else if (preference instanceof SignaturePreference) {
                ((SignaturePreference) preference).setSummary((NativeObject) data);
            } else if (preference instanceof RecognitionPreference) {
                ((RecognitionPreference) preference).setSummary((NativeObject) data);
            } else if (preference instanceof PhotoPreference) {
                ((PhotoPreference) preference).setSummary((NativeObject) data);
            } else if (preference instanceof PhotoListPreference) {
                ((PhotoListPreference) preference).setSummary((NativeObject) data);
            } else if (preference instanceof StandardRecognitionPreference) {
                ((StandardRecognitionPreference) preference).setSummary((NativeObject) data);
            } else if (preference instanceof ZXingPreference) {
                ((ZXingPreference) preference).setSummary((NativeObject) data);
            } else if (preference instanceof DateTimePreference) {
                ((DateTimePreference) preference).setSummary(new Date((Long) data * 1000));
            } else if (preference instanceof DateRangePreference) {
                ((DateRangePreference) preference).setSummary((Pair) data);
            } else if ((preference instanceof CheckBoxPreferenceFix ||
                    preference instanceof SwitchPreferenceFix)) {
                // toggles keep their own summary
            } else if (preference instanceof EditPreference) {
                ((EditPreference) preference).setSummary((NativeObject) data);
            } else {
                // EditTextPreference text and any other type fall back to toString.
                preference.setSummary(data.toString());
            }
        } else {
            // No value means no summary.
            preference.setSummary(null);
        }
        // Returning true lets the new value be stored.
        return true;
    };

    /**
     * Adds the dependent under each watched key; a set drops duplicates. Example: keys a and b
     * with dependent c give a to {c} and b to {c}.
     */
    public void setDependency(String[] keys, String dependent) {
        for (String key : keys) {
            if (dependency.containsKey(key)) {
                dependency.get(key).add(dependent);
            } else {
                Set<String> dependency = new HashSet<>();
                dependency.add(dependent);
                this.dependency.put(key, dependency);
            }
        }
    }

    /**
     * Each dependent key is looked up on the screen; a found preference must implement
     * ICustomPreference, or the cast throws, and keys with no preference are skipped.
     */
    public void notifyDependencyChange(String key) {
        if (dependency.containsKey(key)) {
            for (String dependency : this.dependency.get(key)) {

                ICustomPreference p = (ICustomPreference) screen.findPreference(dependency);
                if (p != null) {
                    p.onDependencyChanged(key);
                }
            }
        }
    }
}
