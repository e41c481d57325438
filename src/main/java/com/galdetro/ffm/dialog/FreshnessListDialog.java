/*
 * Edits a list of freshness entries held in one table cell as ';'-separated "yyyyMMdd#quantity"
 * lines. Each line appears as a row. Tapping a row opens FreshnessDialog to change it, or to
 * remove it when that dialog returns null. A second button removes the row after a confirmation.
 * Every change updates the lines array and then rebuilds the rows. OK adds up the quantities,
 * checks them against maxTotal, and writes the count, total and joined data back to the three
 * cells. The Runnable runs after a successful OK and after each closed add dialog.
 */
package com.galdetro.ffm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class FreshnessListDialog extends DialogFragment {
    /**
     * These three cells receive the number of lines, the quantity total and the joined line data
     * when OK is pressed.
     */
    private Table.Cell countTextView;
    private Table.Cell totalTextView;
    private Table.Cell dataTextView;
    private Runnable runnable;
    private boolean checkBefore;
    private Integer expiration;
    /**
     * Upper bound for the summed quantities; null means there is no limit.
     */
    private Integer maxTotal;
    private boolean readonly;

    /**
     * Working copy of the entries. Edits change this array only, and nothing reaches the cells
     * until OK succeeds.
     */
    private String[] lines;

    /** The system recreates a shown dialog with this constructor; without its cells, it closes. */
    public FreshnessListDialog() {
    }

    public FreshnessListDialog(Table.Cell countTextView, Table.Cell totalTextView, Table.Cell dataTextView,
                               Integer expiration, boolean checkBefore, Integer maxTotal, boolean readonly, Runnable func) {
        this.countTextView = countTextView;
        this.totalTextView = totalTextView;
        this.dataTextView = dataTextView;
        this.runnable = func;
        this.expiration = expiration;
        this.checkBefore = checkBefore;
        this.maxTotal = maxTotal;
        this.readonly = readonly;

        // StringUtils.split drops empty tokens, so an empty cell value gives an empty array, and
        // doubled ';' creates no blank lines.
        lines = dataTextView.getValue() != null
                ? StringUtils.split(dataTextView.getValue().toString(), ";")
                : new String[0];
    }

    /**
     * Clears the layout and adds one inflated row per line: child 0 is the button showing the date
     * and quantity, and child 1 is the delete control.
     */
    private void fill(LinearLayout layout) {
        layout.removeAllViews();
        for (int i = 0; i < lines.length; i++) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.freshness_list_item, null);
            try {
                String[] value = StringUtils.split(lines[i], "#");
                // Each line's yyyyMMdd part is parsed and shown again as "dd MMMM yyyy" in the
                // default locale, next to the quantity.
                Date date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(value[0]);
                ((Button) view.getChildAt(0)).setText(getString(R.string.MTK_FreshnessListDialog_ItemFormat,
                        new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date), value[1]));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (readonly) {
                // In read-only mode the delete control is hidden and no click listeners are
                // attached, so rows can only be viewed.
                view.getChildAt(1).setVisibility(View.GONE);
            } else {
                // A copy of the loop index that the click lambdas below can capture.
                int finalI = i;
                view.getChildAt(0).setOnClickListener(v -> new FreshnessDialog(lines[finalI], expiration, checkBefore, value -> {
                    if (value != null) {
                        lines[finalI] = value;
                    } else {
                        // A null result from FreshnessDialog (its Clear button) removes this line.
                        lines = ArrayUtils.remove(lines, finalI);
                    }
                    // Removing a line shifts the later indices, so the rows are rebuilt to capture
                    // new index values.
                    this.fill(layout);
                }).show(getFragmentManager(), "datePicker"));
                view.getChildAt(1).setOnClickListener(v -> new AlertDialog.Builder(getContext())
                        .setTitle(R.string.MTK_FreshnessListDialog_Deletion)
                        .setMessage(R.string.MTK_FreshnessListDialog_DeleteRecord)
                        .setPositiveButton(R.string.MTK_FreshnessListDialog_Delete, (dialog, which) -> {
                            lines = ArrayUtils.remove(lines, finalI);
                            this.fill(layout);
                        })
                        .setNegativeButton(R.string.MTK_FreshnessListDialog_CancelDelete, null)
                        .show());
            }
            layout.addView(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (dataTextView == null)
            dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.freshness_list, null);
        fill(layout);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.MTK_FreshnessListDialog_ShelfLife)
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton("OK", null);

        if (!readonly) {
            builder.setNeutralButton(R.string.MTK_FreshnessListDialog_ShelfLifeAdd, null);
        }

        AlertDialog dialog = builder.create();

        // The OK button's listener is replaced after the dialog is shown, so a failed check leaves
        // the dialog open instead of closing it automatically.
        dialog.setOnShowListener(a -> {
           Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
           positive.setOnClickListener(v -> {
               // Adds up the quantity parts; for example, two lines with quantities 3 and 4 give
               // total 7 and count 2.
               Integer total = 0;
               for (String value : lines) {
                   String[] raw = StringUtils.split(value, "#");
                   total += Integer.parseInt(raw[1]);
               }
               if (maxTotal != null && total > maxTotal) {
                   Toast.makeText(activity, R.string.MTK_FreshnessListDialog_ShelfLifeTotalQuantity, Toast.LENGTH_LONG).show();
               } else {
                   // With no lines left, the count and total cells are cleared to null rather than
                   // set to "0".
                   if (lines.length > 0) {
                       countTextView.setValue("" + lines.length);
                       totalTextView.setValue(total.toString());
                   } else {
                       countTextView.setValue(null);
                       totalTextView.setValue(null);
                   }
                   // Writes the lines back in the same ';'-joined form the constructor split.
                   dataTextView.setValue(StringUtils.join(lines, ';'));
                   dialog.cancel();

                   runnable.run();
               }
           });

           Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
           neutral.setOnClickListener(v -> new FreshnessDialog(null, expiration, checkBefore, value -> {
               if (value != null) {
                   lines = ArrayUtils.add(lines, value);
                   this.fill(layout);
               }

               // Runs whether the add dialog returned an entry or was cleared.
               runnable.run();
           }).show(getFragmentManager(), "datePicker"));
        });

        return dialog;
    }

    /**
     * Shows the dialog through the activity's support FragmentManager under the tag "freshness".
     */
    public void show(AppCompatActivity activity) {
        this.show(activity.getSupportFragmentManager(), "freshness");
    }
}
