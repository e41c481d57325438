/*
 * Base screen for the app's main activities: it builds the side drawer, the bottom tab bar and the
 * toolbar menu, and routes their clicks. The drawer has two modes, an account list and the main
 * menu, and toggleMenu switches between them using the menuState flag. Both the drawer and the
 * toolbar menu show badges filled from database counts of unsent documents, unread notifications
 * and pending goals. Subclasses call initDrawer to set up the drawer, and initDrawer sets the flag
 * that onPrepareOptionsMenu, onNewIntent and onRestart check before touching the badges.
 * Subclasses call initNavigation to choose which bottom tabs are visible for the concrete screen
 * type and the enabled-activity preferences.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import berlin.volders.badger.BadgeShape;
import berlin.volders.badger.Badger;
import berlin.volders.badger.CountBadge;

import butterknife.BindView;

import com.ashokvarma.sharedprefmanager.SharedPrefManager;
import com.ashokvarma.sqlitemanager.SqliteManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.galdetro.ffm.adapters.CallArrayAdapter;
import com.galdetro.ffm.common.Account;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Checker;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.widget.BadgeDrawerArrowDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public abstract class MainActivity<T extends BaseScriptProxy<?>> extends BaseActivity<T> implements NavigationView.OnNavigationItemSelectedListener {
    @BindView(R.id.content)
    View content;

    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;

    @BindView(R.id.nav_view)
    NavigationView navigationView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.appBarLayout)
    AppBarLayout appBarLayout;

    /**
     * Creates the round count badges that Badger attaches to menu items in the toolbar and the
     * drawer; it is built in initDrawer and is null before that.
     */
    protected CountBadge.Factory badgeFactory;
    /**
     * Hamburger icon that also carries the unread-notification count; onPrepareOptionsMenu enables
     * or disables it.
     */
    protected BadgeDrawerArrowDrawable badgeDrawable;

    /**
     * Header button showing the current account's name; tapping it flips the drawer between the
     * account list and the main menu.
     */
    protected Button chooseUser;
    /**
     * True while the drawer shows the account list, false while it shows the main menu; toggleMenu
     * is its only writer.
     */
    protected boolean menuState;
    /**
     * Set once initDrawer has run; until then the toolbar hides sync and no badge counts are
     * queried.
     */
    protected boolean initDrawer = false;


    @BindView(R.id.bottom_navigation)
    public BottomNavigationView bottom_navigation;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Screens started through navigateInternalTo use REORDER_TO_FRONT, so an existing instance
        // arrives here; invalidating the menu makes onPrepareOptionsMenu recount the badges.
        super.onNewIntent(intent);

        if (initDrawer) {
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from another screen may have changed unsent or unread counts, so the toolbar
        // badges are rebuilt.
        super.onRestart();

        if (initDrawer) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Each branch sets all four tabs for one concrete screen type; a screen of any other type
     * keeps the menu's default visibility. The tab for the current screen is always shown, and the
     * other tabs depend on Preferences.Current.isUseActivity. For example, on a CustomerActivity
     * with LegalActivity enabled, the questionnaire tab is hidden.
     */
    public void initNavigation(final int itemId, final NavigationBarView.OnItemSelectedListener listener) {
        Menu menu = bottom_navigation.getMenu();

        if (this instanceof LegalActivity) {
            menu.findItem(R.id.action_legal).setVisible(true);
            menu.findItem(R.id.action_route).setVisible(false);
            menu.findItem(R.id.action_territory).setVisible(Preferences.Current.isUseActivity(AdditionalCustomerActivity.class));
            menu.findItem(R.id.action_questionnaire).setVisible(Preferences.Current.isUseActivity(QuestionnaireActivity.class));
        } else if (this instanceof CustomerActivity) {
            menu.findItem(R.id.action_legal).setVisible(false);
            menu.findItem(R.id.action_route).setVisible(true);
            menu.findItem(R.id.action_territory).setVisible(Preferences.Current.isUseActivity(AdditionalCustomerActivity.class));

            if (Preferences.Current.isUseActivity(LegalActivity.class))
                menu.findItem(R.id.action_questionnaire).setVisible(false);
            else
                menu.findItem(R.id.action_questionnaire).setVisible(Preferences.Current.isUseActivity(QuestionnaireActivity.class));

        } else if (this instanceof AdditionalCustomerActivity) {
            menu.findItem(R.id.action_legal).setVisible(false);
            if (Preferences.Current.isUseActivity(LegalActivity.class)){
                menu.findItem(R.id.action_route).setVisible(Preferences.Current.isUseActivity(CustomerActivity.class));
                menu.findItem(R.id.action_questionnaire).setVisible(false);
            }
            else{
                menu.findItem(R.id.action_route).setVisible(true);
                menu.findItem(R.id.action_questionnaire).setVisible(Preferences.Current.isUseActivity(QuestionnaireActivity.class));
            }
            menu.findItem(R.id.action_territory).setVisible(true);
        } else if (this instanceof QuestionnaireActivity) {

            if (Preferences.Current.isUseActivity(LegalActivity.class)){
                menu.findItem(R.id.action_legal).setVisible(true);
            menu.findItem(R.id.action_route).setVisible(false);
            }
            else {
                menu.findItem(R.id.action_legal).setVisible(false);
                menu.findItem(R.id.action_route).setVisible(Preferences.Current.isUseActivity(CustomerActivity.class));
            }
            menu.findItem(R.id.action_territory).setVisible(Preferences.Current.isUseActivity(AdditionalCustomerActivity.class));
            menu.findItem(R.id.action_questionnaire).setVisible(true);
        }


        // Selection happens before the new listener is attached, so marking the current tab does
        // not trigger navigation.
        bottom_navigation.setSelectedItemId(itemId);

        // Включаем обработчик нажатий у нижней навигационной панели
        bottom_navigation.setOnNavigationItemSelectedListener(item2 -> {

            // Tapping the tab of the current screen is passed to the caller's listener and its
            // result is returned.
            if (item2.getItemId() == itemId){
                return listener.onNavigationItemSelected(item2);
            }
            else if (preventDoubleClick()) {
                if (item2.getItemId() == R.id.action_questionnaire) {
                    // The questionnaire target depends on whether LegalActivity is in use, and so
                    // does the territory target. Both go through navigateInternalTo.
                    navigateInternalTo(Preferences.Current.isUseActivity(LegalActivity.class) ? TwoQuestionnaireActivity.class : QuestionnaireActivity.class);
                } else if (item2.getItemId() == R.id.action_territory) {
                    navigateInternalTo((this instanceof LegalActivity || this instanceof TwoQuestionnaireActivity) ? AdditionalLegalActivity.class : AdditionalCustomerActivity.class);

                } else if (item2.getItemId() == R.id.action_route) {
                    navigateInternalTo(CustomerActivity.class);

                } else if (item2.getItemId() == R.id.action_legal) {
                    navigateInternalTo(LegalActivity.class);
                }
            }
            // Returning false leaves the bar's selection unchanged, so the highlighted tab stays
            // on the current screen while the other screen is brought forward.
            return false;
        });

        bottom_navigation.setVisibility(View.VISIBLE);
        // The questionnaire badge is filled only after the bar is visible and its tabs are
        // configured.
        appearanceNavigation();
    }

    /**
     * Extras carry the employee, the legal id and the entry-point name, and set CustomerId to 0
     * and DocumentTypeId to 19. REORDER_TO_FRONT reuses an instance that is already in the task,
     * which then receives onNewIntent.
     */
    public void navigateInternalTo(Class<?> cls) {
        startActivity(new Intent(this, cls)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("EmployeeId", getEmployeeId())
                .putExtra("LegalId", getLegalId())
                .putExtra("CustomerId", 0)
                .putExtra("DocumentTypeId", 19)
                .putExtra("EntryPoint", getEntryPoint().getName()));
        // Zero animation ids make the switch between tabs instant.
        overridePendingTransition(0, 0);
    }

    public void appearanceNavigation() {

        // Counts the required workflows assigned to customer 0 for this employee that either have
        // no visit started today (local time) or whose visit still needs completion.
        BadgeDrawable badgeDrawable = bottom_navigation.getOrCreateBadge(R.id.action_questionnaire);
        // выцепляем нужное абло и заносим в на вьюху если больше нуля
        int value = Database.oneInt("SELECT COUNT(DISTINCT w.WorkflowID) FROM Workflows w INNER JOIN CustomerWorkflows cw ON cw.WorkflowID = w.WorkflowID AND cw.CustomerID = 0 LEFT JOIN VisitsView v ON v.CustomerID = cw.CustomerID AND v.WorkflowID = w.WorkflowID AND v.EmployeeID = cw.EmployeeID AND strftime('%s', v.VisitStartTime, 'unixepoch', 'localtime', 'start of day') = strftime('%s', 'now', 'localtime', 'start of day') WHERE w.IsRequired = 1 AND (v.VisitID IS NULL OR (v.IsCompleteRequired = 1 AND v.IsCompletedEx = 0)) AND cw.EmployeeID = ?1", getEmployeeId());

        // For example, a count of 3 shows a "3" badge shifted 5 dp down; a count of 0 hides the
        // badge rather than showing zero.
        if (value > 0) {
            badgeDrawable.setVisible(true);
            badgeDrawable.setVerticalOffset(Utils.dpToPx(5));
            badgeDrawable.setNumber(value);
        } else {
            badgeDrawable.setVisible(false);
        }
    }

    public void initDrawer() {
        // Set first so that menu callbacks arriving from here on will query and draw badges.
        initDrawer = true;
        navigationView.setNavigationItemSelectedListener(this);

        // Circle badge at 55% scale, anchored to the top-end corner of the icon.
        badgeFactory = new CountBadge.Factory(this, BadgeShape.circle(0.55f, Gravity.END | Gravity.TOP));

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.MTK_CustomerActivity_ActionBarDrawerToggle_OpenNavigationDrawer, R.string.MTK_CustomerActivity_ActionBarDrawerToggle_CloseNavigationDrawer) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Moves the content together with the drawer. For example, a 300 px drawer at
                // slideOffset 0.5 moves the content by 150 px.
                if (navigationView == drawerView) {
                    float moveFactor = (drawerView.getWidth() * slideOffset);
                    content.setTranslationX(moveFactor);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Rebuilds the drawer in its current mode each time it opens, so the counts and
                // account name are fresh.
                toggleMenu(menuState);
            }
        };
        badgeDrawable = new BadgeDrawerArrowDrawable(getSupportActionBar().getThemedContext());
        // Starts without a badge; onPrepareOptionsMenu enables it only when unread notifications
        // exist.
        badgeDrawable.setEnabled(false);
        drawer.addDrawerListener(toggle);
        toggle.setDrawerArrowDrawable(badgeDrawable);
        // Syncs the hamburger/arrow drawable with the drawer's current open state.
        toggle.syncState();

        View headerView = navigationView.getHeaderView(0);

        TextView title = headerView.findViewById(R.id.title);
        title.setText(getString(R.string.MTK_App_Name) + " " + Preferences.getVersion());

        // chooseUser must be assigned before the toggleMenu call below, because toggleMenu writes
        // its text and icon.
        chooseUser = headerView.findViewById(R.id.choose_user);
        chooseUser.setOnClickListener(v -> {
            toggleMenu(!menuState);
        });

        // Builds the drawer in its initial mode; badgeFactory and chooseUser are already set at
        // this point.
        toggleMenu(menuState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (initDrawer) {
            // Resetting the icon replaces the drawable that carried any earlier badge, so a zero
            // count leaves the plain sync icon.
            menu.findItem(R.id.action_sync).setIcon(R.drawable.ic_sync_white_24dp);
            // Unsent means Status below 20. Documents tied to a visit count once per visit, and
            // documents without a visit count one each. For example, three documents in visit A,
            // one in visit B and two without a visit give 2 + 2 = 4.
            int value = Database.oneInt("SELECT (SELECT COUNT(DISTINCT VisitID) FROM MobileDocuments WHERE Status < ?1 AND VisitID IS NOT NULL) + (SELECT COUNT(MobileID) FROM MobileDocuments WHERE Status < ?1 AND VisitID IS NULL)", 20);
            if (value > 0) {
                Badger.sett(menu.findItem(R.id.action_sync), badgeFactory).setCount(value);
            }

            value = Database.oneInt("SELECT COUNT(*) FROM PushNotifications WHERE IsReaded = 0");
            if (value > 0) {
                badgeDrawable.setText(String.valueOf(value));
                badgeDrawable.setEnabled(true);
            } else {
                badgeDrawable.setEnabled(false);
            }
        } else {
            // Without the drawer set up, the sync action stays out of the toolbar.
            menu.findItem(R.id.action_sync).setVisible(false);
        }

        boolean isAdditionalCustomer = this instanceof AdditionalCustomerActivity;
        if (isAdditionalCustomer) {
            // The add button appears only on AdditionalCustomerActivity, and only when the
            // preference allows adding customers.
            menu.findItem(R.id.action_add).setVisible(Preferences.Current.getAddNewCustomersButton());
        } else {
            menu.findItem(R.id.action_add).setVisible(false);
        }

        if (this instanceof EmployeeActivity ||
                this instanceof LegalActivity ||
                this instanceof CustomerActivity ||
                isAdditionalCustomer) {
            // On the four list screens, search is hidden on holidays.
            menu.findItem(R.id.action_search).setVisible(!Preferences.Current.getIsHoliday());
        } else {
            menu.findItem(R.id.action_search).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The argument becomes the new menuState: true lists the accounts, false shows the main drawer
     * menu. The drawer menu is cleared first so that inflating does not append to items left from
     * the previous mode.
     */
    public void toggleMenu(boolean oldState) {
        {
            Account account = Accounts.getCurrentAccount();
            chooseUser.setText(Accounts.getAccountName(account, false));

            Menu menu = navigationView.getMenu();
            menu.clear();

            menuState = oldState;
            if (oldState) {
                navigationView.inflateMenu(R.menu.account);

                chooseUser.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up_white_24dp, 0);

                for (Account item : Accounts.getAccounts()) {
                    // Each account goes into group 1 with its instance stored as the condensed
                    // title, which onNavigationItemSelected reads back to find the chosen account.
                    // Only the current account is checked.
                    menu.add(1, 0, 0, Accounts.getAccountName(item, true))
                            .setTitleCondensed(item.instance)
                            .setChecked(item.instance.equals(account.instance));
                }

                // Makes group 1 exclusive, so the accounts act as radio items with one checked.
                menu.setGroupCheckable(1, true, true);
            } else {
                navigationView.inflateMenu(R.menu.main_drawer);

                menu.findItem(R.id.action_goal).setVisible(Preferences.Current.isUseActivity(GoalActivity.class));
                menu.findItem(R.id.action_engineer).setVisible(Preferences.Common.getEngineerMenu());
                // Support is shown only when at least one phone number string is configured.
                menu.findItem(R.id.action_support).setVisible(Preferences.Current.getSupportPhoneNumbers().length() > 0);

                chooseUser.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);

                // Same unsent-document count as the toolbar sync badge.
                int value = Database.oneInt("SELECT (SELECT COUNT(DISTINCT VisitID) FROM MobileDocuments WHERE Status < ?1 AND VisitID IS NOT NULL) + (SELECT COUNT(MobileID) FROM MobileDocuments  WHERE Status < ?1 AND VisitID IS NULL)", 20);
                if (value > 0) {
                    Badger.sett(menu.findItem(R.id.action_sync), badgeFactory).setCount(value);
                }

                value = Database.oneInt("SELECT COUNT(*) FROM PushNotifications WHERE IsReaded = 0");
                if (value > 0) {
                    Badger.sett(menu.findItem(R.id.action_notification), badgeFactory).setCount(value);
                }

                // Unsent documents of PocketDocumentTypeID 23 are counted for the goal badge.
                value = Database.oneInt("SELECT COUNT(*) FROM MobileDocuments WHERE Status < ?1 AND PocketDocumentTypeID = 23", 20);

                if (value > 0) {
                    Badger.sett(menu.findItem(R.id.action_goal), badgeFactory).setCount(value);
                }

                // SUM gives NULL when this employee has no GoalConfirm rows joined to visits, and
                // then the feedback item is hidden. If rows exist but all are processed, the sum
                // is 0 and the item is shown with no badge.
                Integer feedback = Database.oneInteger("SELECT SUM(CASE WHEN IsProcessed = 0 THEN 1 ELSE 0 END) FROM GoalConfirm gc INNER JOIN Visits v ON v.VisitID = gc.VisitID WHERE v.EmployeeID = ?", Preferences.Current.getEmployeeID());

                if (feedback != null) {
                    menu.findItem(R.id.action_feedback).setVisible(true);

                    if (feedback > 0) {
                        Badger.sett(menu.findItem(R.id.action_feedback), badgeFactory).setCount(feedback);
                    }
                } else {
                    menu.findItem(R.id.action_feedback).setVisible(false);
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // In account mode, checkable items are the account entries added in toggleMenu. Other
        // items, from the account menu resource, are handled like toolbar actions.
        if (menuState) {
            if (item.isCheckable()) {
                String instance = item.getTitleCondensed().toString();

                // Choosing the current account does nothing. Another account is stored as current
                // and the instance is switched inside the Checker.checkRouteContainsUnsent
                // callback.
                if (!instance.equals(Accounts.getCurrentAccount().instance)) {
                    Checker.checkRouteContainsUnsent(MainActivity.this, getString(R.string.MTK_CustomerActivity_onNavigationItemSelected_ChangeRoute), () -> {
                        Preferences.Common.setCurrentAccount(instance);

                        Accounts.changeInstance(this);
                    });
                }
            } else {
                onOptionsItemSelected(item);
            }

            // After any choice in account mode, the drawer returns to the main menu.
            toggleMenu(!menuState);
        } else {
            onOptionsItemSelected(item);
        }

        // The drawer closes after every selection, and the item is always reported as handled.
        drawer.closeDrawer(GravityCompat.START, true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it closes an open drawer or follows the exit
                // rule there.
                onBackPressed();

                break;
            case R.id.action_add:
                Utils.navigateForResult(this, new Intent(this, AdditionalCustomerActivity.class).putExtra("EmployeeId", getEmployeeId()), 0);
                break;
            case R.id.action_bug_report:
                File path = Database.getPath(getApplicationContext());
                EditText editText = new EditText(this);
                editText.setTextSize(50);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setPadding(50, 0, 50, 0);
                // The message shows the database file's name and its size in readable form, such
                // as "12 MB". The input accepts digits only.
                showDialog(new AlertDialog.Builder(this)
                        .setMessage(Utils.fromHtml(getString(R.string.MTK_MainActivity_EnterCode, path.getName(), FileUtils.byteCountToDisplaySize(path.length()))))
                        .setTitle(R.string.MTK_CustomerActivity_onOptionsItemSelected_UnloadDatabase)
                        .setView(editText)
                        .setPositiveButton(R.string.MTK_CustomerActivity_onOptionsItemSelected_Send,
                                (dialog2, which) -> {
                                    // The upload runs only when the text entered exactly matches
                                    // this fixed code; any other input closes the dialog with no
                                    // action.
                                    if (editText.getText().toString().equals("1985")) {
                                        database();
                                    }
                                }));
                break;
            case R.id.action_chat:
                Utils.navigate(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support_bot")));

                break;
            case R.id.action_crash:
                int i = 1 / 0;

                break;
            case R.id.action_db:
                SqliteManager.launchSqliteManager(this, Database.getDataRetriever(), null);

                break;
            case R.id.action_drive:
                Utils.navigate(this, new Intent(this, DriveActivity.class));

                break;
            case R.id.action_exit:
                finishAffinity();

                break;
            case R.id.action_feedback: {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("Title", getString(R.string.MTK_GoalConfirm_Title));
                jsonObject.addProperty("PrimaryColor", "#3f51b5");
                jsonObject.addProperty("LightColor", "#3f51b5");
                jsonObject.addProperty("SecondaryColor", "#b4bbe4");
                jsonObject.addProperty("MiddleColor", "#3f51b5");
                jsonObject.addProperty("ScriptModule", "goal_confirm.js");
                jsonObject.addProperty("DocumentType", 0);
                jsonObject.addProperty("CardId", 0);

                Utils.navigateForResult(this, new Intent(this, GridActivity.class).putExtra("Config", jsonObject.toString()).putExtra("EmployeeId", getEmployeeId()), 0);

                break;
            }
            case R.id.action_goal:
                Utils.navigateForResult(this, new Intent(this, GoalActivity.class), 0);

                break;
            case R.id.action_notification:
                Utils.navigateForResult(this, new Intent(this, NotificationActivity.class), 0);

                break;
            case R.id.action_preferences:
                // Opens the preference editor on two files: the one named after the current
                // account and "Common".
                SharedPrefManager.launchSharedPrefManager(this, new ArrayList<>(Arrays.asList(Preferences.Common.getCurrentAccount(), "Common")), new ArrayList<>(Collections.singletonList("SP_WORLD_READ")), new ArrayList<>(Collections.singletonList("SP_WORLD_WRITE")));

                break;
            case R.id.action_route_add:
                // Adding a route goes through Checker.checkRouteContainsUnsent first;
                // AccountActivity opens in its callback.
                Checker.checkRouteContainsUnsent(MainActivity.this, getString(R.string.MTK_CustomerActivity_onOptionItemSelected_Adding) + getString(R.string.MTK_Checker_checkUnset_Route), () -> AccountActivity.start(this, 0, null));

                break;
            case R.id.action_route_remove:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.MTK_CustomerActivity_onOptionItemSelected_DeletingRoute)
                        .setIcon(R.drawable.ic_warning);

                // Сколько ожудевающих отправки фигли
                if (Database.oneInt("SELECT COUNT(*) FROM MobileDocuments WHERE Status < ?", 20) > 0) {
                    // With unsent documents present, the dialog offers three choices: cancel,
                    // upload through sync, or delete anyway.
                    builder.setMessage(R.string.MTK_CustomerActivity_onOptionsItemSelected_Attention)
                            .setNeutralButton(R.string.MTK_String_Cancel, null)
                            .setNegativeButton(R.string.MTK_CustomerActivity_onOptionsItemSelected_Unload,
                                    (dialog, which) -> {
                                        sync();
                                    })
                            .setPositiveButton(R.string.MTK_CustomerActivity_onOptionsItemSelected_Delete,
                                    (dialog, which) -> {
                                        // Removes the current account, then switches to whichever
                                        // instance Accounts picks next.
                                        Accounts.removeAccount(this, true);
                                        Accounts.changeInstance(this);
                                    });
                } else {
                    builder.setMessage(R.string.MTK_CustomerActivity_onOptionItemSelected_DeleteRoute)
                            .setNegativeButton(R.string.MTK_CustomerActivity_onOptionsItemSelected_No, null)
                            .setPositiveButton(R.string.MTK_CustomerActivity_onOptionsItemSelected_Yes,
                                    (dialog, which) -> {
                                        Accounts.removeAccount(this, true);
                                        Accounts.changeInstance(this);
                                    });
                }

                showDialog(builder);

                break;
            case R.id.action_search:
                // Search collapses the app bar; screens without an AppBarLayout ignore it.
                if (appBarLayout != null) {
                    appBarLayout.setExpanded(false, true);
                }

                break;
            case R.id.action_settings:
                SettingActivity.navigate(this);

                break;
            case R.id.action_storage:
                Utils.navigateForResult(this, new Intent(this, com.snatik.storage.app.MainActivity.class), 0);

                break;
            case R.id.action_support:
                // Numbers are separated by semicolons. For example, "111;222" lists two entries,
                // and the tapped index picks the number to dial.
                String[] phones = Preferences.Current.getSupportPhoneNumbers().split(";");

                showDialog(new AlertDialog.Builder(this)
                        .setTitle(item.getTitle())
                        .setAdapter(new CallArrayAdapter(this, phones), (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_DIAL);

                            intent.setData(Uri.parse("tel:" + phones[which]));

                            // The dialer is started only if some app can handle ACTION_DIAL, which
                            // avoids ActivityNotFoundException on devices without one.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }));

                break;
            case R.id.action_sync:
                sync();

                break;
            default:
                break;
        }

        // Every id, including unknown ones, is reported as handled, so callers never fall through
        // to other handlers.
        return true;
    }

    @Override
    protected void onActivityResultLock(int requestCode, int resultCode, Intent data) {
        // Result code 2 reloads this screen's script proxy, and 3 recreates the app. Either way
        // the base handler still runs.
        if (resultCode == 2) {
            getScriptProxy().reload();
        } else if (resultCode == 3) {
            App.recreate(this);
        }

        super.onActivityResultLock(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START, true);
        } else {
            // When preventDoubleClick returns true, the user only gets a toast; otherwise
            // finishAffinity closes every activity in the task.
            if (preventDoubleClick()) {
                Toast.makeText(this, R.string.MTK_CustomerActivity_onBackPressed_PressAgainToExit, Toast.LENGTH_SHORT).show();
            } else {
                finishAffinity();
            }
        }
    }

    public static void start(Activity activity) {
        // The target comes from Preferences.Current.getNextActivity with no calling activity
        // passed.
        activity.startActivity(new Intent(activity, Preferences.Current.getNextActivity(null)));
        // Finishing the whole task means Back from the new screen does not return to any earlier
        // screen.
        activity.finishAffinity();
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Unlike the single-argument start, the caller stays alive and receives a result. Extras are
     * copied only when a bundle is given.
     */
    public static void start(Activity activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, Preferences.Current.getNextActivity(activity));

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        Utils.navigateForResult(activity, intent, requestCode);
    }
}
