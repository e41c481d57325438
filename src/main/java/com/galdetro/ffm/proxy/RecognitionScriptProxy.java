/*
 * Bridges the recognition screen and its script. Default properties seed the values the script
 * sees. Each Java method hands its arguments (views, table rows, parsed JSON) to callFunction
 * under a script function name. init is the entry point: it calls load first, then on the UI
 * thread starts the activity with getConfig() and renders whatever load returned.
 */
package com.galdetro.ffm.proxy;

import android.view.View;

import com.galdetro.ffm.RecognitionActivity;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.scriptable.NullCallable;
import com.galdetro.ffm.widget.Table;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public class RecognitionScriptProxy extends BaseScriptProxy<RecognitionActivity> {
    public RecognitionScriptProxy() throws IllegalAccessException, InvocationTargetException, InstantiationException {}

    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>(){
            {
                put("DocumentId", null);
                put("CustomerId", -1);
                put("VisitId", null);
                put("ItemId", null);
                put("TaskId", null);
                put("CardId", null);
                put("ParentId", null);
                put("ReadOnly", false);

                put("MinimalCount", 0);
                put("CameraTypeId", 0);
                put("CameraBehavior", 0);
                put("AbsenceReasonMode", 0);

                // Lambda values are produced on demand rather than stored. CameraInfo looks up the
                // activity's current camera type in the preferences map and parses that entry's
                // string form into a script object with Rhino's NativeJSON.
                put("CameraInfo", (IPropertyMap)(obj -> NativeJSON.parse(Context.getCurrentContext(), RecognitionScriptProxy.this, Preferences.Current.getCameraTypeInfo().get(activity.getCameraTypeId()).toString(), new NullCallable())));
                // Scene parses the object it is given as JSON text. Config below ignores its
                // argument and parses the same fixed literal every time.
                put("Scene", (IPropertyMap)(obj -> NativeJSON.parse(Context.getCurrentContext(), RecognitionScriptProxy.this, obj.toString(), new NullCallable())));
                put("Config", (IPropertyMap)(obj -> NativeJSON.parse(Context.getCurrentContext(), RecognitionScriptProxy.this, "{ \"DocumentType\": 24 }", new NullCallable())));
            }
        };
    }

    @Override
    public String getClassName() {
        return "Recognition";
    }

    public void init(NativeObject config) {
        Object object = callFunction("load", config);
        // load runs on the calling thread before the UI hop, and startup must come before render
        // so the activity is configured when the script draws.
        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            render(object);
        });
    }
    
    public void render(Object object) {
        callFunction("render", object);
    }

    public void prepareScene(String name, String viewFile) {
        callFunction("prepareScene", name, viewFile);
    }

    public boolean updateScene(String name, String values) {
        // The JSON text is parsed into a script object before the call, and the script's result is
        // cast to Boolean for the Java caller.
        return (Boolean)callFunction("updateScene", name, NativeJSON.parse(Context.getCurrentContext(), this, values, new NullCallable()));
    }

    public void removeScene(String name) {
        callFunction("removeScene", name);
    }

    public String getCustomField(String type) {
        NativeObject result = (NativeObject)callFunction("getCustomField", type);
        // Serialises the script's returned object back into JSON text, mirroring how updateScene
        // parses its input.
        return NativeJSON.stringify(Context.getCurrentContext(), result, result, null, null).toString();
    }

    public void applyItemData(Map item, View view) {
        callFunction("applyItemData", item, view);
    }

    public NativeObject updateTotals() {
        return (NativeObject)callFunction("updateTotals");
    }

    public void gridUpdated() {
        callFunction("gridUpdated");
    }

    public void longClick(Table table, Table.Row row) {
        callFunction("longClick", table, row);
    }
}
