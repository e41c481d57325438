/*
 * Exposes a Browser script object whose default properties include Config, which is turned from
 * its incoming value into a script object by JSON parsing. init hands a config object straight to
 * the script's init function.
 */
package com.galdetro.ffm.proxy;

import com.galdetro.ffm.BrowserActivity;
import com.galdetro.ffm.scriptable.NullCallable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;

public class BrowserScriptProxy extends BaseScriptProxy<BrowserActivity> {
    public BrowserScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            put("DocumentId", null);
            put("CustomerId", -1);
            put("VisitId", null);
            put("TaskId", -1);
            // Config arrives as a value whose string form is parsed as JSON in the current script
            // context; a null value stays null instead of being parsed.
            put("Config", (IPropertyMap) (value) -> (value != null ? NativeJSON.parse(Context.getCurrentContext(), BrowserScriptProxy.this, value.toString(), new NullCallable()) : null));
            put("ReadOnly", false);
        }};
    }

    public void init(ScriptableObject config) {
        callFunction("init", config);
    }

    @Override
    public String getClassName() {
        return "Browser";
    }

}
