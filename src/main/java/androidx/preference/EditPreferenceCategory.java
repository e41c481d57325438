/*
 * A selectable preference category whose row opens a dialog through the preference manager and
 * whose value is a script object persisted in TaskActivity.TaskPreferences, supplying the group
 * title and background color. The enabled flag is kept locally, and isEnabled reports it instead
 * of the base state.
 */
package androidx.preference;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.galdetro.ffm.TaskActivity;

import org.mozilla.javascript.NativeObject;

public class EditPreferenceCategory extends PreferenceCategory {
    private int mBackgroundColor;
    private boolean enabled = true;
    private NativeObject data;

    public EditPreferenceCategory(Context context) {
        super(context);
        // Makes the category row respond to clicks, which onClick turns into a dialog.
        setSelectable(true);
    }

    public EditPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled flag is kept only here; the base Preference state is left untouched, and the
        // row is redrawn.
        this.enabled = enabled;
        notifyChanged();
    }

    @Override
    public boolean isEnabled() {
        // Reports the local flag, true until setEnabled(false) is called.
        return this.enabled;
    }

    @Override
    protected void onClick()
    {
        getPreferenceManager().showDialog(this);
    }

    protected NativeObject getPersistedObject(NativeObject defaultValue) {
        return shouldPersist()
                ? (NativeObject) ((TaskActivity.TaskPreferences) getSharedPreferences())
                .getObject(getKey(), defaultValue)
                : defaultValue;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue)
    {
        setValue(getPersistedObject((NativeObject) defaultValue));
    }

    public void setValue(NativeObject value)
    {
        setTitle(value.get("GroupName", value).toString());
        // Color.parseColor throws on an unparseable GroupColor after the title is set but before
        // anything is stored.
        this.mBackgroundColor = Color.parseColor(value.get("GroupColor", value).toString());
        ((TaskActivity.TaskPreferences) getSharedPreferences())
                .putObject(getKey(), this.data = value);
        notifyChanged();
        // The listener is told only after the value is stored and the row redrawn, and its answer
        // is ignored.
        callChangeListener(this.data);
    }

    public NativeObject getValue()
    {
        return this.data;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        if (mBackgroundColor != 0)
            holder.itemView.setBackgroundColor(mBackgroundColor);
    }

    /**
     * Removes only the stored key; the title, color and in-memory data are left as they were.
     */
    public void clear()
    {
        ((TaskActivity.TaskPreferences) getSharedPreferences()).remove(getKey());
    }
}
