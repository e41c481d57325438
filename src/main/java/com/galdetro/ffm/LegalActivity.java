/*
 * Shows a list of legal entities that a script module loads and filters, and can swap the list for
 * a map of the same entries. onCreate picks the script template and loads it. Once the script is
 * ready, onScriptLoad passes the saved or default filter, sort and data state into it, and startup
 * builds the filter and sort boards, drawer and navigation. The search box, the filter board and
 * location fixes all feed filterData or lastLocation and then refilter the adapter, reload the
 * script or redraw the map. showMap keeps the showMap flag, the list/map visibility and the
 * navigation item in step.
 */
package com.galdetro.ffm;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import androidx.core.content.ContextCompat;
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
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galdetro.ffm.adapters.LegalAdapter;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.CustomMarkerClusterer;
import com.galdetro.ffm.common.ILocationCallback;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.common.WeakLocationCallback;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.proxy.LegalScriptProxy;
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

/**
 * Listens to the toolbar search box and to location updates, both of which feed this activity's
 * state.
 */
public class LegalActivity extends MainActivity<LegalScriptProxy> implements SearchView.OnQueryTextListener, ILocationCallback {
    /**
     * Started in onCreate only when the permission check passes; onScriptLoad waits on it to seed
     * lastLocation.
     */
    public Task<Location> taskLocation;
    /**
     * Latest known position, drawn on the map as a circle and marker; set to null when a location
     * fix fails.
     */
    public Location lastLocation;
    protected final String DATA_STATE = "data_state";
    protected final String FILTER_STATE = "filter_state";
    protected final String SORT_STATE = "sort_state";
    protected final String SHOW_MAP = "show_map";
    /**
     * Map key under which the search text is stored in filterData; onPrepareOptionsMenu and
     * getFilterQuery read it back.
     */
    protected final String FILTER_BY_QUERY = "LegalEntityName|Description|Search";
    @BindView(R.id.progress)
    public Loading progress;
    @BindView(R.id.filterSortBoard)
    public LinearLayout filterSortBoard;
    @BindView(R.id.filterBoard)
    public Filter filterBoard;
    @BindView(R.id.sortBoard)
    public Sort sortBoard;
    @BindView(R.id.message)
    public TextView message;
    @BindView(R.id.legal)
    public RecyclerView legal;
    @BindView(R.id.totals)
    public DynamicLayout totals;
    @BindView(R.id.switchFilterSort)
    ImageView switchFilterSort;
    @BindView(R.id.location_button)
    public FloatingActionButton location;
    @BindView(R.id.location_google)
    public FloatingActionButton google;
    @BindView(R.id.map)
    MapView mapView;
    @BindView(R.id.toolbar_layout)
    CollapsingToolbarLayout toolbar_layout;
    /**
     * search is the pending debounced query runnable on searchTimer, kept so the next keystroke
     * can cancel it.
     */
    private Runnable search = null;
    private Handler searchTimer = new Handler();
    /**
     * Current filter values: replaced by the filter board listener, edited by the search box, and
     * saved across recreation.
     */
    private HashMap<String, Object> filterData = new HashMap();
    private Sort.State sortData = new Sort.State();
    private boolean showMap = false;
    /**
     * Non-null only while a location update request is pending; cancelSearchLocation removes it.
     */
    private WeakLocationCallback<LegalActivity> locationCallback;

    @Override
    public void onLocationResult(LocationResult locationResult) {
        locationChanged(locationResult.getLastLocation());
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        // Only the unavailable case is handled, and it is reported as a null fix.
        if (!locationAvailability.isLocationAvailable()) {
            locationChanged(null);
        }
    }

    /**
     * A repeated launch reloads the script data and always returns to the list view.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(0, 0);
        runOnScriptThread(() -> getScriptProxy().reload());
        appearanceNavigation();
        showMap(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account the splash screen takes over, and returning here stops before any
        // layout is inflated.
        if (Preferences.Common.getCurrentAccount() == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        // Asks for the last location early so onScriptLoad can await it instead of starting the
        // request itself.
        if (Checker.checkPermission(this)) {
            taskLocation = getLocationProvider().getLastLocation();
        }
        setTitle(this instanceof AdditionalLegalActivity ? R.string.MTK_AdditionalLegalActivity_Title : R.string.MTK_LegalActivity_Title);
        setContentView(R.layout.activity_legal);
        ButterKnife.bind(this);
        String template = "legal.js";
        // The subclass loads its own script, for example "additional_legal.js" instead of
        // "legal.js".
        if (this instanceof AdditionalLegalActivity) {
            template = "additional_" + template;
        }
        loadScriptModule(LegalScriptProxy.class, template, savedInstanceState);
        // Triggers a sync after an app version change.
        if (Preferences.Current.getIsVersionChange()) {
            sync();
        }
    }

    /**
     * Runs after the script module is ready and receives its layout description, which has
     * optional "filters" and "sorters" entries.
     */
    @Override
    public void startup(NativeObject layouts) {
        legal.setLayoutManager(new LinearLayoutManager(this));
        legal.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        toolbar_layout.setTitleEnabled(false);
        mapView.prepare(false);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.show();
        try {
            if (layouts.containsKey("filters") && layouts.get("filters") != null) {
                filterBoard.init((List) layouts.get("filters"));
                filterBoard.showTopSeparator(false);
                // A filter change stores the new values, refilters the adapter, redraws the map
                // markers without moving the camera, and jumps back to the top of the list.
                filterBoard.setOnFilterChangeListener((filterData, adapter, count) -> {
                    this.filterData = filterData;
                    adapter.filter(filterData);
                    if (showMap) {
                        renderMap((LegalAdapter) adapter, false);
                    }
                    legal.scrollToPosition(0);
                });
            } else {
                filterBoard.setVisibility(View.GONE);
            }
            if (layouts.containsKey("sorters") && layouts.get("sorters") != null) {
                sortBoard.init((List) layouts.get("sorters"), "LegalSort");
                // The switch icon turns yellow when sorting differs from its default, so a custom
                // sort stays visible while the filter board is shown.
                switchFilterSort.setColorFilter(sortBoard.inDefaultState() ? Color.WHITE : Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
            } else {
                sortBoard.setVisibility(View.GONE);
            }
            createLayouts(layouts);
        } catch (Exception ex) {
            showError(ex);
        }
        // When the employee screen is in use, the drawer is locked closed and the toolbar shows an
        // up arrow instead.
        if (Preferences.Current.isUseActivity(EmployeeActivity.class)) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            initDrawer();
        }
        // The navigation item toggles the map; only opening it renders the markers and zooms to
        // fit them.
        initNavigation(this instanceof AdditionalLegalActivity ? R.id.action_territory : R.id.action_legal, (MenuItem item) -> {
            if (mapView.getVisibility() == View.GONE) {
                showMap(true);
                renderMap((LegalAdapter) legal.getAdapter(), true);
            } else {
                showMap(false);
            }
            return true;
        });
        Utils.registerToolbarTitleClick(toolbar, (view) -> {
            if (!showMap) {
                appBarLayout.setExpanded(true, true);
            }
        });
        filterSortBoard.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        legal.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        location.hide();
        // Passing null keeps the current flag, which may have been restored from saved state, and
        // only syncs the views to it.
        showMap(null);
    }

    /**
     * The literal text "null" hides the message and restores the list; any other text replaces the
     * list, boards and bottom navigation with the message.
     */
    public void setMessage(String text) {
        boolean messageVisible = !"null".equals(text);
        filterSortBoard.setVisibility(messageVisible ? View.GONE : View.VISIBLE);
        legal.setVisibility(messageVisible ? View.GONE : View.VISIBLE);
        message.setVisibility(messageVisible ? View.VISIBLE : View.GONE);
        message.setText(text);
        bottom_navigation.setVisibility(messageVisible ? View.GONE : View.VISIBLE);
        // The location button is shown only when no message is shown and the map is open.
        if (messageVisible) {
            location.hide();
        } else if (showMap) {
            location.show();
        } else {
            location.hide();
        }
    }

    public int findFirstVisibleItemPosition() {
        return ((LinearLayoutManager) legal.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Handles both successful and failed fixes: a null location shows an error toast but is still
     * stored, and the script is reloaded either way.
     */
    private void locationChanged(Location location) {
        if (location == null) {
            Toast.makeText(this, R.string.MTK_Common_LocationError, Toast.LENGTH_LONG).show();
        }
        cancelSearchLocation();
        lastLocation = location;
        getScriptProxy().reload();
        // The camera moves only when the map is open and there is a real position.
        if (showMap && location != null) {
            mapView.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Safe to call repeatedly: it removes the pending request, if there is one, and resets the
     * location button to its idle state.
     */
    private void cancelSearchLocation() {
        if (locationCallback != null) {
            removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
        if (this.location != null) {
            this.location.setEnabled(true);
            this.location.setImageResource(R.drawable.ic_my_location_black_24dp);
        }
    }

    /**
     * Asks for a single high-accuracy fix, with a 5000 ms interval and results delivered within
     * 9000 ms at most.
     */
    @OnClick(R.id.location_button)
    protected void checkLocation() {
        final LocationRequest request = LocationRequest.create()
                .setNumUpdates(1)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(9000)
                .setInterval(5000);
        Checker.checkLocationSettings(this, request, () -> {
            if (Checker.checkPermission(this)) {
                // The button stays disabled with a searching icon until locationChanged calls
                // cancelSearchLocation.
                location.setEnabled(false);
                location.setImageResource(R.drawable.ic_location_searching_black_24dp);
                locationCallback = requestLocationUpdates(request, this);
            }
        });
    }

    /**
     * A sync error with code 402 runs the activation check, and any other error reloads the script
     * if it is loaded. A sync stop recreates the app unless the intent's "recreate" extra is
     * false, and the extra defaults to true when it is absent.
     */
    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);
        if (intent.getAction().equals("com.galdetro.ffm.sync.error")) {
            if (intent.getIntExtra("code", -1) == 402) {
                Checker.checkActivation(this, 0);
            } else {
                BaseScriptProxy scriptProxy = getScriptProxy();
                if (scriptProxy != null) {
                    scriptProxy.reload();
                }
            }
        } else if (intent.getAction().equals("com.galdetro.ffm.sync.stop")) {
            if (intent.getBooleanExtra("recreate", true)) {
                App.recreate(this);
            } else {
                Checker.checkUpdate(this);
            }
        }
    }

    /**
     * Returns false so the search view keeps its default submit handling; filtering happens in
     * onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Tasks.await blocks until the last-location task finishes; a failure is only printed and
     * leaves lastLocation as it was.
     */
    @Override
    public void onScriptLoad(Bundle savedInstanceState, LegalScriptProxy routeScriptProxy) {
        if (taskLocation != null) {
            try {
                lastLocation = Tasks.await(taskLocation);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // On a fresh start the filter is set to today's date, formatted as year-month-day.
        if (savedInstanceState == null) {
            filterData = new Filter.State();
            filterData.put("VisitDay", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            // AdditionalLegalActivity starts without the filter to display the entire list
            routeScriptProxy.init(null, (this instanceof AdditionalLegalActivity) ? null : filterData, null);
        } else {
            // After recreation, the script data, filter, sort and map flag all come back from the
            // bundle.
            NativeObject scriptData = routeScriptProxy.getState(savedInstanceState, DATA_STATE);
            filterData = (HashMap<String, Object>) savedInstanceState.getSerializable(FILTER_STATE);
            sortData = (Sort.State) savedInstanceState.getSerializable(SORT_STATE);
            showMap = savedInstanceState.getBoolean(SHOW_MAP);
            routeScriptProxy.init(scriptData, filterData, sortData);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three values are the ones onScriptLoad reads back.
        outState.putSerializable(FILTER_STATE, filterData);
        outState.putSerializable(SORT_STATE, sortData);
        outState.putBoolean(SHOW_MAP, showMap);
        super.onSaveInstanceState(outState);
    }

    /**
     * Puts a saved search back into the expanded search view without submitting it. clearFocus
     * keeps the keyboard from opening.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (filterData.containsKey(FILTER_BY_QUERY)) {
            searchMenuItem.expandActionView();
            searchView.setQuery((String) filterData.get(FILTER_BY_QUERY), false);
            searchView.clearFocus();
        }
        // The listener is attached after setQuery, so restoring the text does not schedule a
        // search on the first pass.
        searchView.setOnQueryTextListener(this);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the list after a returned result, then points at the row encoded in requestCode.
     */
    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
        super.onActivityResultLock(requestCode, resultCode, data);
        LegalScriptProxy scriptProxy = getScriptProxy();
        if (scriptProxy != null) {
            scriptProxy.reload();
            scrollAndBlink(requestCode);
        }
    }

    /**
     * requestCode carries a 1-based row position, and 0 or below means no row. For example, 3
     * scrolls to position 2 and, 200 ms later, blinks that row if its holder is bound by then.
     */
    private void scrollAndBlink(int requestCode) {
        if (requestCode > 0) {
            legal.scrollToPosition(requestCode - 1);
            legal.postDelayed(() -> {
                LegalAdapter.ViewHolder holder = (LegalAdapter.ViewHolder) legal.findViewHolderForAdapterPosition(requestCode - 1);
                if (holder != null) {
                    holder.blink();
                }
            }, 200);
        }
    }

    /**
     * Debounces typing: each change cancels the pending runnable and schedules a new one 250 ms
     * later, so only the last text in a burst is applied.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (search != null) {
            searchTimer.removeCallbacks(search);
        }
        searchTimer.postDelayed(search = () -> {
            // Empty text removes the search key altogether instead of storing an empty string.
            if (query.length() > 0) {
                filterData.put(FILTER_BY_QUERY, query);
            } else {
                filterData.remove(FILTER_BY_QUERY);
            }
            // The updated map is passed to filterBoard.setState.
            filterBoard.setState(filterData);
            if (showMap) {
                renderMap((LegalAdapter) legal.getAdapter(), false);
            }
            legal.scrollToPosition(0);
        }, 250);
        return false;
    }

    public Object getFilterQuery() {
        return filterData.get(FILTER_BY_QUERY);
    }

    /**
     * Returns null when the filter has no VisitDay entry.
     */
    public String getVisitDay() {
        if (filterData.containsKey("VisitDay")) {
            return filterData.get("VisitDay").toString();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the root check returns true, the recent and auto-location checks are skipped.
        if (Checker.checkRoot(this)) return;
        Checker.checkRecent(this);
        Checker.checkAutoLocation(this);
    }

    @Override
    protected void onDestroy() {
        // Stops any pending location request before the activity is destroyed.
        cancelSearchLocation();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In the employee flow, back goes to the previous screen, or closes the whole task when
        // there is none.
        if (Preferences.Current.isUseActivity(EmployeeActivity.class)) {
            Class cls = Preferences.Current.getPrevActivity(this);
            if (cls != null) {
                navigateInternalTo(cls);
            } else {
                finishAffinity();
                overridePendingTransition(R.anim.animation3, R.anim.animation4);
            }
        } else {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.switchFilterSort)
    public void onSwitchFilterSort() {
        // Shows one board at a time; the icon always shows the board the next tap will switch to.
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
     * A null argument keeps the current mode. The navigation item's icon and title then advertise
     * the opposite mode.
     */
    public void showMap(Boolean show) {
        if (show != null) {
            showMap = show;
        }
        Menu menu = bottom_navigation.getMenu();
        boolean isTerritory = this instanceof AdditionalLegalActivity;
        MenuItem legalItem = menu.findItem(isTerritory ? R.id.action_territory : R.id.action_legal);
        if (showMap) {
            // Map mode collapses the app bar without animation and shows the location button.
            appBarLayout.setExpanded(false, false);
            legal.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            if (isTerritory) {
                legalItem.setIcon(R.drawable.ic_playlist_add_white_24dp);
                legalItem.setTitle(R.string.MTK_Action_Territory_Rout);
            } else {
                legalItem.setIcon(R.drawable.ic_business_center_white_24dp);
                legalItem.setTitle(R.string.MTK_CustomerActivity_Title);
            }
            location.show();
        } else {
            // Leaving the map closes any open info window first.
            InfoWindow.closeAllInfoWindowsOn(mapView);
            mapView.setVisibility(View.GONE);
            legal.setVisibility(View.VISIBLE);
            legalItem.setIcon(R.drawable.ic_map_white_36dp);
            legalItem.setTitle(R.string.MTK_Action_Route_Map);
            location.hide();
        }
    }

    /**
     * Rebuilds every overlay from scratch. It adds a tap receiver that closes info windows, a
     * marker clusterer, one marker for each adapter row that has both coordinates, and the user's
     * position when it is known. zoomTo fits the camera to all points; otherwise the map is only
     * redrawn.
     */
    public void renderMap(LegalAdapter adapter, boolean zoomTo) {
        List<GeoPoint> geoPoints = new ArrayList<>();
        InfoWindow.closeAllInfoWindowsOn(mapView);
        List<Overlay> overlays = mapView.getOverlays();
        overlays.clear();
        MapEventsReceiver mReceive = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                InfoWindow.closeAllInfoWindowsOn(mapView);
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };
        overlays.add(new MapEventsOverlay(mReceive));

        CustomMarkerClusterer clusterer = new CustomMarkerClusterer(this);
        overlays.add(clusterer);

        Drawable greenDrawable = ContextCompat.getDrawable(this, R.drawable.ic_home_green_800_36dp);
        ContextCompat.getDrawable(this, R.drawable.ic_home_red_800_36dp);

        // One info window instance is shared by all row markers; each open rebinds it to that
        // marker's row.
        LegalInfoWindow infoWindow = new LegalInfoWindow(mapView);
        for (NativeObject item : adapter.getData()) {
            Float latitude = (Float) item.get("Latitude");
            Float longitude = (Float) item.get("Longitude");
            // Rows missing either coordinate are left off the map but stay in the list.
            if (latitude != null && longitude != null) {
                GeoPoint geoPoint = new GeoPoint(latitude, longitude);
                Marker marker = new Marker(mapView);
                marker.setPosition(geoPoint);
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                marker.setIcon(greenDrawable);
                marker.setInfoWindow(infoWindow);
                marker.setRelatedObject(item);
                clusterer.add(marker);
                geoPoints.add(geoPoint);
            }
        }
        if (lastLocation != null) {
            float accuracy = lastLocation.getAccuracy();
            final GeoPoint geoPoint = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());

            // Alpha 0x22 is 34 of 255, about 13% opacity. The stroke uses the same red, green and
            // blue fully opaque.
            int alpha = 0x22;
            int color = Color.argb(alpha, 0x7F, 0xFF, 0x00);
            Polygon circle = new Polygon(mapView);
            // A negative accuracy is clamped to a radius of 0.
            circle.setPoints(Polygon.pointsAsCircle(geoPoint, accuracy < 0 ? 0 : accuracy));
            circle.setFillColor(color);
            circle.setStrokeColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
            circle.setStrokeWidth(2);
            // Inserted at index 0 so it is drawn before, and therefore under, the other overlays.
            overlays.add(0, circle);

            Marker marker = new Marker(mapView);
            marker.setPosition(geoPoint);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            marker.setTitle(getString(R.string.MTK_CustomerActivity_You));
            marker.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_directions_walk_blue_800_36dp));
            marker.setInfoWindow(new SimpleInfoWindow(mapView));
            overlays.add(marker);
            geoPoints.add(geoPoint);
        }
        // Fitting the camera waits for waitLayout to run its callback; without points or zoomTo,
        // the map is only invalidated.
        if (geoPoints.size() > 0 && zoomTo) {
            mapView.waitLayout(() -> {
                mapView.setMapPosition(geoPoints);
            });
        } else {
            mapView.invalidate();
        }
    }

    /**
     * Card-style popup for a row marker that reuses the list's view holder to fill the card.
     */
    class LegalInfoWindow extends InfoWindow {
        /**
         * Field initializers run after the super constructor, so mView already holds the inflated
         * card here.
         */
        LegalAdapter.ViewHolder viewHolder = new LegalAdapter.ViewHolder(mView);

        LegalInfoWindow(MapView mapView) {
            super(R.layout.legal_card, mapView);
        }

        /**
         * Closes any other open window, then points the external-map button at this marker's
         * position and title, and binds the marker's row to the card.
         */
        @Override
        public void onOpen(Object item) {
            Marker marker = (Marker) item;
            InfoWindow.closeAllInfoWindowsOn(mapView);

            google.show();
            google.setOnClickListener(OnSingleClickListener.wrap(view -> {
                Utils.openExternalMap(LegalActivity.this, marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), marker.getTitle());
            }));

            viewHolder.bind((NativeObject) marker.getRelatedObject());
        }

        /**
         * Hides the external-map button whenever the card closes.
         */
        @Override
        public void onClose() {
            google.hide();
        }
    }
}
