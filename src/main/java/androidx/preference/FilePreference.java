/*
 * A checkbox-style preference that opens an attached file in an outside viewer and writes journal
 * entries of type 12. A click with a file name splits it into base name and extension and builds
 * the intent from those. Without a name, it reads the file's row by fileId from a cursor. If the
 * local copy isn't valid, a dialog offers to load it through activity.drive, using a filter on
 * that file ID. openIntent starts the viewer only when some app can handle the intent, logging an
 * "open" entry, while onResult logs the matching "close" entry. The context must be a
 * TaskActivity.
 */
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.galdetro.ffm.TaskActivity;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.entity.DriveItemData;
import com.galdetro.ffm.scriptable.Journal;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeObject;

public class FilePreference extends CheckBoxPreferenceFix implements ICustomPreference {
	private String file, preview;
	private int fileId;

	private String storeTitle;
	private boolean storeChanged;
	private boolean hideStatus;
	private boolean excludeFromCount;

	private BaseFunction visible, validate;

	private int mBackgroundColor, mTextColor;


	public FilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// This widget layout supplies the preview view that onBindViewHolder shows or hides.
		setWidgetLayoutResource(com.galdetro.ffm.R.layout.file_preference_widget);
	}

	public FilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public FilePreference(Context context, AttributeSet attrs) {
		this(context, attrs, com.galdetro.ffm.R.attr.preferenceStyle);
	}


	public FilePreference(Context context) {
		this(context, null);
	}


	public void setFile(String value) {
		file = value;
	}

	public void setPreview(String value) {
		preview = value;
	}

	public void setFileID(int value) {
		fileId = value;
	}

	/**
	 * Writes a "close" entry with the current Unix time and fileId, the pair to the "open" entry
	 * written in openIntent.
	 */
	public void onResult() {
		final JsonObject obj = new JsonObject();
		obj.addProperty("date", Utils.getUnixTime());
		obj.addProperty("action", "close");
		obj.addProperty("fileId", this.fileId);
		Journal.write(12, obj);
	}


	@Override
	protected void onClick() {
		TaskActivity activity = (TaskActivity) getContext();
		if(file != null) {
			// "report.pdf" gives "report" and "pdf". The extension is taken after the last dot.
			final int dot = file.lastIndexOf('.');
			// A name with no dot stays whole and gets an empty extension. "a.tar.gz" gives "a.tar"
			// and "gz".
			final String f = dot >= 0 ? file.substring(0, dot) : file;
			final String ext = dot >= 0 ? file.substring(dot + 1) : "";
			if(DriveItemData.isValid(f, ext, null)) {
				// Besides the file, the intent carries this item's key and the activity's
				// customer, employee, visit and document IDs.
				openIntent(activity, DriveItemData.getIntent(activity, fileId, f, ext, null, this.getTitle().toString()).putExtra("ItemID", getKey()).putExtra("CustomerId", activity.getCustomerID()).putExtra("EmployeeId", activity.getEmployeeId()).putExtra("VisitId", activity.getVisitID()).putExtra("DocumentId", activity.getDocument().getDocumentID()), ext);
			} else
				activity.showDialog(new AlertDialog.Builder(activity)
						.setTitle(com.galdetro.ffm.R.string.MTK_DriverAdapter_ViewHolder_setTitle)
						.setMessage(com.galdetro.ffm.R.string.MTK_FilePreference_FileNotFound)
						.setPositiveButton(com.galdetro.ffm.R.string.MTK_DriverAdapter_ViewHolder_Load, (dialog, which) -> activity.drive("df.FileID = " + fileId + " AND df.FileType = 0"))
						.setNegativeButton(com.galdetro.ffm.R.string.MTK_String_Cancel, null)
				);
		} else {
			// If the cursor has no row, nothing opens and no dialog is shown.
			final Cursor cursor = DriveItemData.getCursor(fileId, 0);
			if(cursor.moveToFirst()) {
				final DriveItemData dr = DriveItemData.fromCursor(cursor);
				if(dr.isValid())
					openIntent(activity, dr.getIntent(activity), dr.fileExt);
				else
					activity.showDialog(new AlertDialog.Builder(activity)
							.setTitle(com.galdetro.ffm.R.string.MTK_DriverAdapter_ViewHolder_setTitle)
							.setMessage(com.galdetro.ffm.R.string.MTK_FilePreference_FileNotFound)
							.setPositiveButton(com.galdetro.ffm.R.string.MTK_DriverAdapter_ViewHolder_Load, (dialog, which) -> activity.drive("df.FileID = " + fileId + " AND df.FileType = 0"))
							.setNegativeButton(com.galdetro.ffm.R.string.MTK_String_Cancel, null)
					);
			}
			// Closed whether or not a row was found.
			cursor.close();
		}
	}

	public void openIntent(TaskActivity activity, Intent intent, String ext) {
		// With no app able to handle the intent, a Toast naming the extension is shown and nothing
		// is journaled.
		if(intent.resolveActivity(activity.getPackageManager()) != null) {
			Journal.writeIntent(CustomPreference.RequestCode.FILE.value, null, intent);
			// The FILE request code routes the viewer's result back to the activity.
			Utils.navigateForResult(activity, intent, CustomPreference.RequestCode.FILE.value);
			// The preference is checked only for document type 4, and only if the change listener
			// accepts true.
			if(activity.getDocumentType() == 4 && callChangeListener(true))
				setChecked(true);
			final JsonObject obj = new JsonObject();
			obj.addProperty("date", Utils.getUnixTime());
			obj.addProperty("action", "open");
			obj.addProperty("fileId", this.fileId);
			Journal.write(12, obj);
		} else
			Toast.makeText(activity, activity.getString(com.galdetro.ffm.R.string.MTK_Common_SetupFileViewer, ext), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		if(mBackgroundColor != 0)
			holder.itemView.setBackgroundColor(mBackgroundColor);
		if(mTextColor != 0)
			((TextView) holder.findViewById(android.R.id.title)).setTextColor(mTextColor);
		// Visibility is set on every bind so that a reused row does not keep an earlier preview.
		holder.findViewById(com.galdetro.ffm.R.id.preview).setVisibility(preview != null ? View.VISIBLE : View.GONE);
		if(preview != null) {
			// The preview is base64 without line breaks. BitmapFactory returns null for bytes it
			// cannot decode, which leaves the image empty.
			final byte[] decodedString = Base64.decode(preview, Base64.NO_WRAP);
			((ImageView) holder.findViewById(com.galdetro.ffm.R.id.preview)).setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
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
		// Same rule as in EditTextPreferenceFix: the summary is stored only while visible, and in
		// a non-general pass only when storeChanged is false.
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


	/**
	 * Passes 0 as the second argument of the inherited two-argument setScore.
	 */
	public void setScore(int value) {
		setScore(value, 0);
	}
}
