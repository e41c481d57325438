/*
 * Static helpers around the Rhino runtime: making NativeDate's cached time zone match the device
 * default, entering a context set up for ES6 in interpreted mode, and compiling and running a
 * named scenario script in a scope with an optional shared cache of compiled scripts.
 */
package com.galdetro.ffm.scriptable;

import com.galdetro.ffm.App;
import com.galdetro.ffm.common.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class ScriptManager {
    /**
     * Sets Rhino's private static time-zone fields through reflection; LocalTZA gets the raw
     * offset only, without daylight saving. Any failure is printed and ignored.
     */
    public static void resetNativeDate() {
        try {
            TimeZone tz = TimeZone.getDefault();
            Class<?> cls = Class.forName("org.mozilla.javascript.NativeDate");

            Field thisTimeZone = cls.getDeclaredField("thisTimeZone");
            thisTimeZone.setAccessible(true);
            thisTimeZone.set(null, tz);

            Field localTZA = cls.getDeclaredField("LocalTZA");
            localTZA.setAccessible(true);
            localTZA.set(null, tz.getRawOffset());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the context already entered on this thread; only a newly entered one is set up, and
     * -1 selects interpreted mode.
     */
    public static Context enter() {
        Context cx = Context.getCurrentContext();

        if (cx == null) {
            cx = Context.enter();
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
        }

        return cx;
    }

    public static void exit() {
        Context.exit();
    }

    /**
     * Needs a context already entered on this thread. A cached script is run again in the given
     * scope on each call, and a script compiled without the cache is not stored.
     */
    public static void loadScriptModule(String ns, Scriptable scope, boolean useCache) throws IOException {
        Context cx = Context.getCurrentContext();
        WeakHashMap<String, Script> cache = App.getScriptCache();

        Script script = null;

        if (useCache) {
            script = cache.get(ns);
        }

        if (script == null) {
            try (InputStreamReader reader = new InputStreamReader(Utils.getScenario(ns))) {
                script = cx.compileReader(reader, ns, 1, null);
            }

            if (useCache) {
                cache.put(ns, script);
            }
        }

        if (script != null) {
            script.exec(cx, scope);
        }
    }
}
