package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.widget.SettingsFragment;

import org.mozilla.javascript.NativeObject;

/**
 * The settings screen: hosts SettingsFragment (xml/setting, the "Common" preferences). The
 * "tabIndex" extra scrolls to a part of it. When a setting changed, it finishes with result 3, on
 * which the main screens recreate the app so the change applies (SettingsFragment does the same
 * after a database recovery). It loads no script.
 */
public class SettingActivity extends BaseActivity {
    /**
     * The parts of xml/setting by tabIndex: the view settings at the top, language and database,
     * printer, cash register.
     */
    private static final String[] TABS = {"CameraType", "Locale", "PrinterCategory", "CashRegisterCategory"};

    private boolean changed;

    // Held in a field: SharedPreferences keeps its listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (preferences, key) -> changed = true;

    public static void navigate(Activity activity) {
        Utils.navigateForResult(activity, new Intent(activity, SettingActivity.class), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.MTK_Action_Settings);
        }

        SettingsFragment fragment;
        if (savedInstanceState == null) {
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, fragment).commitNow();
            int tabIndex = getIntent().getIntExtra("tabIndex", 0);
            if (tabIndex > 0 && tabIndex < TABS.length)
                fragment.scrollToPreference(TABS[tabIndex]);
        } else
            changed = savedInstanceState.getBoolean("changed");

        getSharedPreferences("Common", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("changed", changed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        getSharedPreferences("Common", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(changeListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (changed)
            Utils.navigateUpResult(this, 3);
        else
            Utils.navigateUp(this);
    }

    @Override
    public void startup(NativeObject config) {
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, BaseScriptProxy scriptProxy) {
    }
}
