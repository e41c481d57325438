/*
 * Lists goal rows from a script array in a RecyclerView, each with a status indicator and text
 * filled in by the activity's script proxy. A click asks GoalActivity to open the goal with its
 * DocumentID, Data and Status. isVisitExists lets callers check a visit's status by ID.
 */
package com.galdetro.ffm.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.GoalActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.widget.StatusIndicator;

import java.util.List;

import lombok.val;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class GoalAdapter extends RecyclerView.Adapter<GoalAdapter.ViewHolder> {
	private final List<NativeObject> mDataset;

	public GoalAdapter(NativeArray dataset) {
		// The array itself is kept as the list, so rows are read from it directly.
		mDataset = dataset;
	}

	/**
	 * Only the first row with a matching VisitID decides: status 10 gives true, 9 gives false, and
	 * no match gives false; Status must be a Number.
	 */
	public Boolean isVisitExists(String visitId) {
		for (val item : mDataset) {
			val v = item.get("VisitID", item);
			// посещение считается существующим, только если его статус не меньше 10
			if (v != null && v.toString().equals(visitId)) {
				return ((Number)item.get("Status", item)).intValue() >= 10;
			}
		}
		return false;
	}

	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		val context = parent.getContext();
		val inflater = LayoutInflater.from(context);
		val view = inflater.inflate(R.layout.goal_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		holder.bind(mDataset.get(position));
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	public class ViewHolder extends BaseViewHolder<GoalActivity> {
		@BindView(R.id.item)
		LinearLayout item;
		@BindView(R.id.status)
		StatusIndicator status;
		@BindView(R.id.content)
		TextView content;

		private NativeObject data;

		public ViewHolder(@NonNull View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);

			// DocumentID and Data are passed as null when missing or null and as strings
			// otherwise; Status must be a Number.
			item.setOnClickListener(OnSingleClickListener.wrap(view -> {
				((GoalActivity) context).openGoal(this.data.get("DocumentID", this.data) == null || this.data.get("DocumentID", this.data) == Scriptable.NOT_FOUND ? null : this.data.get("DocumentID", this.data).toString(),
						this.data.get("Data", this.data) == null || this.data.get("Data", this.data) == Scriptable.NOT_FOUND ? null : this.data.get("Data", this.data).toString(),
						((Number)this.data.get("Status", this.data)).intValue());
			}));
		}

		public void bind(NativeObject data) {
			this.data = data;

			// Status is parsed from its string form, and the indicator always gets false as its
			// second argument.
			val status = Integer.parseInt(data.get("Status").toString());
			this.status.state(status, false);
			((GoalActivity) context).getScriptProxy().applyItemData(data, content);
		}
	}
}
