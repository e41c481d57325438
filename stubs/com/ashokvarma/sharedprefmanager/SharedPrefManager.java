// Stand-in for com.ashokvarma:sharedpref-manager (served by no registry here): instead of its
// editor, a dialog that lists every key and value of the named preference files.
package com.ashokvarma.sharedprefmanager;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SharedPrefManager {
    private SharedPrefManager() {
    }

    public static void launchSharedPrefManager(Context context, ArrayList<String> sharedPrefNames,
                                               ArrayList<String> worldReadable, ArrayList<String> worldWritable) {
        List<String> lines = new ArrayList<>();
        for (String name : sharedPrefNames) {
            lines.add("[" + name + "]");
            for (Map.Entry<String, ?> entry : new TreeMap<>(context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll()).entrySet())
                lines.add(entry.getKey() + " = " + entry.getValue());
        }
        new AlertDialog.Builder(context)
                .setTitle("SharedPreferences")
                .setItems(lines.toArray(new String[0]), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
