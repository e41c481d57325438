/*
 * Exposes a Gallery script object with defaults for document, customer, visit and task ids, a
 * read-only flag and a Config parsed from JSON. init hands a config object straight to the
 * script's init function.
 */
package com.galdetro.ffm.proxy;

import com.galdetro.ffm.GalleryActivity;
import com.galdetro.ffm.scriptable.NullCallable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;

public class GalleryScriptProxy extends BaseScriptProxy<GalleryActivity> {
    public GalleryScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            put("DocumentId", null);
            put("CustomerId", -1);
            put("VisitId", null);
            put("TaskId", -1);
            // Config's incoming value is converted with toString and parsed as JSON in the current
            // script context.
            put("Config", (IPropertyMap) (value) -> NativeJSON.parse(Context.getCurrentContext(), GalleryScriptProxy.this, value.toString(), new NullCallable()));
            put("ReadOnly", false);
        }};
    }

    public void init(ScriptableObject config) {
        callFunction("init", config);
    }

    @Override
    public String getClassName() {
        return "Gallery";
    }
}
