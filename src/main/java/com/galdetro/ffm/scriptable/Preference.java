/*
 * Exposes Android preference widgets to Rhino JavaScript as a Preference host object. Each
 * instance wraps one androidx preference that is created reflectively by class name and then
 * configured by a script initializer. When the widget is a group, the instance also holds script
 * child wrappers. Instance methods read, test and clear the widget's value by dispatching on its
 * concrete type. Validity and visibility come from script functions stored either on the widget,
 * when it implements ICustomPreference, or on this wrapper. Static functions delegate to one
 * shared PreferenceStatic, which init creates and stores on the activity, attach takes back from
 * an activity, and detach drops.
 */
package com.galdetro.ffm.scriptable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreferenceFix;
import androidx.preference.DateRangePreference;
import androidx.preference.DateTimePreference;
import androidx.preference.EditPreference;
import androidx.preference.EditPreferenceCategory;
import androidx.preference.EditTextPreference;
import androidx.preference.FilePreference;
import androidx.preference.ICustomPreference;
import androidx.preference.LinkUrlPreference;
import androidx.preference.ListPreference;
import androidx.preference.ListStatePreference;
import androidx.preference.MultiSelectListPreferenceFix;
import androidx.preference.MultiSelectListStatePreference;
import androidx.preference.PhotoListPreference;
import androidx.preference.PhotoPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.RecognitionPreference;
import androidx.preference.ScriptPreference;
import androidx.preference.SignaturePreference;
import androidx.preference.StandardRecognitionPreference;
import androidx.preference.SwitchPreferenceFix;
import androidx.preference.TwoStatePreference;
import androidx.preference.ZXingPreference;

import com.galdetro.ffm.TaskActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Preference extends ScriptableObject {
    /**
     * Shared by every wrapper and set by init or attach, then nulled by detach. Every static
     * delegate dereferences it without a check except onUnbindPreferences, so they need init or
     * attach to have run first.
     */
    private static PreferenceStatic preferenceStatic;

    protected String name;
    protected androidx.preference.Preference preference;
    /**
     * Tri-state flag that isValid hands back unchanged. It starts as null, which is distinct from
     * both true and false.
     */
    protected Boolean valid = null;
    /**
     * Script callbacks stored from JavaScript. They are consulted only when the wrapped widget is
     * not an ICustomPreference, because custom widgets supply their own functions.
     */
    protected BaseFunction validate, visible;
    /**
     * Script child wrappers, kept only when the widget is a PreferenceGroup and null otherwise.
     * clear and isAllValid walk them, and setItems replaces them on the wrapper registered under a
     * screen's key.
     */
    protected NativeArray children;

    /**
     * Returned by callValidateFunction only for ICustomPreference widgets that have no validate
     * function of their own. Starting as Undefined means such a widget reports no status until
     * setStatus is called.
     */
    protected Object status = Undefined.instance;

    @JSGetter
    public boolean isExcludeFromCount() {
        // Only ICustomPreference widgets can carry this flag, so every other widget type reports
        // false.
        if (preference instanceof ICustomPreference)
            return ((ICustomPreference) preference).isExcludeFromCount();
        return false;
    }

    @JSGetter
    public boolean isHideStatus() {
        if (preference instanceof ICustomPreference)
            return ((ICustomPreference) preference).isHideStatus();
        return false;
    }

    @JSFunction
    public void setVisibleFunction(BaseFunction function) {
        visible = function;
    }

    /**
     * The widget's own function takes priority: for an ICustomPreference, a function stored
     * through setVisibleFunction is ignored even when the widget has none. The script runs with
     * this wrapper as both scope and this, and with no arguments. Its result is cast to Boolean,
     * so a script returning a non-boolean value throws ClassCastException. When no function
     * applies, the result is null.
     */
    Boolean callVisibleFunction() {
        BaseFunction function;
        if (preference instanceof ICustomPreference) {
            function = ((ICustomPreference) preference).getVisibleFunction();
            if (function != null)
                return (Boolean) function.call(org.mozilla.javascript.Context.getCurrentContext(), this, this, new Object[]{});
        } else if (visible != null)
            return (Boolean) visible.call(org.mozilla.javascript.Context.getCurrentContext(), this, this, new Object[]{});
        return null;
    }

    @JSFunction
    public void setValidateFunction(BaseFunction function) {
        validate = function;
    }

    /**
     * There are four outcomes. A custom widget with a function returns that function's result, and
     * a custom widget without one returns status. A plain widget with a validate function returns
     * its result, and a plain widget without one returns Undefined. So setStatus only has an
     * effect on custom widgets.
     */
    Object callValidateFunction() {
        BaseFunction function;
        if (preference instanceof ICustomPreference) {
            function = ((ICustomPreference) preference).getValidateFunction();
            if (function != null)
                return function.call(org.mozilla.javascript.Context.getCurrentContext(), this, this, new Object[]{});
            return status;
        }
        if (validate != null)
            return validate.call(org.mozilla.javascript.Context.getCurrentContext(), this, this, new Object[]{});
        return Undefined.instance;
    }

    @JSConstructor
    public void constructor(String name, IdScriptableObject initialize, NativeArray children) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // name is used as a simple class name: for example, "EditTextPreference" becomes
        // androidx.preference.EditTextPreference. That class needs a public (Context,
        // AttributeSet) constructor, and attrs is passed as null. context is the static weak
        // reference, so it must have been set by init or attach before any wrapper is constructed.
        this.name = name;
        // The preference class is looked up by its simple name in the androidx.preference package
        preference = (androidx.preference.Preference) Class.forName("androidx.preference." + name).getConstructor(Context.class, AttributeSet.class).newInstance(context.get(), null);
        // Drops the blank space the preference row would otherwise reserve on the left for an
        // icon.
        preference.setIconSpaceReserved(false);
        // initialize is either a function or an object whose "create" property is a function.
        // Either way it is called once, with the new widget as its only argument, before children
        // are stored. Any other value fails the cast.
        if (initialize instanceof BaseFunction)
            ((BaseFunction) initialize).call(org.mozilla.javascript.Context.getCurrentContext(), this, this, new Object[]{preference});
        else
            ((BaseFunction) initialize.get("create")).call(org.mozilla.javascript.Context.getCurrentContext(), this, this, new Object[]{preference});
        // Children passed for a widget that is not a PreferenceGroup are discarded, so such a
        // wrapper reports null children.
        if (children != null && preference instanceof PreferenceGroup)
            this.children = children;
    }

    @JSFunction
    public void setEnabled(boolean value) {
        preference.setEnabled(value);
    }

    @JSFunction
    public boolean isEnabled() {
        return preference.isEnabled();
    }

    @JSFunction
    public void setVisible(boolean value) {
        preference.setVisible(value);
    }

    @JSFunction
    public boolean isVisible() {
        return preference.isVisible();
    }

    @JSFunction
    public String getKey() {
        return preference.getKey();
    }

    @JSFunction
    public String getName() {
        return name;
    }

    @JSFunction
    public Boolean isValid() {
        return valid;
    }

    @JSFunction
    public Boolean isAllValid() {
        // Children whose check returns null do not count. The result is null when no child reports
        // anything, true when at least one child reports true and none reports false, and false at
        // the first false. Example: children reporting null, true, false leave res null, set it to
        // true, then return false. Each element must be a Preference wrapper, or the cast throws.
        Boolean res = null;
        if (children != null)
            for (Object child : children) {
                Boolean allValid = preferenceStatic.isAllValidRecursive((Preference) child);
                if (allValid != null) {
                    res = true;
                    if (!allValid)
                        return false;
                }
            }
        return res;
    }

    @JSStaticFunction
    public static Boolean isAllValid(org.mozilla.javascript.Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        return preferenceStatic.isAllValid(cx, thisObj, args, funObj);
    }

    @JSStaticFunction
    public static Object getInvalidPreferences(org.mozilla.javascript.Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        return preferenceStatic.getInvalidPreferences(cx, thisObj, args, funObj);
    }

    @JSFunction
    public Object getValue() {
        // Type checks run top to bottom and the first match wins, so a widget that satisfies
        // several tests takes the earliest branch. Any type with no branch here returns null.
        if (preference instanceof SwitchPreferenceFix)
            return ((SwitchPreferenceFix) preference).getValue();
        else if (preference instanceof CheckBoxPreferenceFix)
            return ((CheckBoxPreferenceFix) preference).getValue();
        else if (preference instanceof TwoStatePreference)
            return ((TwoStatePreference) preference).isChecked();
        else if (preference instanceof EditTextPreference)
            return ((EditTextPreference) preference).getText();
        else if (preference instanceof DateTimePreference)
            return ((DateTimePreference) preference).getValue();
        else if (preference instanceof DateRangePreference)
            return ((DateRangePreference) preference).getValue();
        else if (preference instanceof ListPreference)
            return ((ListPreference) preference).getValue();
        else if (preference instanceof ListStatePreference)
            return ((ListStatePreference) preference).getValue();
        else if (preference instanceof MultiSelectListPreferenceFix) {
            // A multi-select set is handed to scripts as a JavaScript array built from its
            // elements rather than as a Java Set. A null set stays null.
            Set<String> values = ((MultiSelectListPreferenceFix) preference).getValues();
            if (values == null)
                return null;
            NativeArray na = new NativeArray(values.toArray());
            na.exportAsJSClass(26, this, false);
            return na;
        } else if (preference instanceof MultiSelectListStatePreference)
            return ((MultiSelectListStatePreference) preference).getValues();
        else if (preference instanceof PhotoPreference)
            return ((PhotoPreference) preference).getValue();
        else if (preference instanceof PhotoListPreference)
            return ((PhotoListPreference) preference).getValue();
        else if (preference instanceof StandardRecognitionPreference)
            return ((StandardRecognitionPreference) preference).getValue();
        else if (preference instanceof ZXingPreference)
            return ((ZXingPreference) preference).getValue();
        else if (preference instanceof SignaturePreference)
            return ((SignaturePreference) preference).getValue();
        else if (preference instanceof RecognitionPreference)
            return ((RecognitionPreference) preference).getValue();
        else if (preference instanceof ScriptPreference)
            return ((ScriptPreference) preference).getValue();
        else if (preference instanceof EditPreference)
            return ((EditPreference) preference).getValue();
        return null;
    }

    @JSFunction
    public boolean isFilled() {
        boolean res;
        // hasValue gates everything below it. For example, an EditTextPreference with null text
        // returns false here before its length is read.
        if (!(res = hasValue()))
            return false;
        // Two-state widgets count as filled once hasValue is true. Every widget type without a
        // branch below returns false even when hasValue is true.
        if (preference instanceof TwoStatePreference)
            return true;
        else if (preference instanceof EditTextPreference)
            return ((EditTextPreference) preference).getText().length() > 0;
        else if (preference instanceof ListPreference)
            return ((ListPreference) preference).getValue().length() > 0;
        else if (preference instanceof ListStatePreference)
            return ((ListStatePreference) preference).getValue().size() > 0;
        else if (preference instanceof MultiSelectListPreferenceFix)
            return ((MultiSelectListPreferenceFix) preference).getValues().size() > 0;
        else if (preference instanceof MultiSelectListStatePreference)
            return ((MultiSelectListStatePreference) preference).getValues().size() > 0;
        else if (preference instanceof PhotoPreference)
            return ((PhotoPreference) preference).getValue() != null;
        else if (preference instanceof PhotoListPreference)
            return ((PhotoListPreference) preference).getValue() != null;
        else if (preference instanceof StandardRecognitionPreference)
            return ((StandardRecognitionPreference) preference).getValue() != null;
        else if (preference instanceof ZXingPreference)
            return ((ZXingPreference) preference).getValue() != null;
        else if (preference instanceof SignaturePreference)
            return ((SignaturePreference) preference).getValue() != null;
        else if (preference instanceof RecognitionPreference)
            return ((RecognitionPreference) preference).getValue() != null;
        else if (preference instanceof DateTimePreference)
            return ((DateTimePreference) preference).getValueSet();
        else if (preference instanceof DateRangePreference)
            return ((DateRangePreference) preference).getValueSet();
        else if (preference instanceof ScriptPreference)
            return ((ScriptPreference) preference).getValue() != null;
        return false;
    }

    @JSFunction
    public boolean hasValue() {
        // Text and list values count only when they are non-null and non-empty: for example, text
        // "" gives false and "a" gives true. FilePreference and LinkUrlPreference use isChecked,
        // and the two Fix types use getCheckedSet. Any unmatched type falls back to whether
        // getValue returns non-null. For example, a DateTimePreference reaches that fallback.
        if (preference instanceof EditTextPreference)
            return !(((EditTextPreference) preference).getText() == null || ((EditTextPreference) preference).getText().length() <= 0);
        else if (preference instanceof ListPreference)
            return !(((ListPreference) preference).getValue() == null || ((ListPreference) preference).getValue().length() <= 0);
        else if (preference instanceof ListStatePreference)
            return !(((ListStatePreference) preference).getValue() == null || ((ListStatePreference) preference).getValue().size() <= 0);
        else if (preference instanceof MultiSelectListPreferenceFix)
            return !(((MultiSelectListPreferenceFix) preference).getValues() == null || ((MultiSelectListPreferenceFix) preference).getValues().size() <= 0);
        else if (preference instanceof MultiSelectListStatePreference)
            return !(((MultiSelectListStatePreference) preference).getValues() == null || ((MultiSelectListStatePreference) preference).getValues().size() <= 0);
        else if (preference instanceof PhotoPreference)
            return ((PhotoPreference) preference).getValue() != null;
        else if (preference instanceof PhotoListPreference)
            return ((PhotoListPreference) preference).getValue() != null;
        else if (preference instanceof StandardRecognitionPreference)
            return ((StandardRecognitionPreference) preference).getValue() != null;
        else if (preference instanceof ZXingPreference)
            return ((ZXingPreference) preference).getValue() != null;
        else if (preference instanceof SignaturePreference)
            return ((SignaturePreference) preference).getValue() != null;
        else if (preference instanceof RecognitionPreference)
            return ((RecognitionPreference) preference).getValue() != null;
        else if (preference instanceof ScriptPreference)
            return ((ScriptPreference) preference).getValue() != null;
        else if (preference instanceof FilePreference)
            return ((FilePreference) preference).isChecked();
        else if (preference instanceof LinkUrlPreference)
            return ((LinkUrlPreference) preference).isChecked();
        else if (preference instanceof CheckBoxPreferenceFix)
            return ((CheckBoxPreferenceFix) preference).getCheckedSet();
        else if (preference instanceof SwitchPreferenceFix)
            return ((SwitchPreferenceFix) preference).getCheckedSet();
        else
            return !(getValue() == null);
    }

    @JSFunction
    public void clear() {
        // Editor widgets run their own clear first. The type-based reset below then still runs on
        // the same widget.
        if (preference instanceof EditPreference)
            ((EditPreference) preference).clear();
        else if (preference instanceof EditPreferenceCategory)
            ((EditPreferenceCategory) preference).clear();

        // A group resets nothing of its own in this step: it only recurses into its script
        // children, so a group with null children is left as is. Each child is cast to Preference
        // while iterating.
        if (preference instanceof PreferenceGroup) {
            if (children != null)
                for (Preference child : (Iterable<Preference>) children)
                    child.clear();
        } else if (preference instanceof EditTextPreference)
            ((EditTextPreference) preference).setText(null);
        else if (preference instanceof ListPreference)
            ((ListPreference) preference).setValue(null);
        else if (preference instanceof ListStatePreference)
            ((ListStatePreference) preference).setValue(null);
        else if (preference instanceof DateTimePreference)
            ((DateTimePreference) preference).setValue(null);
        else if (preference instanceof MultiSelectListPreferenceFix)
            ((MultiSelectListPreferenceFix) preference).setValues(null);
        else if (preference instanceof MultiSelectListStatePreference)
            ((MultiSelectListStatePreference) preference).setValues(null);
        else if (preference instanceof PhotoPreference)
            ((PhotoPreference) preference).setImage(null, null, 0);
        else if (preference instanceof PhotoListPreference)
            ((PhotoListPreference) preference).onResult(null, 0, null, null);
        else if (preference instanceof ZXingPreference)
            ((ZXingPreference) preference).setCode(null, null, 0, null, null);
        else if (preference instanceof SignaturePreference)
            ((SignaturePreference) preference).setSignature(null);
        else if (preference instanceof RecognitionPreference)
            ((RecognitionPreference) preference).setRecognition(null, null);
        else if (preference instanceof CheckBoxPreferenceFix)
            ((CheckBoxPreferenceFix) preference).clear();
        else if (preference instanceof SwitchPreferenceFix)
            ((SwitchPreferenceFix) preference).clear();
        else if (preference instanceof DateRangePreference)
            ((DateRangePreference) preference).clear();

        // Listeners receive null as the new value so they can react to the cleared state.
        // ScriptPreference widgets are reset without notifying their listener.
        if (!(preference instanceof ScriptPreference))
            preference.callChangeListener(null);
    }

    @JSStaticFunction
    public static boolean hasChanges() {
        return preferenceStatic.hasChanges();
    }

    @JSStaticFunction
    public static boolean isReadOnly() {
        return preferenceStatic.isReadOnly();
    }

    @JSGetter
    public NativeArray getChildren() {
        return children;
    }

    @JSFunction
    public androidx.preference.Preference getPreference() {
        return preference;
    }

    @JSFunction
    public void setStatus(Object status) {
        this.status = status;
    }

    @JSStaticFunction
    public static Preference findByKey(String key) {
        return preferenceStatic.findByKey(key);
    }

    @JSStaticFunction
    public static NativeObject getStoreData() {
        return preferenceStatic.getStoreData();
    }

    @JSStaticFunction
    public static int getScore() {
        return preferenceStatic.getScore();
    }

    @JSStaticFunction
    public static NativeArray getChangedFields() {
        return preferenceStatic.getChangedFields();
    }

    @JSStaticFunction
    public static void setChangedFields(NativeArray win) {
        preferenceStatic.setChangedFields(win);
    }

    @JSStaticFunction
    public static int count(boolean include_readonly) {
        return preferenceStatic.count(include_readonly);
    }

    public static void onBindPreferences() {
        preferenceStatic.onBindPreferences();
    }

    /**
     * Unlike onBindPreferences, this checks for missing shared state, so unbinding after detach or
     * before init does nothing.
     */
    public static void onUnbindPreferences() {
        if (preferenceStatic != null)
            preferenceStatic.onUnbindPreferences();
    }

    @JSStaticFunction
    private static void changeState() {
        preferenceStatic.changeState();
    }

    /**
     * Held weakly so wrappers do not keep the activity alive. detach clears the referent but keeps
     * this reference object, so a wrapper constructed afterwards passes a null Context to the
     * widget constructor.
     */
    private static WeakReference<Context> context;

    @JSStaticFunction
    public static void init(org.mozilla.javascript.Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // args[0] must be a TaskActivity, or the cast throws. The same arguments are then
        // forwarded unchanged to the new state's init.
        TaskActivity context = (TaskActivity) args[0];
        Preference.context = new WeakReference<>(context);
        preferenceStatic = new PreferenceStatic();
        preferenceStatic.init(cx, thisObj, args, funObj);
        // Storing the state on the activity is what lets attach recover it later, for example when
        // another script scope binds to the same activity.
        context.preferenceStatic = preferenceStatic;
    }

    @JSStaticFunction
    public static void detach(org.mozilla.javascript.Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        // After this, every static delegate except onUnbindPreferences throws NullPointerException
        // until init or attach runs again. context.clear itself throws if neither has ever run.
        preferenceStatic = null;
        context.clear();
    }

    @JSStaticFunction
    public static void attach(org.mozilla.javascript.Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        TaskActivity context = (TaskActivity) args[0];
        Preference.context = new WeakReference<>(context);
        // This reuses the state the activity stored during init; no new PreferenceStatic is
        // created here.
        preferenceStatic = context.preferenceStatic;
    }

    @JSStaticFunction
    public static void reset(org.mozilla.javascript.Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        preferenceStatic.reset(cx, thisObj, args, funObj);
    }

    @JSFunction
    public void setItems(NativeFunction initialize) {
        // Only screens accept new items; for any other widget type the call does nothing. Existing
        // entries are removed before the script builds the replacement array, so the widget is
        // empty while the function runs.
        if (preference instanceof PreferenceScreen) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
            preferenceScreen.removeAll();
            NativeArray array = (NativeArray) initialize.call(org.mozilla.javascript.Context.getCurrentContext(), this, this, new Object[]{});
            // The new children are stored on whichever wrapper is registered under the screen's
            // key, found through the shared state, which may be a different object from this one.
            // If no wrapper is registered under that key, this throws NullPointerException.
            findByKey(preferenceScreen.getKey()).children = array;
            // The shared state then populates the screen from the new wrapper array, after the
            // children field has already been updated.
            preferenceStatic.init(preferenceScreen, array);
        }
    }

    /**
     * This is callable from Java only: it has no script annotation, so scripts cannot reach it.
     */
    public static void setDependency(String[] fields, String code) {
        preferenceStatic.setDependency(fields, code);
    }

    @Override
    public String getClassName() {
        // Rhino uses this as the JavaScript class name when the class is defined in a scope, so
        // scripts construct wrappers with new Preference(...).
        return "Preference";
    }
}
