/*
 * Edits the text of an EditTextPreferenceFix in a dialog that checks the value before it may
 * close. onBindDialogView stores the field in editText and applies the preference's input type and
 * filters. onCreateDialog replaces the positive button's click handler once the dialog is shown,
 * so a rejected value shows a Toast and leaves the dialog open. An accepted value goes through
 * onClick and dismiss, and onDialogClosed then saves the trimmed text. The click handler and
 * onDialogClosed both read editText, so they depend on onBindDialogView having run.
 */
package androidx.preference;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.galdetro.ffm.common.DecimalDigitsInputFilter;
import com.galdetro.ffm.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EditTextPreferenceDialogFragmentCompatFix extends EditTextPreferenceDialogFragmentCompat {
	private EditText editText;

	/**
	 * The preference key goes in the "key" argument, which the base dialog fragment reads to find
	 * its preference.
	 */
	public static EditTextPreferenceDialogFragmentCompatFix newInstance(String key) {
		final EditTextPreferenceDialogFragmentCompatFix fragment = new EditTextPreferenceDialogFragmentCompatFix();
		final Bundle b = new Bundle(1);
		b.putString("key", key);
		fragment.setArguments(b);
		return fragment;
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * Static so that EditTextPreferenceFix can also apply it to a dialog that is already open.
	 * Filters are replaced only when at least one applies, otherwise the field's existing filters
	 * stay. With the default maxLength of 4000 and precision 2, two filters are set.
	 */
	static void initEditText(EditText editText, EditTextPreferenceFix preference) {
		editText.setInputType(preference.rawInputType);
		final List<InputFilter> list = new ArrayList<>();
		if(preference.precision != null)
			list.add(new DecimalDigitsInputFilter(preference.precision));
		if(preference.maxLength != null)
			list.add(new InputFilter.LengthFilter(preference.maxLength));

		if(!list.isEmpty()) {
			editText.setFilters(list.toArray(new InputFilter[list.size()]));
		}
	}

	@Override
	protected void onBindDialogView(@NonNull View view) {
		super.onBindDialogView(view);
		editText = view.findViewById(android.R.id.edit);
		// The cast requires the preference to be an EditTextPreferenceFix.
		EditTextPreferenceFix preference = (EditTextPreferenceFix) getPreference();
		if(preference != null)
			initEditText(editText, preference);
	}


	@Override
	@NonNull
	@SuppressLint("PrivateResource")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
		EditTextPreferenceFix preference = (EditTextPreferenceFix) this.getPreference();
		// The buttons exist only once the dialog is shown. Setting our own click listener stops
		// the button from closing the dialog by itself.
		dialog.setOnShowListener(di -> {
			final TextView textView = dialog.findViewById(R.id.alertTitle);
			if(textView != null) {
				textView.setSingleLine(false);
			}
			final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// validate the value before the dialog is allowed to close
			button.setOnClickListener(v -> {
				String text = editText.getText().toString();
				if(preference.precision != null) {
					// For example "12." becomes "12". The stripped text is written back so the
					// saved value matches what was checked.
					text = StringUtils.stripEnd(text, ".");
					editText.setText(text);
				}
				if(preference.getMinValue() != null || preference.getMaxValue() != null) {
					// Empty text skips the range checks. Non-numeric text is rejected with the
					// format message.
					if(text.length() > 0) {
						Double d;
						try {
							d = Double.valueOf(text);
						} catch(NumberFormatException e) {
							Toast.makeText(getContext(), getContext().getString(com.galdetro.ffm.R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueNotMatchFormat), Toast.LENGTH_LONG).show();
							return;
						}
						String msg = "";
						// The comparisons are negated so that "NaN" fails both bounds. With min 1
						// and max 10, "15" adds only the "to" part of the message.
						if(preference.getMinValue() != null && !(d >= preference.getMinValue()))
							msg += getContext().getString(com.galdetro.ffm.R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueFrom, Utils.formatNumber(preference.getMinValue()));
						if(preference.getMaxValue() != null && !(d <= preference.getMaxValue()))
							msg += getContext().getString(com.galdetro.ffm.R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueTo, Utils.formatNumber(preference.getMaxValue()));
						if(msg.length() != 0) {
							Toast.makeText(getContext(), getContext().getString(com.galdetro.ffm.R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueShouldBe, msg), Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
				// Pattern.matches needs the whole text to match, and this check also runs on empty
				// text.
				if(preference.regExp != null && !Pattern.matches(preference.regExp, text)) {
					Toast.makeText(getContext(), getContext().getString(com.galdetro.ffm.R.string.MTK_EditTextPreferenceDialogFragmentCompatFix_ValueNotMatchFormat), Toast.LENGTH_LONG).show();
					return;
				}
				// onClick records the positive button, so the dismiss that follows makes the base
				// class call onDialogClosed with a positive result.
				onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			});
		});
		return dialog;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			// The text saved is trimmed of surrounding whitespace, and the change listener can
			// still veto it.
			String s = editText.getText().toString().trim();
			final EditTextPreference preference = (EditTextPreference) this.getPreference();
			if(preference.callChangeListener(s))
				preference.setText(s);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog never outlives a pause, so any unsaved input is dropped when the screen is
		// left.
		this.dismissAllowingStateLoss();
	}
}
