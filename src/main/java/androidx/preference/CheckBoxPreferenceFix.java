package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

/**
 * CheckBoxPreference that also supports an unset (null) checked state.
 */
public class CheckBoxPreferenceFix extends CheckBoxPreference implements ICustomPreference {

    private final Listener mListener = new Listener();

    /**
     * Tells an unset state apart from an explicit false. While unset, mChecked stays false, the
     * summary is hidden and getScore returns 0.
     */
    private boolean mCheckedSet;

    private int mBackgroundColor;
    private int mTextColor;

    private boolean storeChanged;
    private boolean hideStatus;
    private boolean excludeFromCount;

    private String storeTitle;
    private BaseFunction validate;
    private BaseFunction visible;

    private int mScore;
    private int mScoreIfFalse;
    private boolean mTriState;

    public CheckBoxPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor that is called when inflating a CheckBoxPreference from XML.
     *
     * @param context The Context in which to store Preference values.
     * @param attrs   The set of attributes.
     */
    public CheckBoxPreferenceFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor to create a CheckBoxPreference.
     *
     * @param context The Context in which to store Preference values.
     */
    public CheckBoxPreferenceFix(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A color of 0 means no override, so a fully transparent color set through
        // setBackgroundColor is ignored here.
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
        if (mTextColor != 0)
            ((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
        // Runs after the base binding, so the checked state and listener set here are the ones
        // left on the view.
        syncCheckboxView(holder.findViewById(android.R.id.checkbox));
        syncSummaryView(holder);
    }

    /**
     * Shows the summary only when a value is set
     * @param holder The PreferenceViewHolder which provides references to the views to be updated.
     */
    @Override
    protected void syncSummaryView(PreferenceViewHolder holder) {
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        // While unset the summary is GONE rather than empty, so the row does not keep space for
        // it.
        if (mCheckedSet) {
            if (mChecked) {
                summaryView.setText(getSummaryOn());
            } else {
                summaryView.setText(getSummaryOff());
            }
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setText(null);
            summaryView.setVisibility(View.GONE);
        }
    }

    public boolean getCheckedSet() {
        return mCheckedSet;
    }

    /**
     * Clear values
     */
    public void clear() {
        // Does nothing when already unset, so clearing twice causes no extra removal or
        // notifications.
        if (mCheckedSet) {
            mChecked = false;
            mCheckedSet = false;
            SharedPreferences.Editor editor = getPreferenceManager().getEditor();
            editor.remove(getKey());
            // The removal is applied only in commit mode. Otherwise it waits in the shared editor.
            if (getPreferenceManager().shouldCommit())
                editor.apply();
            // Dependents are re-evaluated against the reset value of false.
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    /**
     * Set tri state flag
     *
     * @param triState tri state flag
     */
    public void setTriState(boolean triState) {
        mTriState = triState;
    }

    /**
     * Sets the checked state and posts a request to notify the list view of this item's data set
     * change if it should be reflected visually. In tri state mode checking an already checked
     * value clears it.
     *
     * @param checked The new checked state.
     */
    @Override
    public void setChecked(boolean checked) {
        // Any set value that receives true is cleared, whether it was checked or not. With clicks
        // on the box this cycles unset, checked, unchecked, unset.
        if (mTriState && checked && mCheckedSet) {
            clear();
        } else {
            boolean changed = mChecked != checked;
            // The first assignment is persisted even when it equals the current false, which marks
            // the value as set. Notifications go out only on a real change.
            if (changed || !mCheckedSet) {
                mChecked = checked;
                mCheckedSet = true;
                persistBoolean(checked);
                if (changed) {
                    notifyDependencyChange(shouldDisableDependents());
                    notifyChanged();
                }
            }
        }
    }

    /**
     * Enable or disable this preference. Always disabled while preferences are read-only.
     *
     * @param enabled true if this preference should be enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Read-only mode wins over the requested state. It is checked only at the time of the
        // call.
        if (com.galdetro.ffm.scriptable.Preference.isReadOnly()) {
            super.setEnabled(false);
        } else {
            super.setEnabled(enabled);
        }
    }

    @Nullable
    public Boolean getValue() {
        // Null means unset, never false.
        return mCheckedSet ? mChecked : null;
    }

    private void syncCheckboxView(@Nullable View v) {
        // The listener is detached while the view is synced, so a programmatic setChecked does not
        // pass through onCheckedChanged and back into setChecked.
        boolean isCompound = v instanceof CompoundButton;
        if (isCompound) {
            ((CompoundButton) v).setOnCheckedChangeListener(null);
        }
        // When unset, the view keeps whatever checked state it already shows.
        if (v instanceof Checkable && mCheckedSet) {
            ((Checkable) v).setChecked(mChecked);
        }
        if (isCompound) {
            ((CompoundButton) v).setOnCheckedChangeListener(mListener);
        }
    }

    /**
     * Score values
     *
     * @param score enabled or disabled score
     * @param scoreIfFalse disabled score
     */
    public void setScore(int score, int scoreIfFalse) {
        mScore = score;
        mScoreIfFalse = scoreIfFalse;
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        mBackgroundColor = Color.parseColor(backgroundColor);
    }

    @Override
    public void setTextColor(String textColor) {
        mTextColor = Color.parseColor(textColor);
    }

    @Override
    public void setStoreData(String title, boolean changed) {
        storeTitle = title;
        storeChanged = changed;
    }

    @Override
    public void putStoreData(NativeObject data, boolean overwrite) {
        // Writes only when a title is set and the row is visible. A title marked changed is
        // written only with overwrite. The summary text is what is stored, so an unset value
        // stores null.
        if (storeTitle != null && isVisible() && (overwrite || !storeChanged)) {
            data.put(storeTitle, data, getSummary());
        }
    }

    @Override
    public void hideStatus(boolean hideStatus) {
        this.hideStatus = hideStatus;
    }

    @Override
    public void excludeFromCount(boolean excludeFromCount) {
        this.excludeFromCount = excludeFromCount;
    }

    @Override
    public boolean isHideStatus() {
        return hideStatus;
    }

    @Override
    public boolean isExcludeFromCount() {
        return excludeFromCount;
    }

    @Override
    public void setValidateFunction(BaseFunction function) {
        validate = function;
    }

    @Override
    public void setVisibleFunction(BaseFunction function) {
        visible = function;
    }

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
        // Example: with setScore(5, -2), checked gives 5 and unchecked gives -2. Unset or hidden
        // gives 0.
        return mCheckedSet && isVisible() ? mChecked ? mScore : mScoreIfFalse : 0;
    }

    @Override
    public void onDependencyChanged(String dependency) {
    }

    @Override
    public CharSequence getSummary() {
        return mCheckedSet ? mChecked ? getSummaryOn() : getSummaryOff() : null;
    }

    /**
     * Checkbox listener that routes changes through the change listener and setChecked
     */
    private class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reverting the button fires this listener again with the opposite value, which also
            // passes through callChangeListener.
            if (!callChangeListener(isChecked)) {
                // Listener didn't like it, change it back.
                buttonView.setChecked(!isChecked);
                return;
            }
            // Goes through setChecked so that tri-state clearing also applies to clicks.
            setChecked(isChecked);
        }
    }
}
