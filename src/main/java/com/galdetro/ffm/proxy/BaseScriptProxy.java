package com.galdetro.ffm.proxy;

import android.os.Bundle;

import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.scriptable.Database;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.scriptable.NullCallable;
import com.galdetro.ffm.scriptable.Picker;
import com.galdetro.ffm.scriptable.ScriptManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * The top-level scope of a screen's script. The script module runs in this scope, so its
 * functions and variables are properties of the proxy. Besides the functions the subclasses call,
 * the base reads these names from the script: the variable "config" (the screen config handed to
 * startup), the variable "document" (the Document the screen works on), and the optional
 * functions "reload", "back", "saveState" and "preparePrefilledData".
 */
public abstract class BaseScriptProxy<A extends BaseActivity<?>> extends ScriptableObject {
    protected A activity;

    /**
     * Turns the intent extra of a default property (null when absent) into the value the script
     * sees.
     */
    public interface IPropertyMap {
        Object map(Object value);
    }

    public interface BackHandler {
        void back(boolean value);
    }

    /**
     * Needs a current Rhino context. Sets up the standard objects and the host classes the scripts
     * use.
     */
    public BaseScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Context cx = ScriptManager.enter();
        cx.initStandardObjects(this);
        defineClass(this, Database.class);
        defineClass(this, Document.class);
        defineClass(this, Journal.class);
        defineClass(this, Picker.class);
    }

    /**
     * Property names with their defaults. A value present in the activity's intent extras replaces
     * the default; an IPropertyMap default is called with the extra (or null) instead.
     */
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<>();
    }

    /**
     * Binds the proxy to its screen and defines the default properties from the screen's intent.
     * The activity itself is visible to the script, unwrapped, as "activity".
     */
    public void setActivity(A activity) {
        this.activity = activity;
        defineProperty("activity", activity, DONTENUM);

        Bundle extras = activity.getIntent().getExtras();
        for (Map.Entry<String, Object> entry : getDefaultProperties().entrySet()) {
            Object extra = extras != null ? extras.get(entry.getKey()) : null;
            Object value;
            if (entry.getValue() instanceof IPropertyMap)
                value = ((IPropertyMap) entry.getValue()).map(extra);
            else
                value = extras != null && extras.containsKey(entry.getKey()) ? extra : entry.getValue();
            defineProperty(entry.getKey(), value, EMPTY);
        }
    }

    /**
     * Runs the script module in this scope.
     */
    public void load(String scriptFile) throws IOException {
        ScriptManager.loadScriptModule(scriptFile, this, true);
    }

    public boolean hasFunction(String name) {
        return ScriptableObject.getProperty(this, name) instanceof Function;
    }

    /**
     * Calls the script function with this scope as "this". Script strings come back as String,
     * wrapped Java objects unwrapped and undefined as null.
     */
    public Object callFunction(String name, Object... args) {
        Object function = ScriptableObject.getProperty(this, name);
        if (!(function instanceof Function))
            throw new IllegalStateException("Script function not found: " + name);

        boolean entered = Context.getCurrentContext() == null;
        Context cx = ScriptManager.enter();
        try {
            Object result = ((Function) function).call(cx, this, this, args);
            if (result instanceof Wrapper)
                return ((Wrapper) result).unwrap();
            if (result instanceof CharSequence)
                return result.toString();
            if (result instanceof Undefined)
                return null;
            return result;
        } finally {
            if (entered)
                ScriptManager.exit();
        }
    }

    /**
     * Runs on the screen's UI thread, unless the screen is already finishing. Failures are shown
     * on the screen.
     */
    protected void runOnUiWithActivity(Runnable runnable) {
        A activity = this.activity;
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(() -> {
            if (activity.isFinishing())
                return;
            try {
                runnable.run();
            } catch (Exception e) {
                activity.showError(e);
            }
        });
    }

    /**
     * The script's "config" object; an empty object when the script defines none.
     */
    public NativeObject getConfig() {
        Object config = ScriptableObject.getProperty(this, "config");
        return config instanceof NativeObject ? (NativeObject) config : new NativeObject();
    }

    /**
     * The script's "document", or null.
     */
    public Document getDocument() {
        Object document = ScriptableObject.getProperty(this, "document");
        return document instanceof Document ? (Document) document : null;
    }

    /**
     * The script's own state ("saveState"), or null when it keeps none.
     */
    public NativeObject saveState() {
        if (!hasFunction("saveState"))
            return null;
        Object state = callFunction("saveState");
        return state instanceof NativeObject ? (NativeObject) state : null;
    }

    public void putState(Bundle bundle, String key) {
        NativeObject state = saveState();
        if (state == null)
            return;
        boolean entered = Context.getCurrentContext() == null;
        Context cx = ScriptManager.enter();
        try {
            bundle.putString(key, NativeJSON.stringify(cx, this, state, null, null).toString());
        } finally {
            if (entered)
                ScriptManager.exit();
        }
    }

    public NativeObject getState(Bundle bundle, String key) {
        String state = bundle != null ? bundle.getString(key) : null;
        if (state == null)
            return null;
        boolean entered = Context.getCurrentContext() == null;
        Context cx = ScriptManager.enter();
        try {
            return (NativeObject) NativeJSON.parse(cx, this, state, new NullCallable());
        } finally {
            if (entered)
                ScriptManager.exit();
        }
    }

    /**
     * Runs the script's "reload" and renders its result on the UI thread, as init does with load.
     */
    public void reload() {
        if (!hasFunction("reload"))
            return;
        Object module = callFunction("reload");
        if (hasFunction("render"))
            runOnUiWithActivity(() -> callFunction("render", module));
    }

    /**
     * Asks the script's "back" whether the screen may close; without one the answer is true.
     */
    public void back(BackHandler handler) {
        Object result = hasFunction("back") ? callFunction("back") : Boolean.TRUE;
        handler.back(!Boolean.FALSE.equals(result));
    }

    /**
     * The prefilled data the script prepares for a document of that type, as text; null when the
     * script prepares none.
     */
    public String preparePrefilledData(int documentType, Integer id) {
        if (!hasFunction("preparePrefilledData"))
            return null;
        Object data = callFunction("preparePrefilledData", documentType, id);
        if (data == null)
            return null;
        if (data instanceof String)
            return (String) data;
        boolean entered = Context.getCurrentContext() == null;
        Context cx = ScriptManager.enter();
        try {
            return NativeJSON.stringify(cx, this, data, null, null).toString();
        } finally {
            if (entered)
                ScriptManager.exit();
        }
    }
}
