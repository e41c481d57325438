/*
 * The shared contract of the custom preferences: store-data export, colors, status and count
 * flags, dependency registration, script-supplied visible and validate functions, and a score.
 */
package androidx.preference;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public interface ICustomPreference {
	String getKey();

	void setStoreData(String storeTitle, boolean storeChanged);

	void putStoreData(NativeObject store, boolean general);

	void setBackgroundColor(String value);

	void setTextColor(String value);

	void hideStatus(boolean value);

	void excludeFromCount(boolean value);

	void onDependencyChanged(String key);

	boolean isHideStatus();

	boolean isExcludeFromCount();

	/**
	 * Registers the dependency under this preference's key through the scriptable Preference
	 * helper.
	 */
	default void setDependency(String[] value) {
		com.galdetro.ffm.scriptable.Preference.setDependency(value, this.getKey());
	}

	void setValidateFunction(BaseFunction func);

	void setVisibleFunction(BaseFunction func);

	BaseFunction getVisibleFunction();

	BaseFunction getValidateFunction();

	int getScore();
}
