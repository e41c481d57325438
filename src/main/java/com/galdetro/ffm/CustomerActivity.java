/*
 * Shows the customer list with filter, sort and text search, and can swap it for a map of the same
 * customers plus the user's own position. onCreate starts a last-location request and loads the
 * customers.js script module; onScriptLoad waits for that request and hands the filter and sort
 * state to the script proxy, and startup builds the boards and layouts from the result the script
 * returns. The fields filterData, sortData, showMap and lastLocation are shared by the list, the
 * map, the saved-state code and the script reloads. A single-fix location request is started from
 * the location button and is ended again by locationChanged or onDestroy.
 */
package com.galdetro.ffm;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.galdetro.ffm.adapters.CustomerAdapter;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.CustomMarkerClusterer;
import com.galdetro.ffm.common.ILocationCallback;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.common.WeakLocationCallback;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.CustomerScriptProxy;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.Loading;
import com.galdetro.ffm.widget.MapView;
import com.galdetro.ffm.widget.SimpleInfoWindow;
import com.galdetro.ffm.widget.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.NativeObject;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class CustomerActivity extends MainActivity<CustomerScriptProxy> implements SearchView.OnQueryTextListener, ILocationCallback {

	/**
	 * Bundle keys: the filter, sort and map keys are written in onSaveInstanceState and read back
	 * in onScriptLoad, and DATA_STATE is passed to the script proxy's getState.
	 */
	protected final String DATA_STATE = "data_state";
	protected final String FILTER_STATE = "filter_state";
	protected final String SORT_STATE = "sort_state";
	protected final String SHOW_MAP = "show_map";

	/**
	 * Key under which the search text is kept inside filterData; it names three fields joined by
	 * "|", and getFilterQuery and onPrepareOptionsMenu read the text back through it.
	 */
	protected final String FILTER_BY_QUERY = "Customer.CustomerName|Customer.Description|Customer.Search";

	@BindView(R.id.customers)
	public RecyclerView customers;

	@BindView(R.id.message)
	public TextView message;

	@BindView(R.id.location_button)
	public FloatingActionButton location;

	@BindView(R.id.location_google)
	public FloatingActionButton google;

	@BindView(R.id.totals)
	public DynamicLayout totals;

	@BindView(R.id.switchFilterSort)
	ImageView switchFilterSort;

	@BindView(R.id.filterBoard)
	public Filter filterBoard;

	@BindView(R.id.sortBoard)
	public Sort sortBoard;

	@BindView(R.id.filterSortBoard)
	public LinearLayout filterSortBoard;

	@BindView(R.id.progress)
	public Loading progress;

	@BindView(R.id.toolbar_layout)
	CollapsingToolbarLayout toolbar_layout;

	/**
	 * Non-null only while a single-fix request is running; cancelSearchLocation removes the
	 * updates and clears it.
	 */
	private WeakLocationCallback<CustomerActivity> locationCallback;

	/**
	 * Set from taskLocation, from location callbacks and in reloadWithLocation; renderMap draws
	 * the accuracy circle and the "you" marker only when it is non-null.
	 */
	public Location lastLocation;

	/**
	 * Replaced by the Filter board's listener, edited by the search debounce and saved across
	 * recreation.
	 */
	private HashMap<String, Object> filterData = new HashMap<>();

	private Sort.State sortData = new Sort.State();

	@BindView(R.id.map)
	MapView mapView;

	/**
	 * True while the map replaces the list; it also stops the bottom navigation from sliding away
	 * and makes filter or search changes redraw the map.
	 */
	private boolean showMap = false;

	@Override
	public void onLocationResult(LocationResult locationResult) {
		locationChanged(locationResult.getLastLocation());
	}

	@Override
	public void onLocationAvailability(LocationAvailability locationAvailability) {
		// Only loss of availability is acted on: it is handled like a failed fix, with a toast, a
		// reset button and a reload.
		if (!locationAvailability.isLocationAvailable()) {
			locationChanged(null);
		}
	}

	/**
	 * Only ever reset to null here, in reloadWithLocation.
	 */
	public LocationAvailability availabilityLocation;

	/**
	 * Started in onCreate when permission is granted and awaited in onScriptLoad, so the first
	 * script init can see a position.
	 */
	public Task<Location> taskLocation;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Suppresses the transition animation when an existing instance is brought back by a new
		// intent.
		overridePendingTransition(0, 0);

		// The script reload runs on the script thread, and the map is then hidden so the screen
		// returns in list mode.
		runOnScriptThread(() -> getScriptProxy().reload());

		appearanceNavigation();

		showMap(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a current account the splash screen takes over; the return keeps the layout,
		// binding and script load from running on a finishing activity.
		if (Preferences.Common.getCurrentAccount() == null) {
			startActivity(new Intent(CustomerActivity.this, SplashActivity.class));

			finish();

			return;
		}

		if (Checker.checkPermission(CustomerActivity.this)) {
			taskLocation = getLocationProvider().getLastLocation();
		}

		setTitle(R.string.MTK_CustomerActivity_Title);

		setContentView(R.layout.activity_customer);

		// Binding must follow setContentView, because the bound views are looked up in that
		// layout, and must precede loadScriptModule, whose callbacks use the bound fields.
		ButterKnife.bind(this);

		loadScriptModule(CustomerScriptProxy.class, "customers.js", savedInstanceState);

		if (Preferences.Current.getIsVersionChange()) sync();
	}

	@Override
	public void startup(NativeObject dataResult) {
		customers.setLayoutManager(new LinearLayoutManager(this));
		customers.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

		toolbar_layout.setTitleEnabled(false);

		mapView.prepare(false);

		// Ties the bottom navigation to the app bar: fully expanded (offset 0) slides it up, fully
		// collapsed slides it down unless the map is shown. For a total scroll range of 200, an
		// offset of -200 hides it, while -100 changes nothing.
		appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (AppBarLayout appBarLayout, int verticalOffset) -> {
			HideBottomViewOnScrollBehavior behavior = (HideBottomViewOnScrollBehavior) ((CoordinatorLayout.LayoutParams) bottom_navigation.getLayoutParams()).getBehavior();

			if (verticalOffset == 0) {
				behavior.slideUp(bottom_navigation);
			} else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
				if (!showMap) {
					behavior.slideDown(bottom_navigation);
				}
			}
		});

		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();

		supportActionBar.show();

		// A failure in filter or sorter setup or in createLayouts is shown through showError, and
		// the rest of startup still runs, so navigation and visibility are set either way.
		try {
			if (dataResult.containsKey("filters") && dataResult.get("filters") != null) {
				filterBoard.init((java.util.List) dataResult.get("filters"));

				filterBoard.showTopSeparator(false);

				// Each filter change stores the new state, filters the adapter, redraws the map
				// without re-zooming when it is visible, and returns the list to the top.
				filterBoard.setOnFilterChangeListener((state, adapter, count) -> {

					filterData = state;

					adapter.filter(state);

					if (showMap) {
						renderMap((CustomerAdapter) adapter, false);
					}

					customers.scrollToPosition(0);
				});
			} else {
				filterBoard.setVisibility(View.GONE);
			}

			if (dataResult.containsKey("sorters") && dataResult.get("sorters") != null) {

				sortBoard.init((java.util.List) dataResult.get("sorters"), "CustomerSort");

				// Yellow marks a sort that differs from its default, so a changed sort stays
				// visible while the filter board is showing.
				switchFilterSort.setColorFilter(sortBoard.inDefaultState() ? Color.WHITE : Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
			} else {
				sortBoard.setVisibility(View.GONE);
			}

			createLayouts(dataResult);

		} catch (Exception ex) {
			showError(ex);
		}

		// When the employee or legal screen is in use this screen acts as a nested one: the drawer
		// is locked closed and an up arrow is shown instead; onBackPressed makes the same check.
		if (Preferences.Current.isUseActivity(EmployeeActivity.class) || Preferences.Current.isUseActivity(LegalActivity.class)) {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			supportActionBar.setDisplayHomeAsUpEnabled(true);
		} else {
			initDrawer();
		}

		// The route item toggles between map and list; opening the map renders it with zoom so
		// that all points fit.
		initNavigation(R.id.action_route, item -> {
			if (mapView.getVisibility() == View.GONE) {
				showMap(true);

				renderMap((CustomerAdapter) customers.getAdapter(), true);
			} else {
				showMap(false);
			}

			return true;
		});

		// Tapping the title expands the app bar only in list mode, since map mode keeps it
		// collapsed.
		Utils.registerToolbarTitleClick(toolbar, (View view) -> {
			if (!showMap) appBarLayout.setExpanded(true, true);
		});

		filterSortBoard.setVisibility(View.VISIBLE);

		progress.setVisibility(View.GONE);

		customers.setVisibility(View.VISIBLE);

		message.setVisibility(View.GONE);

		if (Preferences.Common.getShowMyLocationButton()) {
			location.show();
		} else {
			location.hide();
		}

		// Passing null keeps a showMap value restored from saved state and only applies the
		// matching visibility.
		showMap(null);
	}

	public void setMessage(String msg) {
		// The literal text "null", not a null reference, means "no message": the list and boards
		// return and the message is hidden. Any other value, including a Java null, hides the
		// list, the boards, the bottom navigation and the location button and shows the message
		// view.
		boolean enterMsg = !"null".equals(msg);

		filterSortBoard.setVisibility(enterMsg ? View.GONE : View.VISIBLE);

		customers.setVisibility(enterMsg ? View.GONE : View.VISIBLE);

		message.setVisibility(enterMsg ? View.VISIBLE : View.GONE);

		message.setText(msg);

		bottom_navigation.setVisibility(!enterMsg ? View.VISIBLE : View.GONE);

		if (enterMsg) {
			location.hide();
		} else {
			// With no message, the location button is shown when the preference allows it or the
			// map is open.
			if (Preferences.Common.getShowMyLocationButton() || showMap) {
				location.show();
			} else {
				location.hide();
			}
		}
	}

	public int findFirstVisibleItemPosition() {
		return ((LinearLayoutManager) customers.getLayoutManager()).findFirstVisibleItemPosition();
	}

	/**
	 * A null location still clears lastLocation, cancels the running request and reloads the
	 * script, so the list no longer uses an old position; the map pans only to a real fix.
	 */
	private void locationChanged(Location location) {
		if (location == null) {
			Toast.makeText(this, R.string.MTK_Common_LocationError, Toast.LENGTH_LONG)
					.show();
		}

		cancelSearchLocation();

		lastLocation = location;

		getScriptProxy().reload();

		if (showMap && location != null) {
			mapView.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
		}
	}

	private void cancelSearchLocation() {
		if (locationCallback != null) {
			removeLocationUpdates(locationCallback);

			locationCallback = null;
		}

		// Null when onCreate returned early before binding and onDestroy then calls this;
		// otherwise the button is re-enabled and its normal icon restored.
		if (this.location != null) {
			this.location.setEnabled(true);
			this.location.setImageResource(R.drawable.ic_my_location_black_24dp);
		}
	}

	@OnClick(R.id.location_button)
	protected void checkLocation() {
		// One update at high accuracy, with a 5 s interval and results batched for at most 9 s.
		LocationRequest locationRequest = LocationRequest.create()
				.setNumUpdates(1)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setMaxWaitTime(9000L)
				.setInterval(5000L);

		// After the settings check passes and permission is held, the button is disabled with a
		// searching icon until cancelSearchLocation restores it.
		Checker.checkLocationSettings(CustomerActivity.this, locationRequest, () -> {
			if (Checker.checkPermission(CustomerActivity.this)) {
				location.setEnabled(false);
				location.setImageResource(R.drawable.ic_location_searching_black_24dp);

				locationCallback = requestLocationUpdates(locationRequest, CustomerActivity.this);
			}
		});
	}

	@Override
	public void onSync(Intent intent) {
		super.onSync(intent);

		// Sync error code 402 triggers an activation check; any other error code reloads the
		// script, which may not be loaded yet. A stop broadcast recreates the app unless
		// "recreate" is false, in which case it checks for an update instead.
		if (intent.getAction().equals("com.galdetro.ffm.sync.error")) {
			int code = intent.getIntExtra("code", -1);
			if (code == 402) {
				Checker.checkActivation(CustomerActivity.this, 0);
			} else {
				CustomerScriptProxy scriptProxy = getScriptProxy();

				if (scriptProxy != null) scriptProxy.reload();
			}
		} else if (intent.getAction().equals("com.galdetro.ffm.sync.stop")) {
			boolean recreate = intent.getBooleanExtra("recreate", true);

			if (recreate) {
				App.recreate(CustomerActivity.this);
			} else {
				Checker.checkUpdate(CustomerActivity.this);
			}
		}
	}

	@Override
	public void onScriptLoad(Bundle savedInstanceState, CustomerScriptProxy scriptProxy) {
		// Blocks until the early last-location task finishes; on failure the stack trace is
		// printed and lastLocation keeps its previous value.
		if (taskLocation != null) {
			try {
				lastLocation = Tasks.await(taskLocation);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Fresh start: a new filter with VisitDay taken from the intent or, failing that, today's
		// date formatted as year-month-day, with no data or sort state passed to the script.
		if (savedInstanceState == null) {
			filterData = new Filter.State();

			if (getIntent().hasExtra("VisitDay")) {
				filterData.put("VisitDay", getIntent().getStringExtra("VisitDay"));
			} else {
				filterData.put("VisitDay", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			}

			scriptProxy.init(null, filterData, null);
		} else {
			// Recreation: filter, sort and map mode come back from the bundle and the script gets
			// its own saved data state.
			NativeObject dataState = scriptProxy.getState(savedInstanceState, DATA_STATE);

			filterData = (HashMap<String, Object>) savedInstanceState.getSerializable(FILTER_STATE);
			sortData = (Sort.State) savedInstanceState.getSerializable(SORT_STATE);
			showMap = savedInstanceState.getBoolean(SHOW_MAP);

			scriptProxy.init(dataState, filterData, sortData);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable(FILTER_STATE, filterData);
		savedInstanceState.putSerializable(SORT_STATE, sortData);
		savedInstanceState.putBoolean(SHOW_MAP, showMap);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView's default handling; filtering happens on
		// text change.
		return false;
	}

	private Runnable search = null;

	private final Handler searchTimer = new Handler();

	/**
	 * Debounces typing: each change cancels the pending runnable and schedules a new one 250 ms
	 * later, so "a", "ab", "abc" typed quickly apply only "abc". Empty text removes the query key
	 * from the filter.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		if (search != null) {
			searchTimer.removeCallbacks(search);
		}

		searchTimer.postDelayed(search = () -> {
			if (query.length() > 0) {
				filterData.put(FILTER_BY_QUERY, query);
			} else {
				filterData.remove(FILTER_BY_QUERY);
			}

			filterBoard.setState(filterData);

			if (showMap) {
				renderMap((CustomerAdapter) customers.getAdapter(), false);
			}

			customers.scrollToPosition(0);
		}, 250);

		return true;
	}

	/**
	 * Returns the raw stored query object, or null when no search is active.
	 */
	public Object getFilterQuery() {
		return filterData.get(FILTER_BY_QUERY);
	}

	/**
	 * Returns the stored VisitDay as text, or null when the filter has no such key.
	 */
	public String getVisitDay() {
		if (filterData.containsKey("VisitDay")) {
			return filterData.get("VisitDay").toString();
		}

		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Looks up the task for the fixed document type 21, left-joined to this legal's documents
		// with status up to 10. Only the first row is used, and when the join matched, its
		// document id is passed so TaskActivity opens that document.
		if (item.getItemId() == R.id.action_edit) {
			Cursor cursor = Database.query("SELECT md.MobileID, t.MobileDocumentTypeID, t.TaskName FROM Tasks t " +
							"LEFT JOIN MobileDocuments md ON md.CustomerID = ? AND md.Status <= ? AND md.PocketDocumentTypeID = t.MobileDocumentTypeID " +
							"WHERE t.MobileDocumentTypeID = ?",
					getLegalId(), 10, 21);

			if (cursor.moveToFirst()) {
				int documentType = cursor.getInt(1);

				JsonObject config = new JsonObject();

				config.addProperty("Title", cursor.getString(2));
				config.addProperty("PrimaryColor", "#00695C");
				config.addProperty("DocumentType", documentType);

				Intent intent = new Intent(this, TaskActivity.class)
						.putExtras(getIntent())
						.putExtra("ReadOnly", Preferences.Current.getReadOnly())
						.putExtra("Config", config.toString())
						.putExtra("PrefilledData", getScriptProxy().preparePrefilledData(documentType, getLegalId()));

				if (!cursor.isNull(0)) {
					intent.putExtra("DocumentId", cursor.getString(0));
				}

				Utils.navigateForResult(this, intent, 0);
			}

			// Closed whether or not a row was found.
			cursor.close();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_search);

		SearchView searchView = (SearchView) item.getActionView();

		// After recreation the search field is expanded again with the saved query, and focus is
		// cleared so it is not left focused.
		if (filterData.containsKey(FILTER_BY_QUERY)) {
			item.expandActionView();

			searchView.setQuery((String) filterData.get(FILTER_BY_QUERY), false);

			searchView.clearFocus();
		}

		searchView.setOnQueryTextListener(this);

		// The edit action is shown only for a positive legal id and when a type-21 task exists;
		// otherwise its visibility is left as the menu defines it.
		if (getLegalId() != null && getLegalId() > 0) {
			Cursor cursor = Database.query("SELECT TaskID FROM Tasks WHERE MobileDocumentTypeID = ?", 21);

			menu.findItem(R.id.action_edit).setVisible(cursor.getCount() > 0);

			cursor.close();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The map view receives the pause and resume lifecycle calls.
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mapView.onResume();

		// A positive root check skips the recent and auto-location checks.
		if (Checker.checkRoot(this)) return;

		Checker.checkRecent(this);

		Checker.checkAutoLocation(this);
	}

	@Override
	protected void onDestroy() {
		// Removes any pending location updates before the activity is torn down.
		cancelSearchLocation();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// In nested mode, back goes to the recorded previous activity or, when there is none,
		// closes the whole task with a custom animation.
		if (Preferences.Current.isUseActivity(EmployeeActivity.class) || Preferences.Current.isUseActivity(LegalActivity.class)) {
			Class prevActivity = Preferences.Current.getPrevActivity(this);
			if (prevActivity != null) {
				navigateInternalTo(prevActivity);
			} else {
				finishAffinity();

				overridePendingTransition(com.galdetro.ffm.R.anim.animation3, com.galdetro.ffm.R.anim.animation4);
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Refreshes the last location asynchronously before reloading and scrolling; a failed task
	 * keeps the old position, and a missing script proxy at completion skips both steps.
	 */
	private void reloadWithLocation(int position, int id) {
		appearanceNavigation();

		if (Checker.checkPermission(CustomerActivity.this)) {
			getLocationProvider().getLastLocation().addOnCompleteListener((task) -> {
				availabilityLocation = null;

				if (task.isSuccessful()) {
					lastLocation = task.getResult();
				}

				CustomerScriptProxy scriptProxy = getScriptProxy();

				if (scriptProxy != null) {
					scriptProxy.reload();

					scrollAndBlink(position, id);
				}
			});
		} else {
			getScriptProxy().reload();

			scrollAndBlink(position, id);
		}
	}

	private void scrollAndBlink(int position, int id) {
		// Position is one-based: request code 5 scrolls to index 4, and 0 or less does nothing.
		// The blink waits 200 ms so the row can be laid out, and it is skipped when no holder is
		// found for the id.
		if (position > 0) {
			customers.scrollToPosition(position - 1);

			if (id != 0) {
				customers.postDelayed(() -> {
					CustomerAdapter.ViewHolder holder = (CustomerAdapter.ViewHolder) customers.findViewHolderForItemId(id);
					if (holder != null) {
						holder.blink();
					}
				}, 200);
			}
		}
	}

	@Override
	protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
		// Result code 2 reloads and highlights the customer, using the request code as its list
		// position and the CustomerId extra as item id (0 when absent), then passes the result on
		// as code 1.
		if (resultCode == 2) {
			reloadWithLocation(requestCode, data != null ? data.getIntExtra("CustomerId", 0) : 0);

			super.onActivityResultLock(requestCode, 1, data);
		} else {
			super.onActivityResultLock(requestCode, resultCode, data);
		}
	}

	@OnClick(R.id.switchFilterSort)
	public void onSwitchFilterSort() {
		// The icon always shows the board the next tap will open: the filter icon while sort is
		// visible, the sort icon (yellow when non-default) while filter is visible.
		if (filterBoard.getVisibility() == View.VISIBLE) {
			switchFilterSort.setImageResource(R.drawable.ic_filter_list_white_24dp);
			switchFilterSort.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

			filterBoard.setVisibility(View.GONE);
			sortBoard.setVisibility(View.VISIBLE);
		} else {
			switchFilterSort.setImageResource(R.drawable.ic_sort_by_alpha_white_24dp);
			switchFilterSort.setColorFilter(sortBoard.inDefaultState() ? Color.WHITE : Color.YELLOW, PorterDuff.Mode.SRC_ATOP);

			filterBoard.setVisibility(View.VISIBLE);
			sortBoard.setVisibility(View.GONE);

		}
	}

	/**
	 * A null argument re-applies the current mode. Map mode collapses the app bar, always shows
	 * the location button and turns the route item into a "back to list" item; list mode closes
	 * open info windows and restores the map icon.
	 */
	public void showMap(Boolean show) {
		if (show != null) {
			showMap = show;
		}

		MenuItem item = bottom_navigation.getMenu().findItem(R.id.action_route);

		if (showMap) {
			appBarLayout.setExpanded(false, true);

			customers.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);

			item.setIcon(R.drawable.ic_event_available_white_24dp);
			item.setTitle(R.string.MTK_CustomerActivity_Title);

			location.show();
		} else {
			appBarLayout.setExpanded(true, true);

			InfoWindow.closeAllInfoWindowsOn(mapView);

			mapView.setVisibility(View.GONE);
			customers.setVisibility(View.VISIBLE);

			item.setIcon(R.drawable.ic_map_white_36dp);
			item.setTitle(R.string.MTK_Action_Route_Map);

			if (Preferences.Common.getShowMyLocationButton()) {
				location.show();
			} else {
				location.hide();
			}
		}
	}

	/**
	 * Rebuilds every overlay from scratch: a tap overlay that closes info windows, a clusterer
	 * with one marker per customer that has coordinates, and the user's position when known. With
	 * zoom and at least one point, the view is fitted to all points after layout; otherwise it is
	 * only redrawn.
	 */
	public void renderMap(CustomerAdapter adapter, boolean zoom) {
		java.util.List<GeoPoint> geoPoints = new ArrayList<>();

		InfoWindow.closeAllInfoWindowsOn(mapView);

		java.util.List<Overlay> overlays = mapView.getOverlays();

		overlays.clear();

		overlays.add(new MapEventsOverlay(new MapEventsReceiver() {

			@Override
			public boolean singleTapConfirmedHelper(GeoPoint p) {
				InfoWindow.closeAllInfoWindowsOn(mapView);

				return true;
			}

			@Override
			public boolean longPressHelper(GeoPoint p) {
				return false;
			}
		}));

		CustomMarkerClusterer clusterer = new CustomMarkerClusterer(this);

		overlays.add(clusterer);

		Drawable drawable = ContextCompat.getDrawable(CustomerActivity.this, R.drawable.ic_home_green_800_36dp);
		Drawable drawable2 = ContextCompat.getDrawable(CustomerActivity.this, R.drawable.ic_home_red_800_36dp);

		CustomerInfoWindow iw = new CustomerInfoWindow(mapView);

		for (NativeObject data : adapter.getData()) {
			String clients = (String) data.get("Clients");

			NativeObject customer = (NativeObject) data.get("Customer");

			Float latitude = (Float) customer.get("Latitude");
			Float longitude = (Float) customer.get("Longitude");

			if (latitude != null && longitude != null) {
				// Green icon when Clients is "1", red otherwise; a Color field adds a rounded,
				// translucent background (alpha 150 of 255) with a black outline beneath the icon.
				Drawable marketDrawable = clients.equals("1") ? drawable : drawable2;

				if (customer.get("Color") != null) {
					GradientDrawable shape = new GradientDrawable();

					shape.setColor(ColorUtils.setAlphaComponent(Color.parseColor(customer.get("Color").toString()), 150));

					shape.setCornerRadius(Utils.dpToPx(8));

					shape.setStroke(Utils.dpToPx(1), Color.BLACK);

					// A new drawable from the constant state gives the layered icon its own
					// instance instead of sharing the one used by the plain markers.
					marketDrawable = new LayerDrawable(new Drawable[]{shape, marketDrawable.getConstantState().newDrawable()});
				}

				GeoPoint point = new GeoPoint(latitude, longitude);

				Marker marker = new Marker(mapView);

				marker.setPosition(point);
				marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
				marker.setIcon(marketDrawable);
				// One info window instance is shared by all customer markers and re-bound on each
				// open.
				marker.setInfoWindow(iw);
				marker.setRelatedObject(data);

				clusterer.add(marker);

				geoPoints.add(point);
			}
		}

		if (lastLocation != null) {
			float accuracy = lastLocation.getAccuracy();
			GeoPoint geoPoint = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());

			// Fill alpha 34 of 255 keeps the accuracy area faint; the outline uses the same RGB
			// fully opaque, and a negative accuracy is drawn as radius 0.
			int fillColor = Color.argb(34, 127, 255, 0);

			Polygon accuracyAreaCircle = new Polygon(mapView);

			accuracyAreaCircle.setPoints(Polygon.pointsAsCircle(geoPoint, accuracy < 0 ? 0.0 : accuracy));

			accuracyAreaCircle.getFillPaint().setColor(fillColor);
			accuracyAreaCircle.getOutlinePaint().setColor(Color.rgb(Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)));
			accuracyAreaCircle.getOutlinePaint().setStrokeWidth(2);

			// Inserted at index 0 so the circle is drawn beneath the tap overlay and all markers.
			overlays.add(0, accuracyAreaCircle);

			Marker yourPositionMarker = new Marker(mapView);

			yourPositionMarker.setPosition(geoPoint);
			yourPositionMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
			yourPositionMarker.setTitle(getString(R.string.MTK_CustomerActivity_You));
			yourPositionMarker.setIcon(ContextCompat.getDrawable(CustomerActivity.this, R.drawable.ic_directions_walk_blue_800_36dp));
			yourPositionMarker.setInfoWindow(new SimpleInfoWindow(mapView));

			overlays.add(yourPositionMarker);

			geoPoints.add(geoPoint);
		}

		if (geoPoints.size() > 0 && zoom) {
			mapView.waitLayout(() -> {
				mapView.setMapPosition(geoPoints);
			});
		} else {
			mapView.invalidate();
		}
	}

	/**
	 * Info window showing a customer card for a marker: opening closes any other window, shows the
	 * external-map button for the marker's position and title, and binds the card to the marker's
	 * row; closing hides the button again.
	 */
	class CustomerInfoWindow extends InfoWindow {

		/**
		 * Field initializers run after the super constructor has inflated the card layout, so
		 * mView is already set here.
		 */
		CustomerAdapter.ViewHolder viewHolder = new CustomerAdapter.CustomerViewHolder(mView);

		CustomerInfoWindow(MapView mapView) {
			super(R.layout.customer_card, mapView);
		}

		@Override
		public void onOpen(Object item) {
			Marker marker = (Marker) item;

			InfoWindow.closeAllInfoWindowsOn(mapView);

			google.show();

			google.setOnClickListener(OnSingleClickListener.wrap(view -> Utils.openExternalMap(CustomerActivity.this,
					marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), marker.getTitle())));

			viewHolder.bind((NativeObject) marker.getRelatedObject());
		}

		@Override
		public void onClose() {
			google.hide();
		}
	}

	/**
	 * Opens the first task related to the employee and customer, where a null relation column
	 * matches anyone and card relations are left out. Parameters are ?1 employee, ?2 customer, ?3
	 * status limit 10. For customer 42, a relation row for the same task with CustomerID -42 and
	 * this employee removes the task from the result.
	 */
	public static void editCustomer(BaseActivity<?> activity, int customerId) {
		Cursor cursor = Database.query("SELECT md.MobileID, t.MobileDocumentTypeID, t.TaskName, t.TaskID FROM Tasks t " +
						"INNER JOIN TaskRelations tr ON tr.TaskID = t.TaskID AND (tr.CustomerID = ?2 OR tr.CustomerID IS NULL) AND (tr.EmployeeID = ?1 OR tr.EmployeeID IS NULL) AND tr.CardID IS NULL " +
						"LEFT JOIN MobileDocuments md ON md.CustomerID = ?2 AND md.Status <= ?3 AND md.TaskID = t.TaskID " +
						"WHERE NOT EXISTS(SELECT 1 FROM TaskRelations ts WHERE ts.TaskID = tr.TaskID AND ts.CardID IS NULL AND ts.CustomerID < 0 AND ABS(ts.CustomerID) = ?2 AND ts.EmployeeID = ?1)",
				activity.getEmployeeId(), customerId, 10);

		if (cursor.moveToFirst()) {
			JsonObject config = new JsonObject();

			config.addProperty("Title", cursor.getString(2));
			config.addProperty("PrimaryColor", "#00695C");
			config.addProperty("DocumentType", cursor.getInt(1));

			Intent intent = new Intent(activity, TaskActivity.class)
					.putExtras(activity.getIntent())
					.putExtra("EmployeeId", activity.getEmployeeId())
					.putExtra("CustomerId", customerId)
					.putExtra("ReadOnly", Preferences.Current.getReadOnly())
					.putExtra("TaskId", cursor.getInt(3))
					.putExtra("Config", config.toString())
					.putExtra("PrefilledData", activity.getScriptProxy().preparePrefilledData(cursor.getInt(1), customerId));

			// A matched document with status up to 10 is passed on so the task opens that document
			// instead of a new one.
			if (!cursor.isNull(0)) {
				intent.putExtra("DocumentId", cursor.getString(0));
			}

			Utils.navigateForResult(activity, intent, 0);
		}

		// Closed whether or not a row was found.
		cursor.close();
	}
}
