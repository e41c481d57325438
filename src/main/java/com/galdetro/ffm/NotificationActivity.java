/*
 * Shows the push-notification list. A script module behind NotificationScriptProxy supplies the
 * data, and startup wires a RecyclerView and a filter board from its filters. Each filter change
 * is kept in filterData and applied to the adapter, and filterData and the script state are saved
 * in the instance bundle and handed back to the proxy's init on restore. Opening an entry shows a
 * dialog whose read button marks it read in the database, refreshes the account's unread flag,
 * writes a journal record and updates the adapter row. Back returns either to the main page or up,
 * as the launching intent asks.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonObject;
import com.galdetro.ffm.adapters.FilterableAdapter;
import com.galdetro.ffm.adapters.NotificationAdapter;
import com.galdetro.ffm.common.Account;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.NotificationScriptProxy;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.widget.Filter;

import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.NativeObject;

public class NotificationActivity extends BaseActivity<NotificationScriptProxy> {
	@BindView(R.id.notification)
	public RecyclerView notification;
	@BindView(R.id.filterBoard)
	public Filter filterBoard;

    protected final String DATA_STATE = "data_state";
    protected final String FILTER_STATE = "filter_state";

    /**
     * Last filter selection: empty until the listener or a restore replaces it, and saved as is on
     * each state save.
     */
    private HashMap<String, Object> filterData = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		// Must follow setContentView, since the bound views are looked up in the window's content.
		ButterKnife.bind(this);
		loadScriptModule(NotificationScriptProxy.class, "notification.js", savedInstanceState);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.MTK_NotificationActivity_Title);
		}
	}

	@Override
	public void startup(NativeObject data) {
		notification.setLayoutManager(new LinearLayoutManager(this));
		notification.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

		List<NativeObject> filters = (List<NativeObject>) data.get("filters");

		filterBoard.init((List) filters);
		// The lambda parameter shadows the field, so this.filterData stores the new selection. The
		// list then jumps to the top because the filtered rows may be fewer.
		filterBoard.setOnFilterChangeListener((filterData, adapter, position) -> {
			this.filterData = filterData;
			((FilterableAdapter) adapter).filter(filterData);

			notification.scrollToPosition(0);
		});
	}

	public void afterRender() {
		// -1 is the default when no MessageId extra was given, and then nothing opens.
		int messageId = getIntent().getIntExtra("MessageId", -1);

		if (messageId != -1) {
			NotificationAdapter adapter = (NotificationAdapter) notification.getAdapter();

			adapter.openNotification(this, messageId);
		}
	}

	public void openNotification(NativeObject entry, int position) {
		// Read through Number so that an integer or a double id from the script both become a
		// long.
		long id = ((Number) entry.get("PushNotificationID", entry)).longValue();

		// IsReaded is stored as 1 or 0 (or set true): a non-zero number or true counts as read. A
		// read entry gets a plain close button with no listener.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(entry.get("PushNotificationCaption", entry).toString())
			.setMessage(entry.get("PushNotificationText", entry).toString())
			.setPositiveButton(
				getString(
					org.mozilla.javascript.Context.toBoolean(entry.get("IsReaded", entry)) ? R.string.MTK_NotificationActivity_Closed : R.string.MTK_NotificationActivity_Readed
				), org.mozilla.javascript.Context.toBoolean(entry.get("IsReaded", entry)) ? null : (DialogInterface.OnClickListener) (dialogInterface, i) -> {
					Database.exec("UPDATE PushNotifications SET IsReaded = 1 WHERE PushNotificationID = ?", id);

					// Update user account with new information about unprocessed notifications
					Account account = Accounts.getCurrentAccount();
					// Recomputed from a count of all unread rows rather than decremented. With two
					// unread, reading one leaves one and the flag stays true; reading the last
					// gives 0 and false.
					account.hasNotifications = Database.oneInt("SELECT COUNT(*) FROM PushNotifications WHERE IsReaded = 0") > 0;
					Preferences.Common.setAccount(account);

					JsonObject data = new JsonObject();
					data.addProperty("date", Utils.getUnixTime());
					data.addProperty("action", "readed");
					data.addProperty("notificationId", id);

					// Written with type code 15 and the unix time, action and id gathered above.
					Journal.write(15, data);

					((NotificationAdapter) notification.getAdapter()).setReaded(position);
				}
			);

		showDialog(dialog);
	}

	@Override
	public void onScriptLoad(Bundle savedInstanceState, NotificationScriptProxy scriptProxy) {
		if (savedInstanceState == null) {
			scriptProxy.init(null, null);
		} else {
			// The assignment inside the call restores the field as well as passing it on. It is
			// null if the bundle has no filter entry.
			scriptProxy.init(scriptProxy.getState(savedInstanceState, DATA_STATE),
				filterData = (HashMap<String, Object>) savedInstanceState.getSerializable(FILTER_STATE));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(FILTER_STATE, filterData);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
		// Reloads the script on every result, whatever the request or result code, before the base
		// handling.
		getScriptProxy().reload();
		super.onActivityResultLock(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other menu items are reported as handled without doing anything.
		if (item.getItemId() != android.R.id.home) {
			return true;
		}

		onBackPressed();

		return true;
	}

	@Override
	public void onBackPressed() {
		back();
	}

	public void back() {
		// Both routes run only when preventDoubleClick lets this call through.
		if (preventDoubleClick()) {
			if (getIntent().getBooleanExtra("BackToMainPage", false)) {
				MainActivity.start(this);
			} else {
				Utils.navigateUpResult(this, RESULT_OK);
			}
		}
	}

	public static void start(Activity activity, int messageId, boolean backToMainPage) {
		Intent intent = new Intent(activity, NotificationActivity.class);

		intent.putExtra("MessageId", messageId);
		intent.putExtra("BackToMainPage", backToMainPage);

		activity.startActivity(intent);
		// finishAffinity closes the caller and the activities below it in the same task that share
		// its affinity, so back from here cannot return to them. The transition animation is then
		// turned off.
		activity.finishAffinity();
		activity.overridePendingTransition(0, 0);
	}
}
