/*
 * A spinner-styled control that shows a single date or a date range as text, and lets the user
 * pick it in a dialog instead of a dropdown. The type in force when init runs decides which dialog
 * a touch opens: a single-date picker for "date" or a Material range picker for "range". Dates are
 * kept as strings in the formatter's pattern. Picked values are written back through setText or
 * setDate and passed to the OnChangeListener. minDate and maxDate are read each time a dialog
 * opens, so they may be set any time before a touch.
 */
package com.galdetro.ffm.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateButton extends AppCompatSpinner implements DatePickerDialog.OnDateSetListener {

    /**
     * Pattern used both to parse startDate, endDate, minDate and maxDate and to format picked
     * dates, so all of those strings must follow it.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * The picked single date or the start of a range; null means nothing is picked and emptyText
     * is shown.
     */
    private String startDate;
    private String endDate;
    /**
     * Shown when no date is set, and also used as the range picker's title.
     */
    private String emptyText = "-";
    private OnChangeListener changeListener;
    private String cancelText;
    private DialogInterface.OnCancelListener cancelAction;
    private String type = "date";
    private String minDate;
    private String maxDate;
    /**
     * Set while a dialog is open so further touch events do not open another one; cleared when
     * that dialog is dismissed.
     */
    private boolean visible = false;

    /**
     * Re-runs init, which clears the shown date and installs the touch handler for the new type; a
     * type other than "date" or "range" installs no new handler.
     */
    public void setType(String type) {

        this.type = type;
        init(getContext());

    }

    public interface OnChangeListener {
        void onChange(String startDate, String endDate);
    }

    public DateButton(Context context) {
        super(context);
        init(context);
    }

    public DateButton(Context context, int mode) {
        super(context, mode);
        init(context);
    }

    public DateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DateButton(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        init(context);
    }

    public DateButton(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
        init(context);
    }

    private void init(Context context) {

        setText(null);
        FragmentManager supportFragmentManager;
        // The context must be an AppCompatActivity or a ContextWrapper whose base context is one;
        // any other context fails the cast here.
        if(context instanceof AppCompatActivity)
            supportFragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
        else supportFragmentManager = ((AppCompatActivity)((ContextWrapper) context).getBaseContext()).getSupportFragmentManager();

        if(type.equals("date")) {
            // The handler returns true for every touch, so the spinner's own dropdown never opens.
            setOnTouchListener((v, event) -> {

                if(visible) return true;

                try {
                    visible = true;
                    Date d = new Date();
                    if(startDate!=null) {
                        // The dialog opens on startDate if one is set, otherwise on today. Date's
                        // year field counts from 1900, hence the added 1900.
                        d = formatter.parse(startDate);
                    }
                    DatePickerDialog dialog = DatePickerDialog.newInstance(this, d.getYear()+1900, d.getMonth(), d.getDate());
                    // The cancel listener is attached only together with custom cancel text.
                    if(cancelText!=null) {
                        dialog.setCancelText(cancelText);
                        dialog.setOnCancelListener(cancelAction);
                    }
                    if(minDate!=null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(formatter.parse(minDate));
                        dialog.setMinDate(c);
                    }
                    if(maxDate!=null) {
                        Calendar c = Calendar.getInstance();
                        c.setTime(formatter.parse(maxDate));
                        dialog.setMaxDate(c);
                    }
                    dialog.show(supportFragmentManager,"DateDialog");
                    // Dismissal clears visible whether the dialog was confirmed or cancelled.
                    dialog.setOnDismissListener(dialog1 -> visible = false);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return true;

            });
        }
        else if(type.equals("range")) {
            setOnTouchListener((v, event) -> {

                if(visible) return true;

                try {
                    visible = true;
                    CalendarConstraints.Builder builder = new CalendarConstraints.Builder();
                    Calendar a = Calendar.getInstance();
                    if(minDate!=null) {
                        a.setTime(formatter.parse(minDate));
                        builder.setStart(a.getTimeInMillis());
                    }
                    else {
                        // With no minDate the calendar starts three months before now. a is then
                        // cleared, so the isSet check below finds no month and no forward
                        // validator is added.
                        a.add(Calendar.MONTH, -3);
                        builder.setStart(a.getTimeInMillis());
                        a.clear();
                    }
                    Calendar b = Calendar.getInstance();
                    if(maxDate!=null) {
                        b.setTime(formatter.parse(maxDate));
                        // One day is added, so the end bound falls at the midnight after maxDate
                        // and the whole of that day stays in range.
                        b.add(Calendar.DATE, 1);
                        builder.setEnd(b.getTimeInMillis());
                    }
                    else {
                        // With no maxDate the calendar runs to six months past now, and b is
                        // cleared for the same reason as a.
                        b.add(Calendar.MONTH, 6);
                        builder.setEnd(b.getTimeInMillis());
                        b.clear();
                    }

                    // A validator is attached only when at least one bound came from minDate or
                    // maxDate. The library's validators are used, as the picker saves them with
                    // its state and must be able to read them back.
                    List<CalendarConstraints.DateValidator> validators = new ArrayList<>();
                    if(a.isSet(Calendar.MONTH))
                        validators.add(DateValidatorPointForward.from(a.getTimeInMillis()));
                    if(b.isSet(Calendar.MONTH))
                        validators.add(DateValidatorPointBackward.before(b.getTimeInMillis()));
                    if(!validators.isEmpty())
                        builder.setValidator(CompositeDateValidator.allOf(validators));

                    TimeZone timeZone = TimeZone.getDefault();
                    // The picker treats a selection as UTC midnight, but parsing gives local
                    // midnight, so the raw offset is added. In UTC+3, local midnight is 21:00 UTC
                    // on the previous day, and adding 3 h gives the right day. The dates the picker
                    // returns are UTC midnights too, and the offset is taken off them before they
                    // are formatted in local time. Daylight saving is not counted.
                    MaterialDatePicker picker = MaterialDatePicker.Builder
                            .dateRangePicker()
                            .setTitleText(emptyText)
                            .setCalendarConstraints(builder.build())
                            .setSelection(startDate!=null && endDate!=null ? new Pair<>(formatter.parse(startDate).getTime() + timeZone.getRawOffset(), formatter.parse(endDate).getTime() + timeZone.getRawOffset()) : null)
                            .build();
                    picker.addOnPositiveButtonClickListener( (MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>) dateRangePairPair -> {
                        String startDate = formatter.format(new Date(dateRangePairPair.first - timeZone.getRawOffset()));
                        String endDate = formatter.format(new Date(dateRangePairPair.second - timeZone.getRawOffset()));
                        // The stored dates and the shown text are updated before the listener is
                        // told.
                        setDate(startDate, endDate);
	                    if(changeListener!=null) changeListener.onChange(startDate, endDate);
                    });
                    picker.addOnNegativeButtonClickListener(v1 -> {
                        // Choosing the negative button clears the shown text and the start date,
                        // and the listener receives two nulls.
                        setText(null);
	                    if(changeListener!=null) changeListener.onChange(null, null);
                    });
                    picker.addOnDismissListener(dialog -> {
                        visible = false;
                    });
                    picker.show(supportFragmentManager,"DateRangeDialog");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;

            });
        }

    }

    /**
     * The label and action are used only by the single-date dialog, and only when the label is not
     * null.
     */
    public void setOnCancelListener(String label, DialogInterface.OnCancelListener action) {
        this.cancelText = label;
        this.cancelAction = action;
    }

    /**
     * The open touch handlers read this field on each touch, so the new pattern applies at once;
     * strings already stored are not converted.
     */
    public void setFormat(String format) {
        this.formatter = new SimpleDateFormat(format, Locale.getDefault());
    }

    /**
     * Returns only the single date or the start of a range; endDate is not returned.
     */
    public String getText() {
        return this.startDate;
    }

    /**
     * Takes effect on the next setText or setDate call; text already on screen is not redrawn.
     */
    public void setEmptyText(String text) {
        this.emptyText = text;
    }

    /**
     * Each call replaces the adapter with a one-item list and selects that item, so the spinner
     * shows exactly this text. endDate is left as it was.
     */
    public void setText(String date) {

        this.startDate = date;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{date==null ? emptyText : date});
        setAdapter(adapter);
        setSelection(0);

    }

    /**
     * With a start A and an end B the text reads "A - B". A null start with an end shows emptyText
     * followed by " - B", and a null end shows the start alone.
     */
    public void setDate(String date_a, String date_b) {

        this.startDate = date_a;
        this.endDate = date_b;
        String text = date_a==null ? emptyText : date_a;
        if(date_b!=null) text += " - "+date_b;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{text});
        setAdapter(adapter);
        setSelection(0);

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // The dialog's month is zero-based like Date's, and Date years count from 1900; the result
        // is local midnight of the picked day.
        Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
        String dateStr = formatter.format(date);
        setText(dateStr);

        // A single date is reported with a null end.
        if(changeListener!=null) changeListener.onChange(dateStr, null);

    }

    public void setOnChange(OnChangeListener clickListener) {
        changeListener = clickListener;
    }

    /**
     * Must be in the formatter's pattern. The value is parsed only when a dialog opens; a string
     * that fails to parse keeps the dialog from showing, and the error is only printed.
     */
    public void setMinDate(String start) {
        minDate = start;
    }

    public void setMaxDate(String end) {
        maxDate = end;
    }

}
