/*
 * Base preference that carries the script-facing ICustomPreference state shared by the custom
 * preference types. That state is parsed background and text colours, a store title for copying
 * the summary into a NativeObject, status and count flags, and Rhino validate/visible functions
 * kept for callers. Setters only record values: the colours take effect when onBindViewHolder
 * runs, and putStoreData reads the summary at call time.
 */
package androidx.preference;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class CustomPreference extends Preference implements ICustomPreference {

    /**
     * Score field kept for subclasses; getScore at this level does not read it.
     */
    protected int mScore;

    protected int mBackgroundColor;
    protected int mTextColor;

    protected boolean storeChanged;
    protected boolean hideStatus;
    protected boolean excludeFromCount;

    protected String storeTitle;
    private BaseFunction validate;
    private BaseFunction visible;

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context) {
        super(context);
    }

    /**
     * Request codes for activity results.
     */
    public enum RequestCode {
        /**
         * Each constant carries a distinct fixed code in value, which is what identifies the
         * request rather than the ordinal.
         */
        PHOTO(1),
        ZXING(2),
        SIGNATURE(3),
        RECOGNITION(4),
        FILE(5),
        MAP(6),
        MULTIPHOTO(7),
        LINK(8),
        VIEW(9),
        STANDARDRECOGNITION(10);

        public final int value;

        RequestCode(int value) {
            this.value = value;
        }
    }

    @Override
    public int getScore() {
        // No value is held at this level, so the score is 0 whatever setScore stored.
        return 0;
    }

    public void setScore(int score) {
        this.mScore = score;
    }

    @Override
    public void setBackgroundColor(String backgroundColor) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, leaving
        // the previous colour in place.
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
        // Only writes when a title was set and the row is visible; without overwrite, a preference
        // marked as changed is skipped. The value written is the current summary, which may be
        // null.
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
    public void onDependencyChanged(String dependency) {
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // 0 is the unset marker, so a colour that parses to 0 (fully transparent black) is never
        // applied.
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
        if (mTextColor != 0)
            ((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
    }

}
