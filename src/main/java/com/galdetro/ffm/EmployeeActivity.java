/*
 * Shows the employee list of the current route, driven by a script module loaded from employee.js
 * through EmployeeScriptProxy. onCreate binds the views and loads the module. onScriptLoad then
 * starts the proxy with fresh or restored state, and startup takes the script's arguments to build
 * the toolbar, the list and the optional filter and sort boards. The filterData map is shared by
 * the filter board, the debounced search box and the saved instance state, so every narrowing of
 * the list passes the same map to the adapter's filter. Sync broadcasts and activity results lead
 * back to the proxy through reload.
 */
package com.galdetro.ffm;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.galdetro.ffm.adapters.EmployeeAdapter;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.proxy.EmployeeScriptProxy;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.Loading;
import com.galdetro.ffm.widget.Sort;

import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.NativeObject;

public class EmployeeActivity extends MainActivity<EmployeeScriptProxy> implements SearchView.OnQueryTextListener {
    /**
     * The pending debounced search, kept so that a newer keystroke can cancel it before it runs.
     */
    private Runnable search = null;
    /**
     * Bound to the looper of the thread that constructs the activity; search runnables are posted
     * here.
     */
    private final Handler searchTimer = new Handler();

    protected final String DATA_STATE = "data_state";
    protected final String FILTER_STATE = "filter_state";
    protected final String SORT_STATE = "sort_state";
    /**
     * Filter key under which the search text is stored; getFilterQuery reads the same literal
     * string, so the two must change together.
     */
    protected final String FILTER_BY_QUERY = "RouteName|EmployeeFullName";

    @BindView(R.id.employee)
    public RecyclerView employee;
    @BindView(R.id.progress)
    public Loading progress;
    @BindView(R.id.message)
    public TextView message;
    @BindView(R.id.toolbar_layout)
    CollapsingToolbarLayout toolbar_layout;
    @BindView(R.id.sortBoard)
    public Sort sortBoard;
    @BindView(R.id.filterBoard)
    public Filter filterBoard;
    @BindView(R.id.switchFilterSort)
    ImageView switchFilterSort;
    @BindView(R.id.filterSortBoard)
    public LinearLayout filterSortBoard;

    /**
     * Current filter values keyed by field. The filter board listener replaces the whole map,
     * while the search box edits it in place.
     */
    private HashMap<String, Object> filterData = new HashMap<>();
    private Sort.State sortData = new Sort.State();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a current account nothing can be shown, so control passes to the splash screen
        // and this activity ends before any layout is set.
        if (Preferences.Common.getCurrentAccount() == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_employee);
        ButterKnife.bind(this);

        // Views are bound before this call because startup writes to them.
        loadScriptModule(EmployeeScriptProxy.class, "employee.js", savedInstanceState);

        // A changed app version triggers a sync right after the module starts loading.
        if (Preferences.Current.getIsVersionChange()) sync();
    }

    @Override
    public void startup(NativeObject argsData) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(Preferences.Current.getRouteName());
        actionBar.show();
        initDrawer();

        employee.setLayoutManager(new LinearLayoutManager(this));
        employee.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        toolbar_layout.setTitleEnabled(false);
        // Keeps the bottom navigation in step with the app bar. Offset 0 means fully expanded and
        // slides it up into view. An offset whose magnitude reaches the total scroll range means
        // fully collapsed and slides it down. Between the two it is left as it is, so with a range
        // of 300, -300 hides it and -150 changes nothing.
        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) bottom_navigation.getLayoutParams();
            HideBottomViewOnScrollBehavior behavior = (HideBottomViewOnScrollBehavior) p.getBehavior();
            if (verticalOffset == 0) {
                behavior.slideUp(bottom_navigation);
            } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                behavior.slideDown(bottom_navigation);
            }
        });

        // The filter board appears only when the script passes a non-null filters list. Each
        // change stores the board's map, reapplies it through the adapter and returns the list to
        // the top.
        if (argsData.containsKey("filters") && argsData.get("filters") != null) {
            filterBoard.init((List) argsData.get("filters"));
            filterBoard.showTopSeparator(false);
            filterBoard.setOnFilterChangeListener((filterData, adapter, totalRows) -> {
                this.filterData = filterData;
                adapter.filter(filterData);
                employee.scrollToPosition(0);
            });
        } else filterBoard.setVisibility(View.GONE);

        if (argsData.containsKey("sorters") && argsData.get("sorters") != null) {
            sortBoard.init((List) argsData.get("sorters"), "EmployeeSort");
            // The toggle is tinted white while sorting is in its default state and yellow
            // otherwise, so a non-default sort stays visible while the filter board is shown.
            switchFilterSort.setColorFilter(sortBoard.inDefaultState() ? 0xFFFFFFFF : 0xFFFFFF00, PorterDuff.Mode.SRC_ATOP);
        } else sortBoard.setVisibility(View.GONE);

        // The combined board shows only with partial employee sync on; the list is revealed and
        // the loading and message views are hidden.
        filterSortBoard.setVisibility(Preferences.Current.getPartialSyncEmployee() ? View.VISIBLE : View.GONE);
        employee.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
    }

    @OnClick(R.id.switchFilterSort)
    public void onSwitchFilterSort() {
        // Toggles between the two boards. The icon shows the board a tap will switch to, and only
        // the sort icon is tinted to flag a non-default sort.
        if (filterBoard.getVisibility() == View.VISIBLE) {
            switchFilterSort.setImageResource(R.drawable.ic_filter_list_white_24dp);
            switchFilterSort.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
            filterBoard.setVisibility(View.GONE);
            sortBoard.setVisibility(View.VISIBLE);
        } else {
            switchFilterSort.setImageResource(R.drawable.ic_sort_by_alpha_white_24dp);
            switchFilterSort.setColorFilter(sortBoard.inDefaultState() ? 0xFFFFFFFF : 0xFFFFFF00, PorterDuff.Mode.SRC_ATOP);
            filterBoard.setVisibility(View.VISIBLE);
            sortBoard.setVisibility(View.GONE);
        }
    }

    public void setMessage(String msg) {
        // the script passes the string "null" to clear the message
        boolean noData = !"null".equals(msg);
        if (Preferences.Current.getPartialSyncEmployee()) filterSortBoard.setVisibility(noData ? View.GONE : View.VISIBLE);
        employee.setVisibility(noData ? View.GONE : View.VISIBLE);
        message.setVisibility(noData ? View.VISIBLE : View.GONE);
        message.setText(msg);
    }

    /**
     * Relies on the LinearLayoutManager set in startup; it returns RecyclerView.NO_POSITION (-1)
     * when no row is visible.
     */
    public int findFirstVisibleItemPosition() {
        return ((LinearLayoutManager) employee.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);
        // Error code 402 goes to the activation check, and any other error reloads the script's
        // data when a proxy exists. A stop broadcast recreates the activity unless its recreate
        // extra is false, in which case only an update check runs.
        if (intent.getAction().equals("com.galdetro.ffm.sync.error")) {
            if (intent.getIntExtra("code", -1) == 402) {
                Checker.checkActivation(this, 0);
            } else {
                BaseScriptProxy proxy = getScriptProxy();
                if (proxy != null) proxy.reload();
            }
        } else if (intent.getAction().equals("com.galdetro.ffm.sync.stop")) {
            if (intent.getBooleanExtra("recreate", true)) {
                App.recreate(this);
            } else {
                Checker.checkUpdate(this);
            }
        }
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, EmployeeScriptProxy proxy) {
        // A fresh start initialises the proxy with nothing. After recreation, the script data,
        // filter map and sort state are read back from the bundle under the keys above and passed
        // to init.
        if (savedInstanceState == null) {
            proxy.init(null, null, null);
        } else {
            NativeObject data = proxy.getState(savedInstanceState, DATA_STATE);
            filterData = (HashMap<String, Object>) savedInstanceState.getSerializable(FILTER_STATE);
            sortData = (Sort.State) savedInstanceState.getSerializable(SORT_STATE);
            proxy.init(data, filterData, sortData);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Restores a search query kept in filterData, for example after recreation. It expands the
        // search item and refills its text without submitting, and clearFocus keeps the keyboard
        // closed.
        if (filterData.containsKey(FILTER_BY_QUERY)) {
            searchItem.expandActionView();
            searchView.setQuery((String) filterData.get(FILTER_BY_QUERY), false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(this);

        // Select-all and deselect-all show only while the adapter is in multi-select mode, and
        // stay hidden before an adapter is set.
        if (employee.getAdapter() != null) {
            boolean multiSelectMode = ((EmployeeAdapter) employee.getAdapter()).getMultiSelectMode();
            menu.findItem(R.id.action_select_all).setVisible(multiSelectMode);
            menu.findItem(R.id.action_deselect_all).setVisible(multiSelectMode);
        } else {
            menu.findItem(R.id.action_select_all).setVisible(false);
            menu.findItem(R.id.action_deselect_all).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // These items are visible only when an adapter is present, so the cast has a target
            // here.
            case R.id.action_select_all:
                ((EmployeeAdapter) employee.getAdapter()).selectAll();
                return true;
            case R.id.action_deselect_all:
                ((EmployeeAdapter) employee.getAdapter()).deselectAll();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The filter map is stored under FILTER_STATE for onScriptLoad to read back.
        savedInstanceState.putSerializable(FILTER_STATE, filterData);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
        super.onActivityResultLock(requestCode, resultCode, data);
        // Result code 3 skips the refresh. Any other result reloads the script data and highlights
        // the row the request code points at.
        if (resultCode != 3) {
            getScriptProxy().reload();
            scrollAndBlink(requestCode);
        }
    }

    /**
     * position is one-based: a request code of 5 scrolls to adapter position 4, and zero or
     * negative values do nothing. The blink waits 200 ms so the scrolled row can be laid out. If
     * its holder is still not bound by then, no blink happens.
     */
    private void scrollAndBlink(int position) {
        if (position > 0) {
            employee.scrollToPosition(position - 1);
            employee.postDelayed(() -> {
                final EmployeeAdapter.ViewHolder holder = (EmployeeAdapter.ViewHolder) employee.findViewHolderForAdapterPosition(position - 1);
                if (holder != null) holder.blink();
            }, 200);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Debounces typing: each change cancels the pending search and schedules a new one 250 ms
        // later, so typing "abc" quickly filters once, with "abc". Empty text removes the query
        // key rather than storing an empty string. Without an adapter the query is still stored
        // for later use.
        if (search != null) searchTimer.removeCallbacks(search);
        search = () -> {
            if (newText.length() > 0) filterData.put(FILTER_BY_QUERY, newText);
            else filterData.remove(FILTER_BY_QUERY);
            EmployeeAdapter adapter = (EmployeeAdapter) employee.getAdapter();
            if (adapter != null) {
                adapter.filter(filterData);
                employee.scrollToPosition(0);
            }
        };
        searchTimer.postDelayed(search, 250);
        return false;
    }

    /**
     * Returns the current search text, or null when no query is set.
     */
    public Object getFilterQuery() {
        return filterData.get("RouteName|EmployeeFullName");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the root check returns true, the remaining checks are skipped.
        if (Checker.checkRoot(this)) return;
        Checker.checkRecent(this);
        Checker.checkAutoLocation(this);
    }
}
