/*
 * Shows a multi-choice list of the history columns from the script config and lets the user pick
 * which ones the document shows. The selected data indices are read from the document content's
 * "historyFields". Each toggle writes the updated set back there as a new script array and calls
 * the Runnable given to show(), so the caller can redraw at once.
 */
package com.galdetro.ffm.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.History;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

public class GridSettingsDialog extends DialogFragment {
    /**
     * Set in show(); it runs after every toggle, not only when the dialog closes.
     */
    private Runnable result;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseActivity activity = (BaseActivity) getActivity();

        NativeObject content = activity.getScriptProxy().getDocument().getContent();
        // Holds the selected column data indices and is changed in place as items are checked or
        // unchecked.
        Set<Object> columns = new HashSet<>();
        if (content.containsKey("historyFields")) {
            columns.addAll((Collection<String>) content.get("historyFields"));
        }

        List<History.Column> available = new ArrayList<>();
        // Stays empty when the config has no "history" entry, giving a list with no items.
        boolean[] checked = {};

        NativeObject config = activity.getScriptProxy().getConfig();
        if (config.containsKey("history") && config.get("history") != null) {
            Collection<History.Column> h = (Collection<History.Column>) config.get("history");

            int index = 0;
            checked = new boolean[h.size()];
            for (History.Column column : h) {
                // Columns with data index -1 are left out, so they can be neither shown nor
                // selected here.
                if (column.getDataIndex() != -1) {
                    available.add(column);
                    // index counts only the columns kept, so checked[i] matches available.get(i),
                    // the position the click listener receives as "which".
                    checked[index] = columns.contains(column.getDataIndex());
                    index++;
                }
            }
        }

        // Item labels come from each column's toString().
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.MTK_GridSettingsDialog_Title)
                .setMultiChoiceItems(
                        ArrayUtils.toStringArray(available.toArray()),
                        checked,
                        (dialog, which, isChecked) -> {
                            if (isChecked) {
                                columns.add(available.get(which).getDataIndex());
                            } else {
                                columns.remove(available.get(which).getDataIndex());
                            }

                            // Replaces "historyFields" with a new script array built from the set.
                            // This uses the Rhino Context current on this thread.
                            content.put("historyFields", content, Context.getCurrentContext().newArray(content, columns.toArray()));
                            result.run();
                        })
                .setPositiveButton(R.string.MTK_GridSettingsDialog_CloseButton, null)
                .create();
    }

    /**
     * The callback must be stored before showing, because the list's listener calls it on each
     * change.
     */
    public void show(BaseActivity activity, Runnable result) {
        this.result = result;
        this.show(activity.getSupportFragmentManager(), "gridSettings");
    }
}
