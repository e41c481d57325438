/*
 * Full-screen image viewer: it opens a gallery file from storage into a GalleryAdapter and pages
 * through it, with an optional catalog spinner, a title and a position footer. The spinner and the
 * pager follow each other's selection, and a tap on the pager shows or hides the header and
 * footer. A gallery.js script module is loaded only when the launching intent carries a Config
 * extra. When loaded, its proxy receives saved state and runs its back handler before navigation.
 * The adapter is opened in onCreate and closed in onDestroy.
 */
package com.galdetro.ffm;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdetro.ffm.adapters.GalleryAdapter;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.proxy.GalleryScriptProxy;
import com.galdetro.ffm.widget.HackyViewPager;

import java.io.IOException;

import org.mozilla.javascript.NativeObject;

public class GalleryActivity extends BaseActivity<GalleryScriptProxy> {
    @BindView(R.id.view_pager)
    HackyViewPager view_pager;
    @BindView(R.id.header)
    LinearLayout header;
    @BindView(R.id.footer)
    TextView footer;
    @BindView(R.id.catalog)
    AppCompatSpinner catalog;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.separator)
    View separator;

    protected final String DATA_STATE = "data_state";
    /**
     * Opened in onCreate on the file named by the intent, and closed in onDestroy.
     */
    private GalleryAdapter adapter = new GalleryAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Utils.useFullScreen(this, android.graphics.Color.rgb(50, 53, 54));
        setContentView(R.layout.activity_gallery);
        ButterKnife.bind(this);

        // Without a Config extra, no script module is loaded.
        if (intent.getStringExtra("Config") != null)
            loadScriptModule(GalleryScriptProxy.class, "gallery.js", savedInstanceState);

        try {
            // An IOException from opening the file skips the rest of this block, leaving the pager
            // without an adapter, and the error is shown as a long toast.
            adapter.open(Storage.getDataStorageFile(intent.getStringExtra("file")));

            // A catalog adapter gives the spinner its entries. When one exists, the spinner and
            // its separator are shown, padded and tinted white, and choosing an entry jumps the
            // pager to that index.
            if (adapter.getCatalogAdapter(this) != null) {
                catalog.setAdapter(adapter.getCatalogAdapter(this));
                catalog.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                catalog.setPadding(-Utils.dpToPx(2), 0, Utils.dpToPx(30), 0);
                catalog.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
                catalog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        view_pager.setCurrentItem(position);
                        ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                catalog.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }

            title.setText(intent.getStringExtra("name"));
            // The footer counts pages from 1, and onPageSelected keeps it current: page index 2 of
            // 10 reads "3 / 10".
            footer.setText("1 / " + adapter.getCount());

            view_pager.setAdapter(adapter);
            view_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the spinner on the page reached by swiping.
                    catalog.setSelection(position);
                    footer.setText((position + 1) + " / " + adapter.getCount());
                }
            });
            // Each tap flips header and footer visibility separately.
            view_pager.setOnClickListener(v -> {
                footer.setVisibility(footer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                header.setVisibility(header.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void startup(NativeObject argsData) {
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, GalleryScriptProxy proxy) {
        // After recreation the script gets back the data putState stored under DATA_STATE;
        // otherwise it starts with nothing.
        if (savedInstanceState == null) {
            proxy.init(null);
        } else {
            NativeObject data = proxy.getState(savedInstanceState, DATA_STATE);
            proxy.init(data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        BaseScriptProxy proxy = getScriptProxy();
        if (proxy != null) proxy.putState(savedInstanceState, DATA_STATE);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void back() {
        // Back goes ahead only when preventDoubleClick returns true. With a proxy, the script's
        // back handler runs first, and then the activity navigates up with RESULT_OK and its own
        // launching intent.
        if (preventDoubleClick()) {
            BaseScriptProxy proxy = getScriptProxy();
            if (proxy != null) {
                proxy.back(new BaseScriptProxy.BackHandler() {
                    @Override
                    public void back(boolean reload) {
                        Utils.navigateUpResult(GalleryActivity.this, RESULT_OK, getIntent());
                    }
                });
            } else {
                Utils.navigateUpResult(this, RESULT_OK, getIntent());
            }
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onDestroy() {
        // Releases what the adapter opened before the activity is torn down.
        adapter.close();
        super.onDestroy();
    }
}
