/*
 * Subclasses AlertDialog.Builder under its own class name, passing both constructor forms straight
 * to the AndroidX builder.
 */
package com.galdetro.ffm.scriptable;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogBuilder extends AlertDialog.Builder {
    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }
}
