package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.scriptable.Document;
import com.galdetro.ffm.scriptable.Journal;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class LinkUrlPreference extends CheckBoxPreferenceFix implements ICustomPreference {
	private String url;
	private boolean editable = true;

	private String storeTitle;
	private boolean storeChanged;
	private boolean hideStatus;
	private boolean excludeFromCount;

	private BaseFunction visible, validate;

	private int mBackgroundColor, mTextColor;

	public LinkUrlPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LinkUrlPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public LinkUrlPreference(Context context, AttributeSet attrs) {
		this(context, attrs, com.galdetro.ffm.R.attr.preferenceStyle);
	}


	public LinkUrlPreference(Context context) {
		this(context, null);
	}


	@Override
	public void setEnabled(boolean value) {
		// super is not called, so the preference itself stays enabled.
		editable = value;
	}

	public void setUrl(String value) {
		url = value;
	}


	@Override
	protected void onClick() {
		if(url != null) {
			final TaskActivity activity = (TaskActivity) getContext();
			if(url.startsWith("ism://")) {
				// internal link: the class name of the form to open precedes the first '/'
				if(this.editable || this.getCheckedSet()) {
					final String className = url.substring(6);
					final String classFormName = className.substring(0, className.indexOf('/'));
					final Document doc = activity.getDocument();
					// The intent copies the activity's extras, adds this item's key and the parent
					// document ID, and opens with the LINK request code.
					Utils.navigateForResult(activity, new Intent().setClassName(getContext(), classFormName).putExtras(activity.getIntent()).putExtra("ItemId", getKey()).putExtra("ParentId", doc.getDocumentID()).putExtra("ReadOnly", !this.editable), CustomPreference.RequestCode.LINK.value);
				}
			} else {
				if(this.editable) {
					// Only an editable preference opens outside links.
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if(i.resolveActivity(activity.getPackageManager()) != null) {
						// The preference is checked before the viewer starts, and the change
						// listener can veto it.
						if(this.callChangeListener(true))
							this.setChecked(true);
						// Outside links are journaled with no request code.
						Journal.writeIntent(null, null, i);
						activity.startActivity(i);
					} else
						Toast.makeText(activity, com.galdetro.ffm.R.string.MTK_LinkUrlPreference_SetupLinkViewer, Toast.LENGTH_LONG).show();
				}
			}
		}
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
	public void setBackgroundColor(String value) {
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


	/**
	 * Passes 0 as the second argument of the inherited two-argument setScore.
	 */
	public void setScore(int value) {
		setScore(value, 0);
	}
}
