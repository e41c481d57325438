/*
 * Shows a date picker from script. open reads a config object and shows a Material date-range
 * picker when its type is "range", or otherwise a single-date dialog. Both get a FragmentManager
 * from config.context and report the choice by calling config.callback. Single dates are passed as
 * strings in config.format (default dd.MM.yyyy), and ranges as start and end in Unix seconds. A
 * cancel can pass null, and open always returns null.
 */
package com.galdetro.ffm.scriptable;

import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Utils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class Picker extends ScriptableObject {

  @JSStaticFunction
  public static Object open(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
    try {
      NativeObject config = (NativeObject) args[0];

      if(config.has("type", config) && config.get("type", config).equals("range")) {
        openRange(cx, scope, args, ctorObj);
      } else {
        openPicker(cx, scope, args, ctorObj);
      }
    } catch (Exception e) {
      Exceptions.log(e);
    }

    return null;
  }

  private static void openPicker(Context cx, final Scriptable scope, Object[] args, Function ctorObj) throws ParseException {
    final NativeObject config = (NativeObject) args[0];
    // config.context must be an AppCompatActivity or a ContextWrapper whose base context is one;
    // otherwise the casts throw.
    android.content.Context context = (android.content.Context) config.get("context", config);
    FragmentManager fragmentManager;
    if(context instanceof AppCompatActivity)
      fragmentManager = (((AppCompatActivity)context).getSupportFragmentManager());
    else
      fragmentManager = ((AppCompatActivity) (((ContextWrapper)context).getBaseContext())).getSupportFragmentManager();

    SimpleDateFormat sdfDate;
    // The same format parses value, minDate and maxDate and also formats the result, so all of
    // them must use it.
    if(config.has("format", config))
      sdfDate = new SimpleDateFormat(config.get("format", config).toString(), Locale.getDefault());
    else
      sdfDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    // Defaults to today when no value is given.
    Date _date = new Date();

    if(config.has("value", config)) {
      _date = sdfDate.parse(config.get("value", config).toString());
    }

    final Date date = _date;

    DatePickerDialog dialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
      // Date takes years since 1900 and zero-based months, so the year 2024 becomes 124; getYear()
      // + 1900 below undoes this when the dialog is seeded.
      String selectedDate = sdfDate.format(new Date(year - 1900, monthOfYear, dayOfMonth));
      NativeFunction callback = (NativeFunction) config.get("callback", config);
      callback.call(cx, scope, scope, new Object[]{selectedDate});
    }, date.getYear() + 1900, date.getMonth(), date.getDate());

    // The cancel listener, which sends null to the callback, is installed only when cancelText is
    // set.
    if(config.has("cancelText", config)) {
      dialog.setCancelText(config.get("cancelText", config).toString());

      dialog.setOnCancelListener((DialogInterface dialogInterface) -> {
        NativeFunction callback = (NativeFunction) config.get("callback", config);
        callback.call(cx, scope, scope, new Object[]{null});
      });

    }

    if(config.has("minDate", config)) {
      Calendar min = Calendar.getInstance();
      min.setTime(sdfDate.parse(config.get("minDate", config).toString()));
      dialog.setMinDate(min);
    }

    if(config.has("maxDate", config)) {
      Calendar max = Calendar.getInstance();
      max.setTime(sdfDate.parse(config.get("maxDate", config).toString()));
      dialog.setMaxDate(max);
    }

    dialog.show(fragmentManager, "DatePickerDialog");
  }

  private static void openRange(Context cx, Scriptable scope, Object[] args, Function ctorObj) {
    NativeObject config = (NativeObject) args[0];
    android.content.Context context = (android.content.Context) config.get("context", config);
    FragmentManager fragmentManager;
    if(context instanceof AppCompatActivity)
      fragmentManager = (((AppCompatActivity)context).getSupportFragmentManager());
    else
      fragmentManager = ((AppCompatActivity) (((ContextWrapper)context).getBaseContext())).getSupportFragmentManager();

    Pair<Long, Long> selection = null;
    // value.start and value.end are Unix seconds and the picker takes milliseconds, so 1700000000
    // becomes 1700000000000.
    if (config.has("value", config) && config.get("value", config) != null) {
      NativeObject value = (NativeObject) config.get("value", config);
      selection = new Pair<>(
        ((Number) value.get("start", value)).longValue() * 1000,
        ((Number) value.get("end", value)).longValue() * 1000);
    }

    MaterialDatePicker<Pair<Long, Long>> picker =
      MaterialDatePicker.Builder
        .dateRangePicker()
        .setTitleText(config.get("title", config).toString())
        .setCalendarConstraints(Utils.getDefaultCalendarConstraints())
        .setSelection(selection)
        .build();

    picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
      @Override
      public void onPositiveButtonClick(Pair<Long, Long> selection) {
        NativeObject json = new NativeObject();
        json.put("start", json, selection.first / 1000);
        json.put("end", json, selection.second / 1000);

        NativeFunction callback = (NativeFunction) config.get("callback", config);
        callback.call(cx, scope, scope, new Object[]{json});
      }
    });

    // The negative button reports null so scripts can tell a cancel from a choice.
    picker.addOnNegativeButtonClickListener(view -> {
      NativeFunction callback = (NativeFunction) config.get("callback", config);
      callback.call(cx, scope, scope, new Object[]{null});
    });
    picker.show(fragmentManager, "MaterialDatePicker");
  }

  @Override
  public String getClassName() {
    return "Picker";
  }
}
