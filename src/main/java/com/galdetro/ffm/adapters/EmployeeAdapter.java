/*
 * Lists employees from a script array in a RecyclerView, with a type header above each group, and
 * lets the user pick employees for partial sync. Selection lives as a "Selected" flag on each row
 * object and is mirrored in preferences as a set of ID strings. The constructor seeds the flags
 * from preferences, and the checkbox listener, selectAll and deselectAll rebuild the set from the
 * full list and save it. filter rebuilds the visible list from the full list and then sorts it. A
 * row click toggles its checkbox in multi-select mode, offers a dialog for an employee whose data
 * is not loaded, or opens the main screen for that employee.
 */
package com.galdetro.ffm.adapters;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.EmployeeActivity;
import com.galdetro.ffm.MainActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class EmployeeAdapter extends FilterableAdapter<EmployeeAdapter.ViewHolder, NativeObject> {
	/**
	 * Shared by all holders; it decides checkbox visibility and what a click does, and changes
	 * only through ViewHolder.setMultiSelectMode.
	 */
	private boolean multiSelectMode = false;

	public EmployeeAdapter(NativeArray dataset) {
		super(dataset);
		val selectedEmployees = Preferences.Current.getSelectedEmployees();
		//выбираем из массива данных выбранных сотрудников и
		// ставим признак Selected, это нужно только для внутреннего использования адаптера
		if (selectedEmployees != null) {
			// Each element must be a NativeObject with an EmployeeID; the base constructor put the
			// same objects in both lists, so the flag set here shows in the visible and the full
			// list.
			for (NativeObject item : (Iterable<NativeObject>) dataset) {
				if (selectedEmployees.contains(item.get("EmployeeID").toString())) {
					item.put("Selected", item, true);
				}
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		val context = parent.getContext();
		val inflater = LayoutInflater.from(context);
		val view = inflater.inflate(R.layout.employee_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		// A header shows on the first row or when the type differs from the row above; types A, A,
		// B give headers at rows 0 and 2, and a type split by sorting gets a second header.
		boolean showHeader = position == 0;
		if (!showHeader) {
			val currGroup = mDataset.get(position).get("EmployeeTypeName").toString();
			val prevGroup = mDataset.get(position - 1).get("EmployeeTypeName").toString();
			showHeader = !prevGroup.equals(currGroup);
		}
		holder.bind(mDataset.get(position), showHeader);
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	/**
	 * Scans the full list rather than the filtered one, so employees hidden by a filter keep their
	 * selection when the set is saved; a row with no flag counts as unselected.
	 */
	private Set<String> getSelectedEmployees() {
		val selectedEmployees = new HashSet<String>();
		for (val item : mOriginalDataset) {
			if (item.containsKey("Selected") && (boolean) item.get("Selected")) {
				selectedEmployees.add(item.get("EmployeeID").toString());
			}
		}
		return selectedEmployees;
	}

	public boolean getMultiSelectMode() {
		return multiSelectMode;
	}

	/**
	 * Flags only the visible rows, adding them to a set that still holds selections from hidden
	 * rows.
	 */
	public void selectAll() {
		val selectedEmployees = getSelectedEmployees();
		for (val item : mDataset) {
			val nativeObject = (NativeObject)item;
			nativeObject.put("Selected", nativeObject, true);
			selectedEmployees.add(nativeObject.get("EmployeeID").toString());
		}
		Preferences.Current.putStringSet("SelectedEmployees", selectedEmployees);
		this.notifyDataSetChanged();
	}

	/**
	 * The employee whose ID equals the stored employee ID is skipped, so it stays flagged and in
	 * the saved set; EmployeeID must be a Number here because of the cast.
	 */
	public void deselectAll() {
		val selectedEmployees = getSelectedEmployees();
		for (val item : mDataset) {
			val nativeObject = (NativeObject)item;
			val employeeId = ((Number)nativeObject.get("EmployeeID")).intValue();
			if (Preferences.Current.getEmployeeID() != employeeId) {
				nativeObject.put("Selected", nativeObject, false);
				selectedEmployees.remove(String.valueOf(employeeId));
			}
		}
		Preferences.Current.putStringSet("SelectedEmployees", selectedEmployees);
		this.notifyDataSetChanged();
	}

	/**
	 * All filters must match (AND); an empty map keeps every row. A key with "|" matches when any
	 * listed field contains the value ignoring case, and a plain key needs exact string equality.
	 * Example: {"Name|Phone": "iv", "EmployeeTypeName": "Driver"} keeps a row whose Name or Phone
	 * contains "IV" or "iv" and whose type is exactly "Driver".
	 */
	@Override
	public void filter(Map<String, Object> filters) {
		mDataset.clear();
		for (val item : mOriginalDataset) {
			boolean included = true;
			for (val filter : filters.entrySet()) {
				val dataIndex = filter.getKey();
				if (dataIndex.contains("|")) {
					included = false;
					// StringUtils.split treats adjacent separators as one, so "Name||Phone" checks
					// just Name and Phone.
					for (val i : StringUtils.split(dataIndex, '|')) {
						val value = item.get(i);
						if (value != null && StringUtils.containsIgnoreCase(value.toString(), (String) filter.getValue())) {
							included = true;
							break;
						}
					}
					if (!included) {
						break;
					}
				} else {
					val value = item.get(dataIndex);
					if (value == null || !value.toString().equals(filter.getValue())) {
						included = false;
						break;
					}
				}
			}
			if (included) {
				mDataset.add(item);
			}
		}
		// Reorders only when a sort field and direction were set through sort(String, int).
		this.sort(mDataset);
		this.notifyDataSetChanged();
	}

	/**
	 * Every use of the holder's context casts it to EmployeeActivity, so this adapter works only
	 * inside that activity.
	 */
	public class ViewHolder extends BaseViewHolder<EmployeeActivity> {
		@BindView(R.id.item)
		LinearLayout item;
		@BindView(R.id.status)
		StatusIndicator status;
		@BindView(R.id.content)
		DynamicLayout content;
		@BindView(R.id.header)
		TextView header;
		@BindView(R.id.checkBox)
		CheckBox checkBox;

		/**
		 * The row last passed to bind; the click listener reads it.
		 */
		private NativeObject data;

		public ViewHolder(@NonNull View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			// A failed layout load is logged and shown in the content area, so the row is still
			// created.
			try {
				content.inflate(Utils.getLayout("employee_item.json"));
			} catch (Exception e) {
				Exceptions.log(e);
				content.setError(e);
			}
			// In multi-select mode the checkbox is disabled for the current employee, so clicking
			// that row does nothing. Otherwise a row with EmployeeLoaded equal to 0 gets a dialog,
			// and any other row opens the main screen with its EmployeeId.
			item.setOnClickListener(view -> {
				if (multiSelectMode) {
					if (checkBox.isEnabled()) {
						checkBox.setChecked(!checkBox.isChecked());
					}
				} else {
					// A row with no EmployeeLoaded key is treated as loaded and opens directly.
					if (data.containsKey("EmployeeLoaded")
							&& ((Number) data.get("EmployeeLoaded")).intValue() == 0) {
						((EmployeeActivity) context)
								.showDialog(new AlertDialog.Builder(context)
										.setTitle(R.string.MTK_EmployeeAdapter_DownloadingData)
										.setMessage(R.string.MTK_EmployeeAdapter_DownloadDataOrAddSynchronizationList)
										.setNeutralButton(R.string.MTK_EmployeeAdapter_Cancel, null)
										.setNegativeButton(R.string.MTK_EmployeeAdapter_Add, (dialogInterface, i) -> {
											setMultiSelectMode(true);
											// Checking the box records the selection only through
											// the change listener, and that listener exists only
											// when partial employee sync is on.
											checkBox.setChecked(true);
											notifyDataSetChanged();
										}).setPositiveButton(R.string.MTK_EmployeeAdapter_Download, (dialogInterface, i) -> {
									checkBox.setChecked(true);
									((EmployeeActivity) context).sync();
								}));
					} else {
						val args = new Bundle();
						args.putInt("EmployeeId", Integer.parseInt(data.get("EmployeeID").toString()));
						MainActivity.start(context, args, getBindingAdapterPosition() + 1);
					}
				}
			});
			// Read once when the holder is created, so holders made earlier keep the listeners
			// they got.
			if (Preferences.Current.getPartialSyncEmployee()) {
				// Entering the mode checks the pressed row first; notifyDataSetChanged rebinds
				// every row so all checkboxes appear or hide.
				item.setOnLongClickListener(view -> {
					if (!multiSelectMode) {
						checkBox.setChecked(true);
						setMultiSelectMode(true);
					} else {
						setMultiSelectMode(false);
					}
					notifyDataSetChanged();
					return true;
				});
				checkBox.setOnCheckedChangeListener((cb, checked) -> {
					// The row is read from the tag, not from data; bind sets the tag before
					// calling setChecked, so a change fired during binding updates the newly bound
					// row.
					val nativeObject = (NativeObject) cb.getTag();
					nativeObject.put("Selected", nativeObject, checked);
					val selectedEmployees = getSelectedEmployees();
					Preferences.Current.putStringSet("SelectedEmployees", selectedEmployees);
				});
			}
		}

		/**
		 * Sets the tag before setChecked so any change event fired here goes to this row.
		 */
		public void bind(NativeObject data, boolean showHeader) {
			this.data = data;
			checkBox.setTag(data);
			// текущего сотрудника нельзя выбрать на загрузку
			checkBox.setEnabled(Integer.parseInt(data.get("EmployeeID").toString())
					!= ((EmployeeActivity) context).getEmployeeId());
			//вынимаем из строки данных внутренний признак Selected
			checkBox.setChecked(data.containsKey("Selected") && (boolean) data.get("Selected"));
			// Rows are rebound after each mode change, which shows or hides every checkbox.
			checkBox.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
			((EmployeeActivity) context).getScriptProxy().applyItemData(data, content);
			// The second argument is true only when IsCompleted is exactly the string "0".
			status.state(Integer.parseInt(data.get("Status").toString()), "0".equals(data.get("IsCompleted")));
			if (data.containsKey("EmployeeColor")) {
				// The colour is applied only when the key exists and its value is not null;
				// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
				val color = data.get("EmployeeColor", data);
				if (color != null) {
					item.setBackgroundColor(Color.parseColor(data.get("EmployeeColor", data).toString()));
				}
			}
			if (showHeader) {
				header.setVisibility(View.VISIBLE);
				header.setText(data.get("EmployeeTypeName").toString());
			} else {
				header.setVisibility(View.GONE);
			}
		}

		/**
		 * Fades the status indicator from full to 0.2 alpha in 200 ms; reverse mode with 3 repeats
		 * gives four passes (down, up, down, up), about 800 ms, ending fully opaque.
		 */
		public void blink() {
			val anim = new AlphaAnimation(1, 0.2f);
			anim.setDuration(200);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(3);
			status.startAnimation(anim);
		}

		/**
		 * Writes the flag shared by the whole adapter and refreshes the activity's options menu;
		 * rows are not rebound here, so callers follow with notifyDataSetChanged.
		 */
		private void setMultiSelectMode(boolean multiSelectMode) {
			EmployeeAdapter.this.multiSelectMode = multiSelectMode;
			((EmployeeActivity)context).invalidateOptionsMenu();
		}
	}
}
