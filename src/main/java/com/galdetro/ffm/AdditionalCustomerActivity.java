/*
 * Shows a script-driven list of additional customers with filter, sort and debounced search
 * panels, and can swap that list for a map of clustered customer markers. onCreate starts a
 * last-known-location lookup, binds the views and loads the script module; startup then builds the
 * panels from the script config, and onScriptLoad waits for the location and initialises the
 * proxy, fresh or from saved filter and sort state. Filter changes, search text and map-mode
 * toggles all go through the shared filterData map and showMap flag, and renderMap rebuilds the
 * map overlays from the adapter's data. The location button requests a single high-accuracy fix
 * whose result flows through locationChanged, which reloads the script and moves the map. Opening
 * a customer launches TaskActivity, and a successful result reloads the script.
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
import com.galdetro.ffm.adapters.AdditionalCustomerAdapter;
import com.galdetro.ffm.adapters.CustomerAdapter;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.CustomMarkerClusterer;
import com.galdetro.ffm.common.ILocationCallback;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.common.WeakLocationCallback;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.AdditionalScriptProxy;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.Loading;
import com.galdetro.ffm.widget.MapView;
import com.galdetro.ffm.widget.SimpleInfoWindow;
import com.galdetro.ffm.widget.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Typed on AdditionalScriptProxy, so getScriptProxy returns that proxy; it receives search-box
 * text changes and fused location results through the two interfaces.
 */
public class AdditionalCustomerActivity extends MainActivity<AdditionalScriptProxy> implements SearchView.OnQueryTextListener, ILocationCallback {
    @BindView(R.id.customers)
    public RecyclerView customers;
    @BindView(R.id.progress)
    public Loading progress;
    @BindView(R.id.filterBoard)
    public Filter filterBoard;
    @BindView(R.id.sortBoard)
    public Sort sortBoard;
    @BindView(R.id.filterSortBoard)
    public LinearLayout filterSortBoard;
    @BindView(R.id.switchFilterSort)
    ImageView switchFilterSort;
    @BindView(R.id.totals)
    public DynamicLayout totals;
    @BindView(R.id.location_button)
    public FloatingActionButton location;
    @BindView(R.id.location_google)
    public FloatingActionButton google;
    @BindView(R.id.map)
    MapView mapView;
    @BindView(R.id.toolbar_layout)
    CollapsingToolbarLayout toolbar_layout;
    
    /**
     * Bundle key passed to scriptProxy.getState in onScriptLoad to read back the script's data
     * state.
     */
    protected final String DATA_STATE = "data_state";
    protected final String FILTER_STATE = "filter_state";
    protected final String SORT_STATE = "sort_state";
    protected final String SHOW_MAP = "show_map";
    /**
     * Key under which the search text is stored in filterData; onPrepareOptionsMenu also checks it
     * to restore the query into the search view.
     */
    protected final String FILTER_BY_QUERY = "CustomerName|Description|Search";
    
    /**
     * Shared by the filter listener, the search runnable, the options menu and
     * onSaveInstanceState; the filter listener replaces the whole map rather than merging into it.
     */
    private HashMap<String,Object> filterData = new HashMap<>();
    /**
     * Written to the bundle on save and handed to scriptProxy.init when state is restored.
     */
    private Sort.State sortData = new Sort.State();
    /**
     * True while the map replaces the list; it decides whether filter and search changes redraw
     * the map and whether a collapsed toolbar hides the bottom navigation.
     */
    private boolean showMap = false;
    /**
     * Comes from the last-known-location task or a fresh update; when non-null renderMap draws the
     * user's marker and accuracy circle.
     */
    public Location lastLocation;
    /**
     * Pending search runnable; it is kept so the next keystroke can cancel it before it runs.
     */
    private Runnable search = null;
    private final Handler searchTimer = new Handler();
    /**
     * Non-null only while a location update request is outstanding; cancelSearchLocation removes
     * it and clears the field.
     */
    private WeakLocationCallback<AdditionalCustomerActivity> locationCallback;
    /**
     * Set only when permission was granted in onCreate; otherwise onScriptLoad skips waiting for a
     * location.
     */
    private Task<Location> taskLocation;
    
    /**
     * The request asks for one update, so the batch's last location is the single fix.
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        this.locationChanged(locationResult.getLastLocation());
    }
    
    /**
     * Only loss of availability is handled: passing null shows the error toast and resets the
     * location button.
     */
    @Override
    public void onLocationAvailability(LocationAvailability status) {
        if (!status.isLocationAvailable()) {
            this.locationChanged(null);
        }
    }
    
    /**
     * Called when the running activity is reused; the transition animation is disabled and the
     * screen returns to list mode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(0, 0);
        
        // The reload is posted to the script thread instead of running on the UI thread.
        runOnScriptThread(() -> getScriptProxy().reload());
        
        showMap(false);
        appearanceNavigation();
    }
    
    /**
     * The last-location task starts before the layout is inflated so it can complete while the
     * script module loads; ButterKnife.bind has to run before any code touches the annotated view
     * fields.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    
        if (Checker.checkPermission(this)) {
            taskLocation = getLocationProvider().getLastLocation();
        }
        
        setTitle(R.string.MTK_AdditionalCustomerActivity_Title);
    
        setContentView(R.layout.activity_add_customer);
    
        ButterKnife.bind(this);
    
        loadScriptModule(AdditionalScriptProxy.class, "additional_customers.js", savedState);
        
        // A changed app version triggers a sync straight after loading.
        if (Preferences.Current.getIsVersionChange()) {
            sync();
        }
    }
    
    /**
     * Configures the list, map and panels from the script's config object; filter or sort panels
     * are hidden when their key is missing or null.
     */
    @Override
    public void startup(NativeObject config) {
        customers.setHasFixedSize(true);
        customers.setLayoutManager(new LinearLayoutManager(this));
        customers.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    
        toolbar_layout.setTitleEnabled(false);
        
        //инициализация карты
        mapView.prepare(false);
    
        // Offset 0 means fully expanded, so the bottom bar slides up; with a total scroll range of
        // 300, an offset of -300 hides the bar in list mode, while -150 leaves it as it is.
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            // Requires the bottom navigation's layout params to carry a
            // HideBottomViewOnScrollBehavior, otherwise this cast fails.
            HideBottomViewOnScrollBehavior behavior = (HideBottomViewOnScrollBehavior) ((CoordinatorLayout.LayoutParams) bottom_navigation.getLayoutParams()).getBehavior();
            
            if (verticalOffset == 0) {
                behavior.slideUp(bottom_navigation);
            } else {
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) { //сверну тулбар
                    if (!showMap) { //не карта
                        behavior.slideDown(bottom_navigation);
                    }
                }
            }
        });
        
        try {
            if (config.containsKey("filters") && config.get("filters") != null) {
                filterBoard.init((List) config.get("filters"));
                filterBoard.showTopSeparator(false);
                
                // The panel's map replaces filterData, the adapter filters itself, the map is
                // redrawn without recentring, and the menu is invalidated so onPrepareOptionsMenu
                // re-syncs the search box.
                filterBoard.setOnFilterChangeListener((filterData, adapter, currentUser) -> {
                    this.filterData = filterData;
                    adapter.filter(filterData);
                    
                    if (showMap) {
                        renderMap((AdditionalCustomerAdapter) adapter, false);
                    }
                    
                    customers.scrollToPosition(0);
                    invalidateOptionsMenu();
                });
            } else {
                filterBoard.setVisibility(View.GONE);
            }
            
            if (config.containsKey("sorters") && config.get("sorters") != null) {
                sortBoard.init((List) config.get("sorters"), "AdditionalCustomerSort");
                // The switch icon is tinted yellow when the sort panel is not in its default state
                // and white otherwise.
                switchFilterSort.setColorFilter(sortBoard.inDefaultState() ? Color.WHITE : Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
            } else {
                sortBoard.setVisibility(View.GONE);
            }
            
            createLayouts(config);
        } catch(Exception e) {
            // Any failure while building panels or layouts is reported, and the rest of startup
            // still runs.
            showError(e);
        }
        
        setSupportActionBar(toolbar);
        
        ActionBar actionbar = getSupportActionBar();
        
        actionbar.show();
        
        // When the employee or legal screens are in use, the drawer is locked closed and the home
        // button acts as up, which onOptionsItemSelected routes to onBackPressed.
        if (Preferences.Current.isUseActivity(EmployeeActivity.class) || Preferences.Current.isUseActivity(LegalActivity.class)) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            
            actionbar.setDisplayHomeAsUpEnabled(true);
        } else {
            initDrawer();
        }
        
        //кнока карты
        initNavigation(R.id.action_territory, item -> {
            // The toggle checks the map view's visibility instead of the showMap flag; the map is
            // rendered with centring before it becomes visible.
            if (mapView.getVisibility() == View.GONE) {
                renderMap((AdditionalCustomerAdapter) customers.getAdapter(), true);
                
                showMap(true);
            } else {
                showMap(false);
            }
            
            return true;
        });
        
        //заголовок
        Utils.registerToolbarTitleClick(toolbar, v -> {
            // Only list mode expands the app bar, since map mode keeps it collapsed.
            if (!showMap) {
                appBarLayout.setExpanded(true, true);
            }
        });
        
        // Reveals the configured list and hides the loading indicator.
        filterSortBoard.setVisibility(View.VISIBLE);
        customers.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    
        if (Preferences.Common.getShowMyLocationButton()) {
            location.show();
        } else {
            location.hide();
        }
        
        //применение текущего режима карты
        showMap(null);
    }
    
    /**
     * Tasks.await blocks the calling thread until the location task finishes and throws if it
     * fails, in which case lastLocation keeps its previous value.
     */
    @Override
    public void onScriptLoad(Bundle savedState, AdditionalScriptProxy scriptProxy) {
        if (taskLocation != null) {
            try {
                lastLocation = Tasks.await(taskLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            
        if (savedState == null) {
            // A fresh start gives the script no data, filter or sort state.
            scriptProxy.init(null, null, null);
        } else {
            NativeObject state = scriptProxy.getState(savedState, DATA_STATE);
    
            // The cast relies on onSaveInstanceState having stored a HashMap under this key.
            filterData = (HashMap<String, Object>) savedState.getSerializable(FILTER_STATE);
    
            sortData = (Sort.State) savedState.getSerializable(SORT_STATE);
            
            showMap = savedState.getBoolean(SHOW_MAP);
            
            scriptProxy.init(state, filterData, sortData);
        }
    }
    
    /**
     * Debounces search: each change cancels the pending runnable and schedules a new one 250 ms
     * later, so typing "abc" with short gaps applies only "abc". Empty text removes the query key
     * instead of storing an empty string.
     */
    @Override
    public boolean onQueryTextChange(final String newText) {
        if (search != null) {
            searchTimer.removeCallbacks(search);
        }
        
        search = () -> {
            if(newText.length() > 0) {
                filterData.put(FILTER_BY_QUERY, newText);
            } else {
                filterData.remove(FILTER_BY_QUERY);
            }
            
            // The updated map goes to the filter panel; the adapter is not filtered directly here.
            filterBoard.setState(filterData);
            
            if (showMap) {
                renderMap((AdditionalCustomerAdapter) customers.getAdapter(), false);
            }
            
            customers.scrollToPosition(0);
        };
        
        searchTimer.postDelayed(search, 250);
        
        // Returning false lets the search view apply its default handling as well.
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra because filtering already happens as the text changes.
        return false;
    }
    
    @OnClick(R.id.switchFilterSort)
    public void onSwitchFilterSort() { //переключение панелей
        if(filterBoard.getVisibility() == View.VISIBLE) {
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
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_customer, menu);
    
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add action's visibility follows the current preference each time the menu is
        // prepared.
        menu.findItem(R.id.action_add).setVisible(Preferences.Current.getAddNewCustomersButton());
        
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
    
        // A stored query re-expands the search view and restores its text without submitting;
        // clearFocus keeps the keyboard from opening.
        if (filterData.containsKey(FILTER_BY_QUERY)) {
            searchItem.expandActionView();
            searchView.setQuery((String) filterData.get(FILTER_BY_QUERY), false);
            searchView.clearFocus();
        }
        
        searchView.setOnQueryTextListener(this);
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // A null id opens the customer task without a DocumentId, that is, as a new
                // customer.
                openCustomer(null);
            
                return true;
            case R.id.action_sync:
                sync();
                
                return true;
            case android.R.id.home:
                onBackPressed();
                
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Every result, including null, ends the outstanding request and restores the button; a null
     * location also clears lastLocation, so the next render draws no user marker.
     */
    private void locationChanged(Location location) {
        if (location == null) {
            Toast.makeText(this, R.string.MTK_Common_LocationError, Toast.LENGTH_LONG).show();
        }
            
        cancelSearchLocation();
        
        lastLocation = location;
        
        getScriptProxy().reload();
            
        // The map only animates when it is visible and a fix exists.
        if (showMap && lastLocation != null) { // переходим на точку
            mapView.getController().animateTo(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
    }
    
    /**
     * Safe to call repeatedly: the callback is removed only once, and the button is reset only if
     * it has been bound.
     */
    private void cancelSearchLocation() {
        if (locationCallback != null) {
            removeLocationUpdates(locationCallback);
                
            locationCallback = null;
        }
        
        if (location != null) {
            location.setEnabled(true);
            location.setImageResource(R.drawable.ic_my_location_black_24dp);
        }
    }
    
    /**
     * Asks for a single high-accuracy fix with a 5000 ms interval and a 9000 ms maximum wait, once
     * location settings are satisfied and permission is held.
     */
    @OnClick(R.id.location_button)
    protected void checkLocation() {
        LocationRequest request = LocationRequest.create()
            .setNumUpdates(1)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setMaxWaitTime(9000)
            .setInterval(5000);
        
        Checker.checkLocationSettings(this, request, () -> {
            if (Checker.checkPermission(this)) {
                // Disabling the button while searching stops a second request from starting before
                // cancelSearchLocation re-enables it.
                location.setEnabled(false);
                location.setImageResource(R.drawable.ic_location_searching_black_24dp);
                
                // The returned callback is kept so cancelSearchLocation and onDestroy can remove
                // the updates.
                locationCallback = requestLocationUpdates(request, this);
            }
        });
    }
    
    //открытие карты заказчика
    public void openCustomer(String customerId) {
        // Only the first task row with MobileDocumentTypeID 18 is used; with no row nothing is
        // opened, and the cursor is closed in both cases.
        Cursor cursor = Database.query("SELECT t.MobileDocumentTypeID, t.TaskID, t.TaskName FROM Tasks t WHERE t.MobileDocumentTypeID = ?", 18);
        
        if(cursor.moveToFirst()) {
            // The task screen gets a JSON config holding the task name as title, a fixed primary
            // colour and the document type from the query.
            JsonObject config = new JsonObject();
            config.addProperty("Title", cursor.getString(2));
            config.addProperty("PrimaryColor", "#00695C");
            config.addProperty("DocumentType", cursor.getInt(0));
            
            Intent intent = new Intent(this, TaskActivity.class)
                .putExtra("TaskId", cursor.getInt(1))
                .putExtra("Config", config.toString());
            
            if(customerId != null) {
                intent.putExtra("DocumentId", customerId);
            }
            
            Utils.navigateForResult(this, intent, 0);
        }
        
        cursor.close();
    }
    
    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK with any request code reloads the script; other results only reach the base
        // class.
        if (resultCode == RESULT_OK) {
            getScriptProxy().reload();
        }
        
        super.onActivityResultLock(requestCode, resultCode, data);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Filter, sort and map mode are read back in onScriptLoad.
        outState.putSerializable(FILTER_STATE, filterData);
        
        outState.putSerializable(SORT_STATE, sortData);
        
        outState.putBoolean(SHOW_MAP, showMap);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);
        
        // The action is assumed non-null; a sync error with code 402 leads to the activation check
        // instead of a reload.
        if (intent.getAction().equals("com.galdetro.ffm.sync.error")) {
            if (intent.getIntExtra("code", -1) == 402) {
                Checker.checkActivation(this, 0);
            } else {
                BaseScriptProxy scriptProxy = getScriptProxy();
                
                // The proxy can be null here, and then the reload is skipped.
                if (scriptProxy != null) {
                    scriptProxy.reload();
                }
            }
        } else if (intent.getAction().equals("com.galdetro.ffm.sync.stop")) {
            // When the recreate extra is absent the activity is recreated; only an explicit false
            // runs the update check instead.
            if (intent.getBooleanExtra("recreate", true)) {
                App.recreate(this);
            } else {
                Checker.checkUpdate(this);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The map view is resumed and paused with the activity.
        mapView.onResume();
        
        Checker.checkRecent(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        mapView.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // The outstanding location request is removed before the base class tears down.
        cancelSearchLocation();
        
        super.onDestroy();
    }
    
    @Override
    public void navigateInternalTo(Class<?> cls) {
        // Navigation runs only through the callback of the customers sync check.
        Checker.checkSyncForCustomers(this, () -> super.navigateInternalTo(cls));
    }
    
    @Override
    public void onBackPressed() {
        // In employee or legal mode, back goes to the previous activity through
        // navigateInternalTo, so the sync check applies; with no previous activity the whole task
        // is finished with custom animations.
        if (Preferences.Current.isUseActivity(EmployeeActivity.class) || Preferences.Current.isUseActivity(LegalActivity.class)) {
            Class<?> cls = Preferences.Current.getPrevActivity(this);
    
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
    
    /**
     * A null mode keeps the current flag and only re-applies the UI; map mode collapses the app
     * bar and always shows the location button, while list mode closes info windows and follows
     * the preference.
     */
    public void showMap(Boolean mode) {
        if (mode != null) {
            showMap = mode;
        }
        
        MenuItem navigationButton = bottom_navigation.getMenu().findItem(R.id.action_territory);
        
        if (showMap) {
            appBarLayout.setExpanded(false, true);
            
            mapView.setVisibility(View.VISIBLE);
            customers.setVisibility(View.GONE);
            
            navigationButton.setIcon(R.drawable.ic_playlist_add_white_24dp);
            navigationButton.setTitle(R.string.MTK_Action_Territory_Rout);
            
            location.show();
        } else {
            appBarLayout.setExpanded(true, true);
            
            InfoWindow.closeAllInfoWindowsOn(mapView);
            
            mapView.setVisibility(View.GONE);
            customers.setVisibility(View.VISIBLE);
            
            navigationButton.setIcon(R.drawable.ic_map_white_36dp);
            navigationButton.setTitle(R.string.MTK_Action_Territory_Map);
            
            if (Preferences.Common.getShowMyLocationButton()) {
                location.show();
            } else {
                location.hide();
            }
        }
    }
    
    /**
     * One instance is shared by all customer markers in a render; it inflates the customer card
     * and binds it through the adapter's ViewHolder.
     */
    class CustomerInfoWindow extends InfoWindow {
        private AdditionalCustomerAdapter.ViewHolder viewHolder;
        
        CustomerInfoWindow(MapView mapView) {
            super(R.layout.customer_card, mapView);
            
            viewHolder = new AdditionalCustomerAdapter.ViewHolder(mView, null);
        }
    
        @Override
        public void onOpen(Object item) {
            // The marker's related object is the customer NativeObject set in renderMap, and its
            // CustomerID links it back to the adapter row.
            final Marker marker = (Marker) item;
            final AdditionalCustomerAdapter adapter = (AdditionalCustomerAdapter) customers.getAdapter();
            final NativeObject obj = (NativeObject) marker.getRelatedObject();
            final long id = ((Number) obj.get("CustomerID")).longValue();
            
            // Other info windows close first, so only one card stays open, and the external-map
            // button targets this marker's position and title.
            InfoWindow.closeAllInfoWindowsOn(mapView);
    
            google.show();
            google.setOnClickListener(OnSingleClickListener.wrap(v -> Utils.openExternalMap(AdditionalCustomerActivity.this, marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), marker.getTitle())));
    
            viewHolder.setClickListener(new AdditionalCustomerAdapter.ClickListener() {
                @Override
                public void onItemClicked(Map map, int position) {
                    InfoWindow.closeAllInfoWindowsOn(mapView);
                    
                    // The click goes to the adapter's own listener with the row found by id, and
                    // the marker icon is then rebuilt from the resulting selection state: green
                    // when selected, red otherwise.
                    adapter.getClickListener().onItemClicked(obj, adapter.findPositionById(id));
                    
                    Drawable icon = ContextCompat.getDrawable(AdditionalCustomerActivity.this, adapter.isSelected(id) ? R.drawable.ic_home_green_800_36dp : R.drawable.ic_home_red_800_36dp);
                    
                    if (obj.get("Color") != null) { //цвет контрагента
                        GradientDrawable bg = new GradientDrawable();
                        // parseColor throws for strings it cannot parse; an alpha of 150 of 255
                        // makes the customer colour partly transparent behind the icon.
                        bg.setColor(ColorUtils.setAlphaComponent(Color.parseColor(obj.get("Color").toString()), 150));
                        bg.setCornerRadius(Utils.dpToPx(8));
                        bg.setStroke(Utils.dpToPx(1), Color.BLACK);
                        
                        icon = new LayerDrawable(new Drawable[]{bg, icon});
                    }
                    
                    marker.setIcon(icon);
                }
                
                @Override
                public boolean onItemLongClicked(Map result, int position) {
                    // A long press opens the same bottom sheet the customer list uses.
                    return CustomerAdapter.showBottomSheetDialog(AdditionalCustomerActivity.this, obj);
                }
            });
       
            // The card is bound with the customer's current selection state each time it opens.
            viewHolder.bind(obj, adapter.isSelected(id));
        }
        
        @Override
        public void onClose() {
            // The external-map button is visible only while a card is open.
            google.hide();
        }
    }
    
    /**
     * Rebuilds all overlays from scratch: a tap overlay that closes cards, a clusterer of customer
     * markers, and the user's accuracy circle and marker; it fits the view to the points only when
     * isCentre is true and at least one point exists.
     */
    public void renderMap(AdditionalCustomerAdapter adapter, boolean isCentre) {
        final List<GeoPoint> geoPointList = new ArrayList<>();
        
        InfoWindow.closeAllInfoWindowsOn(mapView);
        
        List<Overlay> overlays = mapView.getOverlays();
        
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
        
        CustomMarkerClusterer overlay = new CustomMarkerClusterer(this);
        
        overlays.add(overlay);
        
        // A range of 0 turns distance filtering off.
        int showCustomersByDistanceRange = Preferences.Current.getShowCustomersByDistanceRange();
        
        Drawable greenMarker = ContextCompat.getDrawable(this, R.drawable.ic_home_green_800_36dp);
        Drawable redMarker = ContextCompat.getDrawable(this, R.drawable.ic_home_red_800_36dp);
        
        CustomerInfoWindow infoWindow = new CustomerInfoWindow(mapView);
        
        for (final NativeObject obj : adapter.getData()) {
            // The casts require the script data to hold Latitude and Longitude as Float and
            // Distance as Double; customers without both coordinates are left off the map.
            final Float lat = (Float) obj.get("Latitude");
            final Float lon = (Float) obj.get("Longitude");
            
            if (lat != null && lon != null) {
                final Double distance = (Double) obj.get("Distance");
    
                //фильтрация
                if (distance != null && showCustomersByDistanceRange != 0 && (distance * 1000) > showCustomersByDistanceRange) {
                    continue;
                }
                
                final long id = ((Number) obj.get("CustomerID")).longValue();
                
                Drawable icon = adapter.isSelected(id) ? greenMarker : redMarker;
    
                if (obj.get("Color") != null) { //цвет контрагента
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(ColorUtils.setAlphaComponent(Color.parseColor(obj.get("Color").toString()), 150));
                    bg.setCornerRadius(Utils.dpToPx(8));
                    bg.setStroke(Utils.dpToPx(1), Color.BLACK);
            
                    // newDrawable gives this layer its own Drawable instance instead of the one
                    // shared by uncoloured markers.
                    Drawable[] layers = {bg, icon.getConstantState().newDrawable()};
                    
                    icon = new LayerDrawable(layers);
                }
                
                final GeoPoint position = new GeoPoint(lat, lon);
                
                final Marker marker = new Marker(mapView);
                marker.setPosition(position);
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                marker.setIcon(icon);
                marker.setInfoWindow(infoWindow);
                marker.setRelatedObject(obj);
                
                overlay.add(marker);
                
                geoPointList.add(position);
            }
        }
    
        if (lastLocation != null) { //точка текущего пользователя
            // A negative accuracy is clamped to a zero-radius circle.
            final float radius = lastLocation.getAccuracy();
    
            GeoPoint p2 = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
    
            //радиус точности
            int COLOR = Color.argb(34, 127, 255, 0);
    
            Polygon circle = new Polygon(mapView);
            circle.setPoints(Polygon.pointsAsCircle(p2, radius < 0 ? 0 : radius));
            circle.getFillPaint().setColor(COLOR);
            circle.getOutlinePaint().setColor(Color.rgb(Color.red(COLOR), Color.green(COLOR), Color.blue(COLOR)));
            circle.getOutlinePaint().setStrokeWidth(2);
    
            // Inserting at index 0 draws the circle beneath every other overlay.
            overlays.add(0, circle);
    
            //маркер (человечек)
            Marker marker2 = new Marker(mapView);
            marker2.setPosition(p2);
            marker2.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            marker2.setTitle(getString(R.string.MTK_CustomerActivity_You));
            marker2.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_directions_walk_blue_800_36dp));
            marker2.setInfoWindow(new SimpleInfoWindow(mapView));
    
            overlays.add(marker2);
            
            geoPointList.add(p2);
        }
        
        // Without centring, or with no points, the map is only redrawn with its new overlays.
        if (geoPointList.size() > 0 && isCentre) {
            mapView.waitLayout(() -> mapView.setMapPosition(geoPointList));
        } else {
            mapView.invalidate();
        }
    }
}
