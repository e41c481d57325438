/*
 * Shows a date picker and a numeric quantity field for a single freshness entry, stored as the
 * text "yyyyMMdd#quantity". A non-empty input value sets where the picker and field start. On Set,
 * the date and quantity are checked, and a valid entry goes to the Result callback as a new
 * string. On Clear, the callback gets null. Neither the back key nor an outside tap closes the
 * dialog, so it ends only through one of the two buttons.
 */
package com.galdetro.ffm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdetro.ffm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class FreshnessDialog extends DialogFragment {
    /**
     * Called once per closing button: with the new "yyyyMMdd#quantity" string on Set, or with null
     * on Clear.
     */
    private Result runnable;
    private boolean checkBefore;
    /**
     * Largest number of days after today that the chosen date may fall; null turns this check off.
     */
    private Integer expiration;

    @BindView(R.id.datePicker)
    DatePicker datePicker;

    @BindView(R.id.editText)
    EditText quantityInput;

    /**
     * Starts as the current moment, so the picker opens on today when there is no input value.
     */
    private Date date = new Date();
    private String quantity;

    /** The system recreates a shown dialog with this constructor; without its callback, it closes. */
    public FreshnessDialog() {
    }

    public FreshnessDialog(String value, Integer expiration, boolean checkBefore, Result func) {
        runnable = func;
        this.expiration = expiration;
        this.checkBefore = checkBefore;

        // value has the form yyyyMMdd#quantity
        if (value != null && value.length() > 0) {
            try {
                // SimpleDateFormat.parse(String) reads from the start of the text and may ignore
                // the rest, so "#quantity" after the eight digits does not stop the date from
                // parsing.
                date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(value);
                quantity = StringUtils.split(value, "#")[1];
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system without its callback, the dialog could not report a result, so it
        // closes itself.
        if (runnable == null)
            dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.freshness, null);
        ButterKnife.bind(this, view);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH and DatePicker both count months from 0, so the value passes across
        // unchanged.
        datePicker.updateDate(year, month, day);
        // Allows at most five digits (up to 99999), which keeps the later Integer.parseInt well
        // within int range.
        quantityInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        quantityInput.setText(quantity);

        Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.MTK_FreshnessDialog_ExpirationDate);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        // The fragment is made non-cancelable as well as the dialog, so a back press cannot
        // dismiss it without a callback.
        setCancelable(false);

        return dialog;
    }

    @OnClick(R.id.btnClear)
    public void clear() {
        // A null result means "no entry"; the list dialog removes the line when it gets null.
        runnable.run(null);
        dismiss();
    }

    @OnClick(R.id.btnSet)
    public void set() {
        FragmentActivity activity = getActivity();
        // DatePicker months start at 0, so 1 is added: January (0) becomes "01" in the yyyyMMdd
        // text.
        String date = String.format("%04d%02d%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());

        Date currentDate = new Date();
        // Midnight of today, so the checks compare whole days and ignore the current time.
        Date dateDay = new Date(currentDate.getYear(), currentDate.getMonth(), currentDate.getDate());

        Date datePasted = null;
        // If the field is empty or not numeric, qty stays 0, and the last branch shows the
        // quantity message.
        Integer qty = 0;

        try {
            datePasted = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(date);
            qty = Integer.parseInt(quantityInput.getText().toString());
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The checks run in order: past date (only when checkBefore is set), then too far ahead,
        // then quantity. The first one that fails shows its message and keeps the dialog open.
        if (datePasted.before(dateDay) && checkBefore) {
            Toast.makeText(activity, R.string.MTK_FreshnessDialog_ExpirationDateEarlierCurrentVisit, Toast.LENGTH_LONG).show();
        } else if (expiration != null && datePasted.after(new Date(dateDay.getTime() + expiration * 86400000L))) {
            Toast.makeText(activity, R.string.MTK_FreshnessDialog_ExpirationDateMoreVisitProduct, Toast.LENGTH_LONG).show();
        } else if (qty > 0) {
            // Builds the same "yyyyMMdd#quantity" form that the constructor reads, for example the
            // date digits followed by "#12".
            runnable.run(String.format("%s#%d", date, qty));
            dismiss();
        } else {
            Toast.makeText(activity, R.string.MTK_FreshnessDialog_EnterCorrectQuantity, Toast.LENGTH_LONG).show();
        }
    }

    public interface Result {
        void run(String value);
    }
}
