/*
 * Shows a product grid driven by a JSON config from the "Config" intent extra and by a script
 * module loaded through GridScriptProxy. onCreate parses the config, inflates the layout for the
 * current orientation, loads the script named by ScriptModule and wires the widgets in init.
 * startup then applies a script-side config with columns, filters, history, keyboard and search
 * flags. Table events, on-screen keys, volume keys, menu items, dialog results and activity
 * results go to the proxy first. filterData holds the current filter values, including the search
 * text. It is shared by the filter board, the search view, the saved instance state and the proxy
 * re-init after rotation.
 */
package com.galdetro.ffm;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import berlin.volders.badger.BadgeShape;
import berlin.volders.badger.Badger;
import berlin.volders.badger.CountBadge;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galdetro.ffm.common.OnSingleClickListener;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.dialog.BaseDialog;
import com.galdetro.ffm.dialog.ProductDialog;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.proxy.GridScriptProxy;
import com.galdetro.ffm.widget.DynamicLayout;
import com.galdetro.ffm.widget.Filter;
import com.galdetro.ffm.widget.History;
import com.galdetro.ffm.widget.Keyboard;
import com.galdetro.ffm.widget.Table;
import com.snatik.storage.app.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.listener.DismissListener;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * Acts as the SearchView query listener for the toolbar search and as the dialog listener that
 * passes dialog results to the script.
 */
public class GridActivity extends BaseActivity<GridScriptProxy> implements SearchView.OnQueryTextListener, BaseDialog.BaseDialogListener {
    @BindView(R.id.productsTable) public Table dataTable;
    @BindView(R.id.keyboard) public Keyboard keyboard;
    @BindView(R.id.controls) public DynamicLayout controls;
    @BindView(R.id.history) public History history;
    @BindView(R.id.filterBoardOld) public Filter filterBoardOld;
    @BindView(R.id.filterBoardNew) public Filter filterBoardNew;
    /**
     * Points to either filterBoardOld or filterBoardNew, chosen in setContentView from the
     * old-filters preference. Every later filter call goes through this reference.
     */
    public Filter filterBoard;
    @BindView(R.id.totals) public DynamicLayout totals;
    @BindView(R.id.filterSearch) public EditText filterSearch;
    @BindView(R.id.filterClear) public ImageButton filterClear;
    @BindView(R.id.filterTitle) public View filterTitle;
    @BindView(R.id.drawer) public DrawerLayout drawer;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.appBarLayout) LinearLayout appBarLayout;
    @BindView(R.id.infoBoard) LinearLayout infoBoard;
    /**
     * Parsed once in onCreate. The getters below read it on every call, so the keys Title,
     * PrimaryColor, MiddleColor, SecondaryColor, LightColor, DocumentType and CardId must be
     * present.
     */
    private JsonObject config;

    public String getConfigString() {
        return getIntent().getStringExtra("Config");
    }

    public String getConfigTitle() {
        return config.get("Title").getAsString();
    }

    /**
     * Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" strings and throws
     * IllegalArgumentException for anything else.
     */
    public int getPrimaryColor() { return Color.parseColor(config.get("PrimaryColor").getAsString()); }
    public int getMiddleColor() { return Color.parseColor(config.get("MiddleColor").getAsString()); }
    public int getSecondaryColor() { return Color.parseColor(config.get("SecondaryColor").getAsString()); }
    public int getLightColor() { return Color.parseColor(config.get("LightColor").getAsString()); }
    public int getDocumentType() { return config.get("DocumentType").getAsInt(); }
    public int getCardId() { return config.get("CardId").getAsInt(); }
    /**
     * DisableComment is optional and counts as false when the key is absent.
     */
    public boolean getDisableComment() { return config.has("DisableComment") && config.get("DisableComment").getAsBoolean(); }
    /**
     * Number of active filters reported by the filter board. onPrepareOptionsMenu draws it as a
     * badge on the filter menu item.
     */
    private int filterCount;
    private SearchView searchView;
    public boolean useSearch;
    /**
     * Menu item titles to hide in onPrepareOptionsMenu. startup resets it to empty.
     */
    public Set<String> hiddenMenu = new HashSet<>();
    protected final String DATA_STATE = "data_state", FILTER_STATE = "filter_state";
    /**
     * Builds circular count badges at the top-end corner, scaled to 0.55.
     */
    protected CountBadge.Factory badgeFactory;
    /**
     * Current filter values keyed by field. "ProductName" holds the search text. The filter
     * listener replaces this map, and it is restored from saved state.
     */
    private HashMap<String, Object> filterData = new HashMap<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything else here, because useFullScreen, init and the color getters
        // all read config.
        config = new Gson().fromJson(getConfigString(), JsonObject.class);
        Utils.useFullScreen(this, getPrimaryColor());
        // Inflates and binds the views before init, which colors them and attaches listeners.
        setContentView(GridActivity.this.getResources().getConfiguration());
        loadScriptModule(GridScriptProxy.class, config.get("ScriptModule").getAsString(), savedInstanceState);
        badgeFactory = new CountBadge.Factory(this, BadgeShape.circle(.55f, Gravity.TOP | Gravity.END));
        // init runs last, after the badge factory is built and the views are bound.
        init();
    }

    @Override
    public void startup(NativeObject config) {
        // Any exception in this setup goes to showError, and whatever steps already ran stay
        // applied.
        try {
            // Starts from an empty set, so items hidden by an earlier startup reappear unless
            // hidden again.
            hiddenMenu = new HashSet<>();
            // The action bar is hidden in init and only appears once the script config is applied.
            getSupportActionBar().show();
            dataTable.init((List) config.get("columns"));
            // After every filter change, the current search text is put back under "ProductName".
            // Without this, a board change would drop the text query. The adapter is then
            // filtered, the table refreshed and the menu rebuilt to update the badge.
            filterBoard.setOnFilterChangeListener((filterData, adapter, count) -> {
                this.filterData = filterData;
                filterCount = count;
                if(searchView != null && searchView.getQuery().length() > 0) {
                    this.filterData.put("ProductName", searchView.getQuery().toString());
                }
                adapter.filter(this.filterData);
                dataTable.filter();
                invalidateOptionsMenu();
            });

            // The value must be a Boolean for the cast. A missing or null value hides the
            // keyboard.
            if(config.containsKey("showKeyboard") && config.get("showKeyboard") != null) {
                keyboard.setVisibility((boolean)config.get("showKeyboard") ? View.VISIBLE : View.GONE);
            } else {
                keyboard.setVisibility(View.GONE);
            }

            if(config.containsKey("filters") && config.get("filters") != null) {
                // With old filters the drawer is locked closed and the board gets the middle
                // color. The board's init receives false in that case and true for the new
                // drawer-based board.
                if(Preferences.Common.getUseOldFilters()) {
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    filterBoard.setBackgroundColor(getMiddleColor());
                    filterBoard.init((List) config.get("filters"), false);
                } else {
                    filterBoard.init((List) config.get("filters"), true);
                }
            } else {
                // Without filters there is nothing to show in the drawer, so it stays locked
                // closed.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            if(config.containsKey("history") && config.get("history") != null) {
                history.setVisibility(View.VISIBLE);
                history.setConfig((List) config.get("history"));
            } else {
                history.setVisibility(View.GONE);
            }

            // Search is on by default and only turned off by an explicit false.
            if(config.containsKey("useSearch") && config.get("useSearch") != null) {
                useSearch = (boolean)config.get("useSearch");
            } else {
                useSearch = true;
            }

            createLayouts(config);
            // Rebuilds the options menu, since onCreateOptionsMenu reads history and menu entries
            // from the proxy config.
            invalidateOptionsMenu();

            // The guide only points at the new filter menu. It is skipped when there are no
            // filters or when old filters are in use.
            if(!filterBoard.getFilters().isEmpty() && !Preferences.Common.getUseOldFilters()) {
                showGuide();
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Runs after every layout inflation, in onCreate and again after rotation. The freshly bound
     * views need their colors, listeners and initial states set again each time.
     */
    private void init()
    {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hidden until startup shows it.
            actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getPrimaryColor()));
            actionBar.setTitle(getConfigTitle());
        }

        setChronometerBackground(getPrimaryColor());
        // Hides the soft keyboard from the filter search field whenever the drawer closes.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                Utils.hideKeyboardFrom(GridActivity.this, filterSearch);
            }
        });

        appBarLayout.setBackgroundColor(getPrimaryColor());
        infoBoard.setBackgroundColor(getSecondaryColor());
        dataTable.setHeaderColor(getMiddleColor());
        filterTitle.setBackgroundColor(getMiddleColor());
        controls.setBackgroundColor(getPrimaryColor());

        history.setColorScheme(getMiddleColor(), getLightColor());
        keyboard.setColorScheme(getPrimaryColor(), getMiddleColor(), getSecondaryColor());
        // The keyboard starts disabled, with the scan and select keys hidden.
        keyboard.setEnabled(false);
        keyboard.setScanVisible(false);
        keyboard.setSelectVisible(false);

        // Loaded history is passed on only if the script defines historyLoaded.
        history.setOnLoad(result -> {
            GridScriptProxy proxy = getScriptProxy();
            if (proxy != null && proxy.hasFunction("historyLoaded")) proxy.historyLoaded(result);
        });

        dataTable.setTextSize(Preferences.Common.getTextSize());

        // Passes the new cell, row and column plus the previous row and column to the script.
        dataTable.setOnCursorChangeListener((cell, row, column, rOldl, columnOld) -> getScriptProxy().selectionChange(cell, row, column, rOldl, columnOld));

        dataTable.setOnUpdateListener(() -> getScriptProxy().gridUpdated());

        // Always returns true, so the long press is consumed even when the script has no
        // longClick.
        dataTable.setOnLongClickListener((cursor, index) -> {
            if (getScriptProxy().hasFunction("longClick")) {
                getScriptProxy().longClick(cursor, index);
            }
            return true;
        });

        // Every key except scan needs a focused, enabled cell. Otherwise the table scrolls to its
        // current position and the key is ignored.
        keyboard.setOnKeyboardListener((keyId, limit) -> {
            Table.Cell cell = null;
            if(keyId != R.id.keyScan) {
                cell = dataTable.getFocusedCell();
                if (cell == null || !cell.isEnabled()) {
                    dataTable.scrollToCurrent();
                    return;
                }
            }

            switch (keyId) {
                // Deletes the last character, so "12.5" becomes "12.". With empty text, or in a
                // BUTTON or DATE column, focus moves to the previous cell instead.
                case R.id.keyBack:
                    CharSequence text = cell.getText();
                    int textLength = text.length();
                    if(textLength > 0 && cell.getColumn().getType() != Table.Column.Type.BUTTON && cell.getColumn().getType() != Table.Column.Type.DATE) {
                        cell.setValue(text.toString().substring(0, textLength - 1));
                    } else {
                        dataTable.focusPrev();
                    }
                    break;
                case R.id.keyDot:
                    // The script decides whether the dot is allowed, using the key limit.
                    if(getScriptProxy().validateInput(".", cell, limit)) {
                        cell.appendValue(".");
                    }
                    break;
                case R.id.keyEnter:
                    // Focus moves on only when the script's checkLimit accepts the cell value.
                    if(getScriptProxy().checkLimit(cell)) dataTable.focusNext();
                    break;
                // Request code 0. The returned barcode is handled in onActivityResultLock.
                case R.id.keyScan: PhotoActivity.startBarcodeActivity(this, 0); break;
                // Assumes the focused cell is a TextCell and triggers its click.
                case R.id.keySelect: ((Table.TextCell)cell).callOnClick(); break;
                default:
                    // The key id becomes its decimal text, so a key reporting 7 appends "7" once
                    // the script validates it.
                    if(getScriptProxy().validateInput(String.valueOf(keyId), cell, limit)) {
                        cell.appendValue(String.valueOf(keyId));
                    }
            }
        });

        filterClear.setOnClickListener(OnSingleClickListener.wrap(view -> filterBoard.clear()));

        // Each edit of the drawer search field is pushed to the filter board. Empty text is passed
        // as null.
        filterSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0) {
                    filterBoard.setSearch(s.toString());
                } else {
                    filterBoard.setSearch(null);
                }
            }
        });
    }

    /**
     * The showcase currently on screen. onConfigurationChanged nulls it so pending dismiss
     * callbacks stop early.
     */
    FancyShowCaseView guideView;


    public void showGuide() {
        // Shown only until the "GuideView" preference becomes true, which happens when the second
        // step is dismissed.
        if(Preferences.Common.getBoolean("GuideView", false)) return;

        // Runs after a 1000 ms delay. The action_filter view is looked up at that moment.
        new Handler().postDelayed(() ->
        {
            guideView = new FancyShowCaseView.Builder(this)
                    .focusOn(findViewById(R.id.action_filter))
                    .title(Html.fromHtml("<font color='#ff1744'>Внимание!</font><br/><font color='#ffea00'>Фильтры перенесены в новое меню.</font>"))
                    .dismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(String s) {
                            // A null guideView means rotation hid this showcase, so the second
                            // step is not started.
                            if(guideView == null) {
                                return;
                            }
                            // Dismissing the first step opens the right-hand drawer. When the
                            // drawer opens, a second showcase highlights the filter title, and its
                            // dismissal stores GuideView = true.
                            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
                            {
                                @Override
                                public void onDrawerOpened(View drawerView){
                                    if(Preferences.Common.getBoolean("GuideView", false) || guideView == null) {
                                        return;
                                    }
                                    guideView = new FancyShowCaseView.Builder(GridActivity.this)
                                            .focusOn(drawer.findViewById(R.id.filterTitle))
                                            .title(Html.fromHtml("<font color='#ffea00'>Также их можно открыть, потянув правый край экрана.</font>"))
                                            .dismissListener(new DismissListener() {
                                                @Override
                                                public void onDismiss(String s) {
                                                    Preferences.Common.putBoolean("GuideView", true);
                                                }

                                                @Override
                                                public void onSkipped(String s) {

                                                }
                                            })
                                            .build();
                                    guideView.show();
                                }
                            });
                            drawer.openDrawer(Gravity.END);
                        }

                        @Override
                        public void onSkipped(String id) {

                        }
                    })
                    .build();
            guideView.show();
        }, 1000);
    }

    /**
     * Picks the portrait or landscape layout. For any other orientation value the content is left
     * as it was, but the views are still rebound and filterBoard reselected.
     */
    public void setContentView(Configuration newConfig)
    {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) setContentView(R.layout.activity_grid_port);
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) setContentView(R.layout.activity_grid_land);

        ButterKnife.bind(this);
        filterBoard = Preferences.Common.getUseOldFilters() ? filterBoardOld : filterBoardNew;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The field is cleared before hiding, so the dismiss listener sees null and does not open
        // the drawer step.
        FancyShowCaseView currentGuide = guideView;
        if(currentGuide != null) {
            guideView = null;
            currentGuide.hide();
        }
        super.onConfigurationChanged(newConfig);
        GridScriptProxy proxy = getScriptProxy();
        // Script state is captured before the views are replaced. It is then fed back with the
        // current filterData after the new layout is initialised.
        ScriptableObject state = proxy.saveState();
        setContentView(newConfig);
        init();
        proxy.init(state, filterData);
    }

    @Override
    public void onScriptLoad(Bundle state, GridScriptProxy proxy)
    {
        // A fresh start initialises the script with no state. A restore reads the data state under
        // DATA_STATE and also assigns the saved filter map back to filterData.
        if(state == null) {
            proxy.init(null, null);
        } else {
            proxy.init(proxy.getState(state, DATA_STATE), filterData = (HashMap<String, Object>) state.getSerializable(FILTER_STATE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Script state is saved only when a proxy exists. The filter map is saved every time.
        BaseScriptProxy proxy = getScriptProxy();
        if(proxy != null) {
            proxy.putState(outState, DATA_STATE);
        }
        outState.putSerializable(FILTER_STATE, filterData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The script's menuClick handles items first. A true result skips the built-in handling
        // below.
        if(getScriptProxy().menuClick(item)) return true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                back();
                return true;
            case R.id.action_scanner: {
                PhotoActivity.startBarcodeActivity(this, 0);
                return true;
            }
            case R.id.action_filter: {
                drawer.openDrawer(Gravity.END);
                return true;
            }
            case R.id.action_history: {
                // Toggles the history panel between VISIBLE and GONE.
                if(history.getVisibility() == View.GONE) {
                    history.setVisibility(View.VISIBLE);
                } else {
                    history.setVisibility(View.GONE);
                }
                return true;
            }
            case R.id.action_document:
                // Opens "documents/<id>.smd" from data storage, where id comes from the script's
                // current state.
                Helper.openFileSafely(this, Storage.getDataStorageFile("documents/" + getScriptProxy().saveState().get("id") + ".smd"));
                return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.grid, menu);
        // The document item is visible only when the engineer menu preference is on.
        menu.findItem(R.id.action_document).setVisible(Preferences.Common.getEngineerMenu());

        GridScriptProxy proxy = getScriptProxy();
        if(proxy != null) {
            MenuItem scannerItem = menu.findItem(R.id.action_scanner);
            // The scanner item needs both script search and the barcode-scanner preference.
            scannerItem.setVisible(proxy.isUseSearch() && Preferences.Current.getUseBarcodeScanner());
            NativeObject gridState = proxy.getConfig();
            createMenu(gridState, menu);
            // With no history in the script config, the history item is hidden.
            if(!gridState.containsKey("history") || gridState.get("history") == null) {
                menu.findItem(R.id.action_history).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        GridScriptProxy proxy = getScriptProxy();
        if(proxy != null) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // When search is on, the stored "ProductName" is restored into the expanded search
            // view without submitting. Focus is cleared, and the activity is attached as the query
            // listener.
            if(proxy.isUseSearch()) {
                searchView = (SearchView) searchItem.getActionView();
                if(filterData.containsKey("ProductName")) {
                    searchItem.expandActionView();
                    searchView.setQuery((String) filterData.get("ProductName"), false);
                    searchView.clearFocus();
                }
                searchView.setOnQueryTextListener(this);
            } else {
                searchItem.setVisible(false);
            }

            // Hides the comments item when DisableComment is set. It also hides every item whose
            // title is in hiddenMenu.
            for(int i = 0; i < menu.size(); i++) {
                CharSequence item = menu.getItem(i).getTitle();
                if(getDisableComment() && item.equals(getString(R.string.MTK_JS_Comments))) menu.getItem(i).setVisible(false);
                if(hiddenMenu.contains(item)) menu.getItem(i).setVisible(false);
            }

            MenuItem filterItem = menu.findItem(R.id.action_filter);
            // The filter item exists only for new-style filters. Its badge shows filterCount, for
            // example 2 with two filters active.
            filterItem.setVisible(!filterBoard.getFilters().isEmpty() && !Preferences.Common.getUseOldFilters());
            Badger.sett(filterItem, badgeFactory).setCount(filterCount);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys are consumed on release too, so they never change the volume here.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down moves focus to the next cell and volume up to the previous one. Without a
        // focused, enabled cell, both just scroll to the current position.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Table.Cell cell = dataTable.getFocusedCell();
            if(cell == null || !cell.isEnabled()) {
                dataTable.scrollToCurrent();
                return true;
            }
            dataTable.focusNext();
            return true;
        } else  if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Table.Cell cell = dataTable.getFocusedCell();
            if(cell == null || !cell.isEnabled()) {
                dataTable.scrollToCurrent();
                return true;
            }
            dataTable.focusPrev();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open filter drawer before it asks the script to leave.
        if(drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            back();
        }
    }

    public void back() {
        // Guarded by preventDoubleClick. The script's back handler decides when to navigate up,
        // and the result is always RESULT_OK whatever the sync flag. Without a proxy nothing
        // happens.
        if (preventDoubleClick()) {
            BaseScriptProxy scriptProxy = getScriptProxy();
            if (scriptProxy != null) {
                scriptProxy.back(new BaseScriptProxy.BackHandler() {
                    @Override
                    public void back(boolean sync) {
                        Utils.navigateUpResult(GridActivity.this, RESULT_OK);
                    }
                });
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing "milk" stores ProductName = "milk", and clearing the text removes the key. The
        // whole map is then pushed to the filter board.
        if(newText.length() > 0) {
            filterData.put("ProductName", newText);
        } else {
            filterData.remove("ProductName");
        }
        filterBoard.setState(filterData);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView.
        return false;
    }

    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data)
    {
        GridScriptProxy proxy = getScriptProxy();
        // The script handles results first. Only unhandled results are checked for a scanned
        // barcode.
        if(proxy != null && proxy.result(requestCode, resultCode, data)) return;

        if(data != null) {
            String barcode = data.getStringExtra("Barcode");

            if(resultCode == RESULT_OK && barcode != null) {
                // Looks up the row whose EAN equals the barcode. A match scrolls there and focuses
                // the row 100 ms later, and no match (-1) shows a toast with the code.
                int row = dataTable.getAdapter().findPosition(new HashMap<String, String>() {{ put("EAN", barcode); }});
                if(row != -1) {
                    dataTable.scrollToPosition(row, () -> dataTable.postDelayed(() -> {
                        dataTable.getRowAtPosition(row).focus();
                    }, 100));
                } else {
                    Toast.makeText(this, getString(R.string.MTK_GridActivity_ProdNotFound, barcode), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onDialogResult(String action, String type, NativeObject state) {
        // Forwards dialog results unchanged to the script.
        getScriptProxy().dialogResult(action, type, state);
    }

    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);
        // When a sync stop for the "DRIVE" action arrives, an open dialog tagged "product" is
        // refreshed.
        if(intent.getAction().equals("com.galdetro.ffm.sync.stop") && intent.getStringExtra("action").equals("DRIVE")) {
            ProductDialog dialog = (ProductDialog)getSupportFragmentManager().findFragmentByTag("product");
            if(dialog != null) {
                dialog.update();
            }
        }
    }
}
