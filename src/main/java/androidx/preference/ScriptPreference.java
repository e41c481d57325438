/*
 * A preference whose value is computed by a Rhino script function: when attached and whenever a
 * dependency changes, the function runs and its return is stored, persisted under the key and
 * passed to change listeners. A separate click function runs on tap and its return is discarded.
 * Both setters write the same scope field, so the scope set last is used for both functions.
 */
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.galdetro.ffm.TaskActivity;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ScriptPreference extends CustomPreference {
    private Object value;
    private BaseFunction function;
    private BaseFunction clickFunction;
    private Scriptable scope;

    public ScriptPreference(Context context) {
        super(context);
    }
    public ScriptPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        callFunction(clickFunction);
    }

    private Object getPersistedObject(Object defaultValue) {
        return (shouldPersist() ?
                ((TaskActivity.TaskPreferences) getSharedPreferences()).getObject(getKey(), defaultValue) : defaultValue);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedObject(defaultValue);
    }

    public void setFunction(BaseFunction function, Scriptable scope) {
        this.function = function;
        this.scope = scope;
    }

    public void setClickFunction(BaseFunction clickFunction, Scriptable scope) {
        this.clickFunction = clickFunction;
        this.scope = scope;
    }


    /**
     * The function is called with the thread's current Rhino Context, using the scope as both
     * scope and this; an exception is shown to the user and its message returned, so the message
     * becomes the stored value, and a null function yields null.
     */
    private Object callFunction(BaseFunction function, Object... params) {
        if (function != null) {
            try {
                 org.mozilla.javascript.Context ctx =  org.mozilla.javascript.Context.getCurrentContext();
                 return function.call(ctx, this.scope, this.scope, params);
            } catch (Exception ex) {
                ((TaskActivity) getContext()).showError(ex);
                return ex.getMessage();
            }
        }
        return null;
    }

    public void setValue(Object value) {
        // An Undefined return leaves the value and store untouched, while null is stored and
        // persisted.
        if (value == Undefined.instance)
            return;
        this.value = value;
        ((TaskActivity.TaskPreferences) getSharedPreferences()).putObject(getKey(), value);

        notifyChanged();
        callChangeListener(value);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        setValue(callFunction(function));
    }

    @Override
    public void onDependencyChanged(String key) {
        // The changed dependency's key is passed as the function's only argument.
        setValue(callFunction(function, key));
    }

}
