/*
 * Connects the photo list screen to its script. init runs load with the asset, then on the UI
 * thread starts the activity and renders load's result through render, which is public so it can
 * also be called directly with a module. addImage, removeImage, validate and getBarcodeDescription
 * forward image and barcode details to script functions and cast their results.
 */
package com.galdetro.ffm.proxy;

import android.graphics.Rect;
import android.view.View;

import com.galdetro.ffm.PhotoListActivity;
import com.galdetro.ffm.scriptable.NullCallable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public class PhotoListScriptProxy extends BaseScriptProxy<PhotoListActivity> {

    public PhotoListScriptProxy() throws IllegalAccessException, InvocationTargetException, InstantiationException {
    }

    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {{
            put("DocumentId", null);
            put("CustomerId", -1);
            put("VisitId", null);
            put("ItemId", null);
            put("TaskId", null);
            put("CardId", null);
            put("ParentId", null);
            put("ParentDocumentTypeId", -1);
            put("ReadOnly", false);
            put("MinimalCount", 0);
            // Config ignores its incoming value and always parses the same fixed JSON literal.
            put("Config", (IPropertyMap) (value -> NativeJSON.parse(Context.getCurrentContext(), PhotoListScriptProxy.this, "{ \"DocumentType\": 22 }", new NullCallable())));
        }};
    }

    public void init(NativeObject asset) {
        Object module = callFunction("load", asset);

        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            render(module);
        });
    }

    public void render(Object module) {
        callFunction("render", module);
    }

    public NativeObject addImage(int customerId, String filepath, String description, String barcode, Rect faceRect, String text) {
        // The face rectangle and text are passed as they are, and the script's returned object is
        // cast to NativeObject.
        return (NativeObject) callFunction("addImage", customerId, filepath, description, barcode, faceRect, text);
    }

    public String getBarcodeDescription(NativeObject barcode) {
        return (String) callFunction("getBarcodeDescription", barcode);
    }

    public void removeImage(int index){
        callFunction("removeImage", index);
    }

    public void applyItemData(Map item, View itemElement) {
        callFunction("applyItemData", item, itemElement);
    }

    public String validate(String filepath) {
        return (String) callFunction("validate", filepath);
    }

    @Override
    public String getClassName() {
        return "PhotoList";
    }
}
