/*
 * Presents a boolean preference as a seek bar that can also be left unset: mCheckedSet tells
 * whether a value exists and mChecked holds it, persisted as a boolean under the key and removed
 * by clear. Binding maps the state onto the bar's position, colour and the summary. Moving the bar
 * goes through the Listener into setChecked or clear, which persist the value, notify dependents
 * and refresh the row. In tri-state mode, setting true again clears the value. Further members
 * hold the score, colours, store-data title, visibility and validation functions exposed through
 * ICustomPreference.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdetro.ffm.R;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class SwitchPreferenceFix extends TwoStatePreference implements ICustomPreference {

    /**
     * A single instance is reused across binds; it is detached while the bar is updated in code.
     */
    private final Listener mListener = new Listener();
    /**
     * False means no answer yet; getValue, getSummary and getScore all treat that as empty.
     */
    private boolean mCheckedSet;
    private boolean mTriState;

    public SwitchPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.switch_preference_widget);
    }

    public SwitchPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SwitchPreferenceFix(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public SwitchPreferenceFix(Context context) {
        this(context, null);
    }

    /**
     * Left empty, so a dependency's change never disables this switch.
     */
    @Override
    public void onDependencyChanged(String dependencyKey) {
    }

	@Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
		// Zero means no colour was set, which keeps the theme's default.
		if (mBackgroundColor != 0)
			holder.itemView.setBackgroundColor(mBackgroundColor);
		if (mTextColor != 0)
			((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
        syncSwitchView((SeekBar) holder.findViewById(R.id.toggle_button));
        syncSummaryView(holder);
    }

    private void setSwitchState(SeekBar switchView, int state) {
        // A set two-state value uses positions 0 (false, red) and 1 (true, green). Otherwise the
        // bar has three positions, where 1 is unset (grey) and 2 is true (green). For example, an
        // unset value shows max 2 at position 1.
        switchView.setMax(mCheckedSet && !mTriState ? 1 : 2);
        switchView.setProgress(state);
        if (state == 0)
            switchView.getProgressDrawable().setColorFilter(Color.parseColor("#bd4241"), PorterDuff.Mode.SRC_ATOP);
        else if (state == 1) {
            if (mCheckedSet && !mTriState)
                switchView.getProgressDrawable().setColorFilter(Color.parseColor("#42bd41"), PorterDuff.Mode.SRC_ATOP);
            else
                switchView.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
        }
        else if (state == 2)
            switchView.getProgressDrawable().setColorFilter(Color.parseColor("#42bd41"), PorterDuff.Mode.SRC_ATOP);
    }

    private void syncSwitchView(SeekBar switchView) {
        // Detaching first keeps setProgress from re-entering the listener and rewriting the value.
        switchView.setOnSeekBarChangeListener(null);
        if (mCheckedSet) {
            setSwitchState(switchView, mChecked ? (mTriState ? 2 : 1) : 0);
        }
        else {
            setSwitchState(switchView, 1);
        }
        switchView.setOnSeekBarChangeListener(mListener);
    }

    @Override
    protected void syncSummaryView(PreferenceViewHolder view) {
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        // The summary row is hidden entirely while unset.
        if (mCheckedSet) {
            summaryView.setText(mChecked ? getSummaryOn() : getSummaryOff());
            summaryView.setVisibility(View.VISIBLE);
        }
        else {
            summaryView.setText(null);
            summaryView.setVisibility(View.GONE);
        }
    }

    public boolean getCheckedSet() {
        return mCheckedSet;
    }

    /**
     * Does nothing when already unset; otherwise removes the key, applying the edit only when the
     * manager commits, then notifies dependents and the row.
     */
    public void clear() {
        if (mCheckedSet) {
            mChecked = false;
            mCheckedSet = false;
            final SharedPreferences.Editor editor = getPreferenceManager().getEditor();
            editor.remove(getKey());
            if (getPreferenceManager().shouldCommit()) {
                editor.apply();
            }
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    public void setTriState(boolean triState) {
        mTriState = triState;
    }

    @Override
    public void setChecked(boolean checked) {
        // In tri-state mode, setting true on a value that is already set clears it instead; the
        // listener resets mCheckedSet first to avoid this branch.
        if (mTriState && checked && mCheckedSet)
            clear();
        else {
            // Always persist the first time; don't assume the field's default of false.
            boolean changed = mChecked != checked || !mCheckedSet;
            if (changed) {
                mChecked = checked;
                mCheckedSet = true;
                persistBoolean(checked);
                // Dependents and the view are refreshed on a real change, and a first-time
                // persist counts as one.
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    /**
     * Null when unset, so callers can tell no answer from false.
     */
    public Boolean getValue() {
        return mCheckedSet ? Boolean.valueOf(mChecked) : null;
    }

    private int mScore;
    private int mScoreIfFalse;
    private int mBackgroundColor;
    private int mTextColor;

    /**
     * score applies when checked and scoreIfFalse when unchecked; an unset value scores 0.
     */
    public void setScore(int score, int scoreIfFalse) {
		mScore = score;
		mScoreIfFalse = scoreIfFalse;
    }

    @Override
    public void setBackgroundColor(String hexColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        mBackgroundColor = Color.parseColor(hexColor);
    }

    @Override
    public void setTextColor(String hexColor) {
        mTextColor = Color.parseColor(hexColor);
    }

    private String storeTitle;
    private boolean storeChanged;

    @Override
    public void setStoreData(String title, boolean changed) {
        storeTitle = title;
        storeChanged = changed;
    }

    @Override
    public void putStoreData(NativeObject destination, boolean onlyUnchanged) {
        // Writes the current summary under the title only when a title is set and the row is
        // visible, and either onlyUnchanged is true or the data was not marked changed.
        if (storeTitle != null && isVisible() && (onlyUnchanged || !storeChanged))
            destination.put(storeTitle, destination, getSummary());
    }

    private boolean hideStatus;

    @Override
    public void hideStatus(boolean isHide) {
        hideStatus = isHide;
    }

    private boolean excludeFromCount;
    @Override
    public void excludeFromCount(boolean isExclude) {
        excludeFromCount = isExclude;
    }

    @Override
    public boolean isHideStatus() {
        return hideStatus;
    }

    @Override
    public boolean isExcludeFromCount() {
        return excludeFromCount;
    }

    private BaseFunction validate;
    @Override
    public void setValidateFunction(BaseFunction validate) {
        this.validate = validate;
    }

    @Override
    public void setVisibleFunction(BaseFunction visible) {
        this.visible = visible;
    }

    private BaseFunction visible;

    @Override
    public BaseFunction getVisibleFunction() {
        return visible;
    }

    @Override
    public BaseFunction getValidateFunction() {
        return validate;
    }

    @Override
    public int getScore() {
        return !mCheckedSet || !isVisible()
            ? 0
            : (mChecked
                ? mScore
                : mScoreIfFalse);
    }

    @Override
    public CharSequence getSummary() {
        return mCheckedSet ? (mChecked ? getSummaryOn() : getSummaryOff()) : null;
    }

	private class Listener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar switchView, int isChecked, boolean onTouch) {
            if (isChecked == 0) {
                // Clearing mCheckedSet first makes setChecked treat the value as new, so it always
                // persists and notifies.
                mCheckedSet = false;
                setChecked(false);
            }
            else if (isChecked == 1) {
                // Position 1 means true only for a set two-state value; in the three-position
                // layout it is the unset middle.
                if (mCheckedSet && !mTriState) {
                    mCheckedSet = false;
                    setChecked(true);
                }
                else
                    clear();
            }
            else if (isChecked == 2) {
                mCheckedSet = false;
                setChecked(true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }
}
