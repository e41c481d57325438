/*
 * A preference category that carries script-driven settings: optional background and text colours
 * applied when its row is bound, a store key under which its summary is copied into a script
 * object, hide and exclude flags, and validate and visible script functions that are only stored
 * for callers to read back. Colours arrive as strings, are parsed once by Color.parseColor and
 * kept as ints, with zero meaning the theme colour is left alone. It adds nothing to the score and
 * ignores dependency changes.
 */
package androidx.preference;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.TypedArrayUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class PreferenceCategoryFix extends PreferenceCategory implements ICustomPreference {
    private String storeTitle;
    private boolean storeChanged;
    private int mBackgroundColor;
    private int mTextColor;
    private boolean hideStatus;
    private boolean excludeFromCount;

    private BaseFunction validate;
    private BaseFunction visible;

    public PreferenceCategoryFix(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceCategoryFix(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Resolves the default style from the app's preferenceCategoryStyle attribute, falling back to
     * the platform attribute when the theme does not define it.
     */
    public PreferenceCategoryFix(Context context, AttributeSet attrs) {
        this(context, attrs,
                TypedArrayUtils.getAttr(context, com.galdetro.ffm.R.attr.preferenceCategoryStyle,
                android.R.attr.preferenceCategoryStyle));
    }

    public PreferenceCategoryFix(Context context) {
        this(context, null);
    }

    @Override
    public void setBackgroundColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unknown string; a colour that
        // parses to 0 (fully transparent black) is indistinguishable from unset in
        // onBindViewHolder.
        mBackgroundColor = Color.parseColor(color);
    }

    @Override
    public void setTextColor(String color) {
        mTextColor = Color.parseColor(color);
    }

    @Override
    public void setStoreData(String storeTitle, boolean storeChanged) {
        this.storeTitle = storeTitle;
        this.storeChanged = storeChanged;
    }

    @Override
    public void putStoreData(NativeObject storeData, boolean full) {
        // The summary is written only when a store title was given, the category is visible, and
        // either a full dump is asked for or the category is not marked changed-only; for example
        // storeChanged true with full false writes nothing.
        if (storeTitle != null && isVisible() && (full || !storeChanged))
            storeData.put(storeTitle, storeData, getSummary());
    }

    @Override
    public void hideStatus(boolean hide) {
        hideStatus = hide;
    }

    @Override
    public void excludeFromCount(boolean exclude) {
        excludeFromCount = exclude;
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
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Zero is the unset marker, so a row with no colour keeps whatever the superclass bound.
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
        if (mTextColor != 0) {
            // Assumes the bound layout contains android.R.id.title; the cast and call fail if it
            // does not.
            TextView title = (TextView) holder.findViewById(android.R.id.title);
            title.setTextColor(mTextColor);
        }
    }

    @Override
    public int getScore() {
        // Categories never contribute to the score total.
        return 0;
    }

    @Override
    public void onDependencyChanged(String dependency) { }

}
