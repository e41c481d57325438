/*
 * Hosts one WebView and chooses among three modes from the launch intent: an inline HTML page
 * passed as "page", a local site unpacked from a zip archive into a per-instance cache directory
 * and served through WebViewAssetLoader, or an external link with its placeholders filled in. A
 * script module loaded in onCreate gets its saved state back through onScriptLoad, and
 * onSaveInstanceState stores it again under DATA_STATE. The static start copies script parameters
 * into intent extras, and onDestroy deletes the directory named by the same "instance" extra that
 * onCreate unpacked into. Back navigation first walks the WebView history, then asks the script
 * proxy before returning RESULT_OK with the launch intent.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.webkit.WebViewAssetLoader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.galdetro.ffm.browser.Database;
import com.galdetro.ffm.browser.JavascriptInterfaceISM;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.dialog.BaseDialog;
import com.galdetro.ffm.dialog.ProductDialog;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.proxy.BrowserScriptProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;

public class BrowserActivity extends BaseActivity<BrowserScriptProxy> implements BaseDialog.BaseDialogListener {
    private WebView webview;
	/**
	 * Parsed site.config of an unpacked site. It stays null in the other modes, when the file is
	 * missing or fails to parse, or when there is no action bar; onPrepareOptionsMenu reads it to
	 * show or hide the close item.
	 */
	private JsonObject config;

    /**
     * The "page" extra is checked first in onCreate, so a shown page wins even if "instance" or
     * "link" were also set.
     */
    public static void showPage(Activity activity, String title, String html) {
        Utils.navigate(activity, new Intent(activity, BrowserActivity.class)
                .putExtra("title", title)
                .putExtra("page", html));
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

		// The WebView is built in code and used as the whole content view, so there is no layout
		// file to edit.
		webview = new WebView(this);
		setContentView(webview);

        // The script module is loaded before any mode is chosen, and onScriptLoad receives the
        // same savedInstanceState.
        loadScriptModule(BrowserScriptProxy.class, "browser.js", savedInstanceState);

        String instance = intent.getStringExtra("instance");
        File instanceDir = null;

        // Unpacking depends only on "instance" being present, so it also runs when "page" is set,
        // even though that branch never uses the files.
        if (instance != null) {
            instanceDir = new File(getCacheDir(), instance);

            // "file" names the archive inside data storage; the unpack target is the cache
            // subdirectory named by "instance".
            File source = Storage.getDataStorageFile(intent.getStringExtra("file"));

            ZipFile zip = null;
            try {
                zip = new ZipFile(source);

                Enumeration<ZipArchiveEntry> entries = zip.getEntries();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();

                    // The separator appended to the prefix below matters: with instanceDir
                    // /cache/abc, an entry resolving to /cache/abc2/x would pass a plain
                    // startsWith, and "../x" resolving to /cache/x is rejected too.
                    File entryDest = new File(instanceDir, entry.getName());

                    // skip entries that would be written outside the instance directory
                    if (!entryDest.getCanonicalPath().startsWith(instanceDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    if (entry.isDirectory()) {
                        // The mkdirs result is ignored; file entries still land because
                        // copyInputStreamToFile creates missing parent directories, whatever order
                        // the entries come in.
                        entryDest.mkdirs();

                    } else {
                        InputStream inputStream = null;
                        try {
                            inputStream = zip.getInputStream(entry);
                            FileUtils.copyInputStreamToFile(inputStream, entryDest);
                        } finally {
                            // Runs even when the copy throws, so each entry stream is closed;
                            // closeQuietly accepts null if getInputStream failed.
                            IOUtils.closeQuietly(inputStream);
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException stops extraction at that entry; files already written stay, and
                // the page still loads from whatever was unpacked.
                e.printStackTrace();
            } finally {
                // zip is still null if the constructor threw; closeQuietly tolerates that.
                IOUtils.closeQuietly(zip);
            }
        }

        ActionBar actionBar = getSupportActionBar();

		if (intent.getStringExtra("page") != null) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(intent.getStringExtra("title"));
                // Inline pages get a red action bar, unlike the other modes.
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.RED));
            }
            // Loaded as data with no base URL, so the HTML must be self-contained.
            webview.loadDataWithBaseURL(null, intent.getStringExtra("page"), "text/html", "UTF-8", null);
        } else if (instance != null) {
            // site.config is only read when an action bar exists, so without one config stays null
            // and the close item keeps its menu default.
            if (actionBar != null) {
                try {
                    File configFile = new File(instanceDir, "site.config");
                    // A site without site.config gets no action bar at all, so the Up and close
                    // actions are unavailable.
                    if (configFile.exists()) {
                        String json = FileUtils.readFileToString(configFile, Charset.defaultCharset());
                        config = new Gson().fromJson(json, JsonObject.class);

                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.show();
                        if (config.has("title")) {
                            actionBar.setTitle(config.get("title").getAsString());
                        } else {
                            actionBar.setTitle(intent.getStringExtra("name"));
                        }
                    } else {
                        actionBar.hide();
                    }
                } catch (Exception err) {
                    // silently do nothing
                }
            }

            // Every URL in this mode points at the appassets host, which the asset loader maps
            // onto instanceDir.
            String url = null;
            if (intent.getStringExtra("link") != null) {
                url = "https://appassets.androidplatform.net/" + getLinkWithParams();
            } else {
                // Without a link the site starts at index.html with token, server and locale as
                // query parameters.
                url = "https://appassets.androidplatform.net/index.html?token=" + Accounts.getCurrentToken() +
                        "&server=" + Preferences.Current.getServerAddr() +
                        "&locale=" + Preferences.getLocale();

                // For the int IDs zero means absent, so an ID of 0 is never passed; string IDs are
                // added whenever non-null.
                int CustomerId = intent.getIntExtra("CustomerId", 0);
                if (CustomerId != 0) {
                    url += "&CustomerID=" + CustomerId;
                }

                int EmployeeId = intent.getIntExtra("EmployeeId", 0);
                if (EmployeeId != 0) {
                    url += "&EmployeeID=" + EmployeeId;
                }

                String VisitId = intent.getStringExtra("VisitId");
                if (VisitId != null) {
                    url += "&VisitID=" + VisitId;
                }

                String DocumentId = intent.getStringExtra("DocumentId");
                if (DocumentId != null) {
                    url += "&DocumentID=" + DocumentId;
                }

                String SceneId = intent.getStringExtra("SceneId");
                if (SceneId != null) {
                    url += "&SceneID=" + SceneId;
                }
            }

            // Only the path is logged, so the query string with the token stays out of the log.
            Log.i("BrowserActivity", "Open url: " + Uri.parse(url).getPath());

            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);

            // Both objects become globals visible to the site's scripts.
            webview.addJavascriptInterface(new Database(), "Database");
            webview.addJavascriptInterface(new JavascriptInterfaceISM(this), "ISM");

            // The WebResourceRequest interception override needs Lollipop; older versions fall
            // back to widened file-URL access instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                        .addPathHandler("/", new WebViewAssetLoader.InternalStoragePathHandler(this, instanceDir))
                        .build();

                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e("BrowserActivity", description);
                    }

					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
						// The loader returns null for URLs outside its host, which lets the
						// WebView fetch them normally; "/index.html" is served from
						// instanceDir/index.html.
						return assetLoader.shouldInterceptRequest(request.getUrl());
					}
				});
            } else {
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }

            webview.loadUrl(url);
		} else if (intent.getStringExtra("link") != null) {
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(intent.getStringExtra("name"));
			}

			WebSettings webSettings = webview.getSettings();
			// Multiple-window support makes target="_blank" links and window.open reach
			// onCreateWindow below.
			webSettings.setSupportMultipleWindows(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAppCacheEnabled(false);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					// The hit-test extra is the URL of the element last touched.
					String url = view.getHitTestResult().getExtra();
					// A window that the page's script opens, not a tapped link, has no URL here.
					if (url == null) return false;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					// Returning false means no new WebView window is made; the link opens in
					// whatever app handles ACTION_VIEW.
					return false;
				}
			});

			webview.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
				if (url.startsWith("blob:")) {
					url = url.substring(5);
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			});

			// Unlike instance mode, the filled link is loaded as an absolute URL.
			webview.loadUrl(getLinkWithParams());
		}
	}

    /**
     * Fills each placeholder from the intent and current session: int IDs default to "0", string
     * IDs to the empty string, so "{Server}/r?v={VisitId}" without a VisitId ends in "r?v=".
     * Callers only reach it when "link" is set, since a missing link would throw on replace.
     */
    public String getLinkWithParams() {
        final Intent intent = getIntent();
        return intent.getStringExtra("link").replace("{Token}", Accounts.getCurrentToken())
            .replace("{Server}", Preferences.Current.getServerAddr())
            .replace("{CustomerId}", String.valueOf(intent.getIntExtra("CustomerId", 0)))
            .replace("{EmployeeId}", String.valueOf(intent.getIntExtra("EmployeeId", 0)))
            .replace("{VisitId}", ObjectUtils.defaultIfNull(intent.getStringExtra("VisitId"), ""))
            .replace("{DocumentId}", ObjectUtils.defaultIfNull(intent.getStringExtra("DocumentId"), ""))
            .replace("{SceneId}", ObjectUtils.defaultIfNull(intent.getStringExtra("SceneId"), ""))
            .replace("{Locale}", Preferences.getLocale());
    }

    @Override
    public void onScriptLoad(Bundle savedInstanceState, BrowserScriptProxy scriptProxy) {
        // A fresh launch starts the script with null state; after recreation it gets what
        // onSaveInstanceState stored under DATA_STATE.
        if (savedInstanceState == null) {
            scriptProxy.init(null);
        } else {
            scriptProxy.init(scriptProxy.getState(savedInstanceState, DATA_STATE));
        }
    }

    @Override
    public void startup(NativeObject data) {
    }

    /**
     * Key shared by onSaveInstanceState and onScriptLoad; as an instance field it is set at
     * construction, before either runs.
     */
    protected final String DATA_STATE = "data_state";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The proxy can be null before the script finishes loading; then no state is saved and the
        // next onScriptLoad starts from null.
        final BaseScriptProxy scriptProxy = getScriptProxy();
        if (scriptProxy != null) {
            scriptProxy.putState(outState, DATA_STATE);
        }

        super.onSaveInstanceState(outState);
    }

    public void back() {
        // preventDoubleClick filters repeated taps so the activity is not closed twice.
        if (preventDoubleClick()) {
            final BaseScriptProxy scriptProxy = getScriptProxy();
            if (scriptProxy != null) {
                // The script decides whether to leave; the callback ignores isForce and always
                // returns RESULT_OK with the launch intent.
                scriptProxy.back(new BaseScriptProxy.BackHandler() {
                    @Override
                    public void back(boolean isForce) {
                        Utils.navigateUpResult(BrowserActivity.this, Activity.RESULT_OK, getIntent());
                    }
                });
            } else {
                Utils.navigateUpResult(BrowserActivity.this, Activity.RESULT_OK, getIntent());
            }
        }
    }

    @Override
    public void onBackPressed() {
		// Page history comes first, so back only leaves the activity once the WebView has nothing
		// to go back to.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			back();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility follows the config's "close" flag; with no flag or no config the menu's own
		// default stands.
		if (config != null && config.has("close")) {
			menu.findItem(R.id.close).setVisible(config.get("close").getAsBoolean());
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up behaves like the hardware back key and walks page history, while close leaves
                // at once through back().
                onBackPressed();
                return true;
            case R.id.close:
                back();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogResult(String dialogTag, String href, NativeObject extras) {

    }

    @Override
    public void onDestroy() {
        // Deletes the same cache directory onCreate unpacked into, so the site's files do not
        // outlive the activity.
        if (getIntent().getStringExtra("instance") != null) {
            try {
                FileUtils.deleteDirectory(new File(getCacheDir(), getIntent().getStringExtra("instance")));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Copies the known keys from a script object into extras. Numbers are cast to Number and
     * truncated with intValue, so 7.9 becomes 7; strings use toString; "ReadOnly" must hold a
     * Boolean.
     */
    public static void start(Activity activity, NativeObject params, int resultCode) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        if (params.has("Config", params)) {
            NativeObject configObject = (NativeObject) params.get("Config", params);
            // NativeJSON.stringify needs the Rhino Context active on this thread, so start must be
            // called from script code.
            String config = NativeJSON.stringify(Context.getCurrentContext(), configObject, configObject, null, null).toString();
            intent.putExtra("Config", config);
        }
        if (params.has("EmployeeId", params)) {
            intent.putExtra("EmployeeId", ((Number) params.get("EmployeeId", params)).intValue());
        }
        if (params.has("CustomerId", params)) {
            intent.putExtra("CustomerId", ((Number) params.get("CustomerId", params)).intValue());
        }
        if (params.has("WorkflowId", params)) {
            intent.putExtra("WorkflowId", ((Number) params.get("WorkflowId", params)).intValue());
        }
        if (params.has("CardId", params)) {
            intent.putExtra("CardId", ((Number) params.get("CardId", params)).intValue());
        }
        if (params.has("VisitId", params)) {
            intent.putExtra("VisitId", params.get("VisitId", params).toString());
        }
        if (params.has("ParentId", params)) {
            intent.putExtra("ParentId", params.get("ParentId", params).toString());
        }
        if (params.has("ReadOnly", params)) {
            intent.putExtra("ReadOnly", (Boolean) params.get("ReadOnly", params));
        }
        if (params.has("Data", params)) {
            intent.putExtra("Data", params.get("Data", params).toString());
        }
        if (params.has("TaskId", params)) {
            intent.putExtra("TaskId", ((Number) params.get("TaskId", params)).intValue());
        }
        if (params.has("DocumentId", params)) {
            // has is true even when the property holds null, so the extra value is checked
            // separately before calling toString.
            if (params.get("DocumentId", params) != null) {
                intent.putExtra("DocumentId", params.get("DocumentId", params).toString());
            }
        }
        if (params.has("id", params)) {
            intent.putExtra("id", ((Number) params.get("id", params)).intValue());
        }
        if (params.has("instance", params)) {
            if (params.get("instance", params) != null) {
                intent.putExtra("instance", params.get("instance", params).toString());
            }
        }
        if (params.has("file", params)) {
            if (params.get("file", params) != null) {
                intent.putExtra("file", params.get("file", params).toString());
            }
        }
        if (params.has("name", params)) {
            if (params.get("name", params) != null) {
                intent.putExtra("name", params.get("name", params).toString());
            }
        }
        if (params.has("link", params)) {
            if (params.get("link", params) != null) {
                intent.putExtra("link", params.get("link", params).toString());
            }
        }

        // The caller's result handler sees this launch under resultCode.
        Utils.navigateForResult(activity, intent, resultCode);
    }

    @Override
    public void onSync(Intent intent) {
        super.onSync(intent);

        // When a DRIVE sync stops, an open "product" dialog is refreshed so it shows the newly
        // synced data.
        if (intent.getAction().equals("com.galdetro.ffm.sync.stop")) {
            if (intent.getStringExtra("action").equals("DRIVE")) {
                ProductDialog productDialog = (ProductDialog) getSupportFragmentManager().findFragmentByTag("product");
                if (productDialog != null) {
                    productDialog.update();
                }
            }
        }
    }
}
