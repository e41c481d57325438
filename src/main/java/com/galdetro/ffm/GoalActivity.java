package com.galdetro.ffm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.proxy.GoalScriptProxy;

import org.mozilla.javascript.NativeObject;

/**
 * Goal list screen driven by goal.js, opened from the drawer. The script fills the goals list
 * (with a GoalAdapter); a goal opens in the goal confirmation grid.
 */
public class GoalActivity extends BaseActivity<GoalScriptProxy> {
	@BindView(R.id.goals)
	public RecyclerView goals;

	/**
	 * Bundle key of the script state saved by the base class.
	 */
	protected final String DATA_STATE = "data_state";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goal);

		ButterKnife.bind(this);
		loadScriptModule(GoalScriptProxy.class, "goal.js", savedInstanceState);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.MTK_GoalActivity_Title);
		}
	}

	@Override
	public void startup(NativeObject config) {
		goals.setLayoutManager(new LinearLayoutManager(this));
		goals.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
	}

	@Override
	public void onScriptLoad(Bundle savedInstanceState, GoalScriptProxy scriptProxy) {
		scriptProxy.init(savedInstanceState == null ? null : scriptProxy.getState(savedInstanceState, DATA_STATE));
	}

	/**
	 * Opens the goal document in the goal confirmation grid. A null documentId starts a new goal
	 * document; data is handed to the grid script as its prefilled data. A goal at status 15 or
	 * above opens read-only.
	 */
	public void openGoal(String documentId, String data, int status) {
		JsonObject config = new JsonObject();
		config.addProperty("Title", getString(R.string.MTK_GoalConfirm_Title));
		config.addProperty("PrimaryColor", "#3f51b5");
		config.addProperty("LightColor", "#3f51b5");
		config.addProperty("SecondaryColor", "#b4bbe4");
		config.addProperty("MiddleColor", "#3f51b5");
		config.addProperty("ScriptModule", "goal_confirm.js");
		// Goals are documents of type 23 (the drawer badge counts the unsent ones).
		config.addProperty("DocumentType", 23);
		config.addProperty("CardId", 0);

		Intent intent = new Intent(this, GridActivity.class)
				.putExtra("Config", config.toString())
				.putExtra("EmployeeId", getEmployeeId())
				.putExtra("PrefilledData", data)
				.putExtra("ReadOnly", status >= 15);
		if (documentId != null)
			intent.putExtra("DocumentId", documentId);

		Utils.navigateForResult(this, intent, 0);
	}

	@Override
	protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
		// The goal may have changed in the grid, so the list is loaded again.
		getScriptProxy().reload();
		super.onActivityResultLock(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}

		onBackPressed();

		return true;
	}

	@Override
	public void onBackPressed() {
		if (preventDoubleClick()) {
			Utils.navigateUpResult(this, RESULT_OK);
		}
	}
}
