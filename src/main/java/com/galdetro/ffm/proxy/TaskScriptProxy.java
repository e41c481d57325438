/*
 * Connects the task screen with its script. The constructor exposes setData and setMenuVisibility
 * to the script as non-enumerable functions and registers Preference as a script class. init calls
 * load, then on the UI thread starts the activity, lets the script render into mainScreen and
 * installs that screen in fragmentTask. Menu visibility is kept in the activity's hiddenMenu
 * collection.
 */
package com.galdetro.ffm.proxy;

import android.view.MenuItem;

import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.scriptable.NullCallable;
import com.galdetro.ffm.scriptable.Preference;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class TaskScriptProxy extends BaseScriptProxy<TaskActivity> {
    @Override
    public HashMap<String, Object> getDefaultProperties() {
        return new HashMap<String, Object>() {
            {
                put("EmployeeId", -1);
                put("CustomerId", -1);

                put("DocumentId", null);
                put("VisitId", null);
                put("ParentId", null);
                put("TaskId", -1);

                put("ReadOnly", false);
                put("PrefilledData", null);
                put("Config", (IPropertyMap)(obj -> NativeJSON.parse(Context.getCurrentContext(), TaskScriptProxy.this, obj.toString(), new NullCallable())));
            }
        };
    }

    public TaskScriptProxy() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // DONTENUM keeps these two functions out of property enumeration on the script side.
        defineFunctionProperties(new String[]{"setData", "setMenuVisibility"}, TaskScriptProxy.class, ScriptableObject.DONTENUM);
        defineClass(this, Preference.class);
    }

    @Override
    public String getClassName() {
        return "Task";
    }

    public void setData(NativeObject data) {
        activity.data.setData(data);
    }

    public void init(NativeObject config) {
        Object obj = callFunction("load", config);
        runOnUiWithActivity(() -> {
            activity.startup(getConfig());
            // render receives the screen to fill, and the title and setPreferenceScreen follow so
            // the fragment shows the already-populated screen.
            callFunction("render", obj, activity.mainScreen);
            activity.mainScreen.setTitle(activity.toolbar.getTitle());
            activity.fragmentTask.setPreferenceScreen(activity.mainScreen);
        });
    }

    public boolean menuClick(MenuItem item) {
        Object result = callFunction("menuClick", item);
        // A null script result counts as not handled, so false is returned.
        return result != null && (Boolean)result;
    }

    public void setMenuVisibility(Object name, boolean show) {
        // The script may name an item directly by string, or by a numeric string resource id,
        // which is converted to int and resolved through getString.
        String key = name instanceof String ? (String)name : activity.getString(((Number)name).intValue());
        if (show) {
            activity.hiddenMenu.remove(key);
        } else {
            activity.hiddenMenu.add(key);
        }
        // Asks Android to rebuild the options menu so the change to hiddenMenu takes effect.
        activity.invalidateOptionsMenu();
    }
}
