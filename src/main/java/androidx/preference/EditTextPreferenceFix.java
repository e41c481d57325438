/*
 * An EditTextPreference that holds the limits the dialog fragment enforces: a pattern, numeric
 * bounds, a length cap, a precision and the keyboard type. It also keeps the colors, store data,
 * status flags and script functions that ICustomPreference requires. Bounds are kept as text,
 * either a number or a brace-wrapped key that is resolved against another preference each time
 * they are read. The constraints reach an open dialog through initEditText.
 */
package androidx.preference;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class EditTextPreferenceFix extends EditTextPreference implements ICustomPreference {
	public String regExp = null;
	/**
	 * Kept as text so that a "{key}" bound follows the other preference's current value.
	 */
	public String minValue = null, maxValue = null;
	/**
	 * maxLength defaults to 4000, so a length filter is applied unless it is set to null.
	 */
	public Integer maxLength = 4000, precision = null;
	public int rawInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

	private String storeTitle;
	private boolean storeChanged;
	private boolean hideStatus;
	private boolean excludeFromCount;

	private BaseFunction visible, validate;

	private int mBackgroundColor, mTextColor;
	private int mScore;

	public EditTextPreferenceFix(Context context) {
		super(context);
	}

	public EditTextPreferenceFix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public EditTextPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setMinValue(String value) {
		minValue = value;
	}

	public void setMaxValue(String value) {
		maxValue = value;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * The value must be non-null because it is unboxed for the comparison. Above 0 it selects a
	 * decimal keyboard without the signed flag. At 0 or below it selects a signed whole-number
	 * keyboard.
	 */
	public void setPrecision(Integer precision) {
		this.precision = precision;
		if(precision > 0)
			rawInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		else
			rawInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
	}

	public void setRegExp(String exp) {
		this.regExp = exp;
	}


	// a value in braces refers to another preference by key
	public Double getMinValue() {
		if(minValue == null)
			return null;
		// For "{limit}", the first and last characters are cut off to give the key "limit". If the
		// lookup, the value or the parse fails, null is returned and the bound is skipped. A plain
		// value is parsed directly.
		if(minValue.startsWith("{")) {
			try {
				return Double.parseDouble(com.galdetro.ffm.scriptable.Preference.findByKey(minValue.substring(1, minValue.length() - 1)).getValue().toString());
			} catch(Exception e) {
				return null;
			}
		} else
			return Double.parseDouble(minValue);
	}

	/**
	 * Resolved the same way as getMinValue.
	 */
	public Double getMaxValue() {
		if(maxValue == null)
			return null;
		if(maxValue.startsWith("{")) {
			try {
				return Double.parseDouble(com.galdetro.ffm.scriptable.Preference.findByKey(maxValue.substring(1, maxValue.length() - 1)).getValue().toString());
			} catch(Exception e) {
				return null;
			}
		} else
			return Double.parseDouble(maxValue);
	}

	public void setNumberInputType(boolean decimal) {
		// Replaces the whole input type, dropping the multi-line text default. It leaves precision
		// unchanged, so no decimal filter is added.
		rawInputType = 2 | (decimal ? 8192 : 4096);
	}

	/**
	 * Does nothing until the fragment has bound its view.
	 */
	void initEditText(@NonNull EditTextPreferenceDialogFragmentCompatFix fragment) {
		if(fragment.getEditText() != null)
			EditTextPreferenceDialogFragmentCompatFix.initEditText(fragment.getEditText(), this);
	}


	@Override
	public void setBackgroundColor(String value) {
		// Color.parseColor rejects unknown color strings with an IllegalArgumentException.
		mBackgroundColor = Color.parseColor(value);
	}

	@Override
	public void setTextColor(String value) {
		mTextColor = Color.parseColor(value);
	}

	@Override
	public void setStoreData(String title, boolean store) {
		storeTitle = title;
		storeChanged = store;
	}

	@Override
	public void putStoreData(NativeObject store, boolean general) {
		// Writes the summary under storeTitle only while the preference is visible. In a
		// non-general pass it also requires storeChanged to be false.
		if(storeTitle != null && this.isVisible() && (general || !storeChanged))
			store.put(storeTitle, store, getSummary());
	}

	@Override
	public void hideStatus(boolean value) {
		hideStatus = value;
	}

	@Override
	public void excludeFromCount(boolean value) {
		excludeFromCount = value;
	}

	@Override
	public boolean isHideStatus() {
		return hideStatus;
	}

	@Override
	public boolean isExcludeFromCount() {
		return excludeFromCount;
	}

	/**
	 * Dependency changes are ignored here.
	 */
	@Override
	public void onDependencyChanged(String key) {

	}

	@Override
	public void setValidateFunction(BaseFunction func) {
		validate = func;
	}

	@Override
	public void setVisibleFunction(BaseFunction func) {
		visible = func;
	}

	@Override
	public BaseFunction getVisibleFunction() {
		return visible;
	}

	@Override
	public BaseFunction getValidateFunction() {
		return validate;
	}

	public void setScore(int value) {
		this.mScore = value;
	}

	@Override
	public int getScore() {
		// Counts toward the score only when it is visible and has non-empty text.
		if(getText() != null && !getText().isEmpty()&&this.isVisible())
			return mScore;
		else
			return 0;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// 0 means unset, so a fully transparent color parsed to 0 is not applied.
		if(mBackgroundColor != 0) {
			holder.itemView.setBackgroundColor(mBackgroundColor);
		}
		if(mTextColor != 0) {
			((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
		}
	}

	@Override
	public boolean shouldDisableDependents() {
		// This preference never disables the preferences that depend on it.
		return false;
	}
}
