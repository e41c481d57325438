/*
 * Shows a list preference's choice dialog with a light-gray divider and a title that may wrap, and
 * backs up two superclass steps. If closing the dialog or saving its state throws a
 * NullPointerException, it clears the value or saves the entry values itself. Both fallbacks cast
 * the preference to ListPreferenceFix.
 */
package androidx.preference;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * A {@link ListPreferenceDialogFragmentCompat} that prompts the user to pick from a list of
 * entries.
 */
public class ListPreferenceDialogFragmentCompatFix extends ListPreferenceDialogFragmentCompat {

  /**
   * Bundle key under which the fallback in onSaveInstanceState stores the entry values as strings.
   */
  private static final String SAVE_STATE_ENTRY_VALUES =
    "ListPreferenceDialogFragment.entryValues";

  public ListPreferenceDialogFragmentCompatFix() {
    super();
  }

  /**
   * @return a new instance of {@link ListPreferenceDialogFragmentCompatFix} for the ListPreference
   * with the given <code>key</code>.
   */
  public static ListPreferenceDialogFragmentCompatFix newInstance(String key) {
    final ListPreferenceDialogFragmentCompatFix fragment = new ListPreferenceDialogFragmentCompatFix();
    final Bundle b = new Bundle(1);
    b.putString(ARG_KEY, key);
    fragment.setArguments(b);
    return fragment;
  }
  @Override
  public void onDialogClosed(boolean positiveResult) {
    try { 
      super.onDialogClosed(positiveResult);
    } catch (NullPointerException e) {
      // The fallback asks the change listener about a null value and clears the value only if the
      // listener accepts it.
      ListPreferenceFix preference = (ListPreferenceFix)getPreference();
      
      if(preference.callChangeListener(null)) {
          preference.setValue(null);
      }
    }
  } 

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
    // The title view is looked up on show, once the dialog's views exist; allowing more than one
    // line lets a long title wrap.
    dialog.setOnShowListener((dialogInterface) ->{
      TextView tv = (TextView)dialog.findViewById(R.id.alertTitle);
      if(tv!=null) {
        tv.setSingleLine(false);
      }
    });
    final ListView lv = dialog.getListView();
    lv.setDivider(new ColorDrawable(Color.LTGRAY));
    lv.setDividerHeight(4);
    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) { 
    try {
      super.onSaveInstanceState(outState);
    } catch (NullPointerException e) {
      CharSequence[] entryValues = ((ListPreferenceFix)getPreference()).getEntryValues();
      ArrayList<String> entryValuesAsString = new ArrayList<>(entryValues.length);
      for (CharSequence entryValue : entryValues) {
        // Null values are kept as null. ListPreferenceFix appends a null value for its extra
        // entry, so the last element is null.
        entryValuesAsString.add(entryValue != null ? entryValue.toString() : null);
      }
      outState.putStringArrayList(SAVE_STATE_ENTRY_VALUES , entryValuesAsString);
    }
  }
}
