/*
 * Connects the notification screen to its script. init runs load with the list and settings, then
 * on the UI thread starts the activity, renders load's result and calls afterRender, in that
 * order; applyItemData lets the script fill each item view.
 */
package com.galdetro.ffm.proxy;

import android.view.View;

import com.galdetro.ffm.NotificationActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class NotificationScriptProxy extends BaseScriptProxy<NotificationActivity> {
    public NotificationScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
    }

    public void init(NativeObject list, HashMap<String, Object> settings) {
        Object module = callFunction("load", list, settings);

        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            callFunction("render", module);
            activity.afterRender();
        });
    }

    public void applyItemData(Map item, View itemElement) {
        callFunction("applyItemData", item, itemElement);
    }

    @Override
    public String getClassName() {
        return "Notification";
    }

}
