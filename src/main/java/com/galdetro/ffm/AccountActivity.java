/*
 * Shows an activation screen where the user types a numeric code into an OTP view and picks an
 * interface language. When the code equals a fixed value it toggles the engineer-menu preference
 * locally; any other complete code is sent with the device id, locale and system info to the
 * activation URL. A successful JSON reply is stored as preferences for the named instance,
 * registered as an account and switched to on the UI thread. Failures re-enable input and show an
 * error under the code.
 */
package com.galdetro.ffm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.Network;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.proxy.BaseScriptProxy;

import in.aabhasjindal.otptextview.OTPListener;
import in.aabhasjindal.otptextview.OtpTextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.mozilla.javascript.NativeObject;

public class AccountActivity extends BaseActivity implements OTPListener {
	@BindView(R.id.otp_view)
	OtpTextView code;
	@BindView(R.id.toolbar)
	Toolbar toolbar;
	@BindView(R.id.error)
	TextView error;
	@BindView(R.id.message)
	TextView message;
	@BindView(R.id.locale)
	AppCompatSpinner locale;
	/**
	 * Inner edit field of the OTP view, read by reflection; it is disabled while a code is handled
	 * and re-enabled by setError so the user can retry.
	 */
	private TextView otpChildEditText;
	/**
	 * Stays false until the spinner's first selection callback, which fires after setup and must
	 * not count as a user choice.
	 */
	private boolean init;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		ButterKnife.bind(this);

		// Init Toolbar
		setupActionBar();
		init = false;
		final String current = Preferences.getLocale();

		String messageText = getIntent().getStringExtra("message");
		if (messageText != null) {
			message.setVisibility(View.VISIBLE);
			message.setText(messageText);
		}
		code.setOtpListener(this);
		try {
			Field privateStringField = code.getClass().getDeclaredField("otpChildEditText");
			privateStringField.setAccessible(true);
			otpChildEditText = (TextView) privateStringField.get(code);
		}
		catch (Exception ex) {
		}

		ArrayAdapter<Locale> locales =
				new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Locale.fromResource(this));
		locale.setAdapter(locales);
		// Preselects the entry whose key equals the saved locale; with no saved locale or no
		// match, the spinner keeps position 0.
		for (int i = 0; i < locales.getCount(); i++) {
			Locale item = locales.getItem(i);
			String key = item.getKey();
			if (current != null && current.equals(key)) {
				locale.setSelection(i);
			}
		}
		locale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Locale locale = locales.getItem(position);
				String key = locale.getKey();
				// Recreates the activity only for choices after the initial callback and only when
				// the key differs from the saved one; picking the default entry, whose key is
				// null, always counts as a change.
				if (init && (key == null || !key.equals(current))) {
					Preferences.setLocale(key);
					recreate();
				}
				init = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	private void setupActionBar() {
		// А также для кнопки навигации вверх
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.MTK_AccountActivity_setupActionBar_RouteActivation);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onInteractionListener() {
		error.setVisibility(View.GONE);
	}

	public void setError(Throwable e) {
		if (e.getMessage() != null) {
			setError(e.getMessage());
		}
		else {
			setError(e.toString());
		}
	}

	public void setError(String msg) {
		// Re-enables input so a new code can be typed after a failure.
		otpChildEditText.setEnabled(true);
		error.setVisibility(View.VISIBLE);
		error.setText(msg);
		code.showError();
	}

	public void setError(int msg) {
		otpChildEditText.setEnabled(true);
		error.setVisibility(View.VISIBLE);
		error.setText(msg);
		code.showError();
	}

	@Override
	public void onOTPComplete(String otp) {
		// Locks input and shows the success style before the result is known; a later setError
		// re-enables input and shows the error style.
		otpChildEditText.setEnabled(false);
		code.post(code::showSuccess);
		int otpValue;
		try {
			otpValue = Integer.parseInt(otp);
		}
		catch (Exception ex) {
			setError(ex);
			return;
		}
		// This fixed code flips the engineer-menu flag instead of activating, then finishes with
		// result 3 for the caller.
		if (otpValue == 31085) {
			if (Preferences.Common.getEngineerMenu()) {
				Preferences.Common.setEngineerMenu(false);
				Toast.makeText(this, "- Инженерное меню отключено -", Toast.LENGTH_LONG).show();
				setResult(3);
				finish();
			}
			else {
				Preferences.Common.setEngineerMenu(true);
				Toast.makeText(this, "+ Инженерное меню включено +", Toast.LENGTH_LONG).show();
				setResult(3);
				finish();
			}
			return;
		}
		if (!Preferences.checkConnection()) {
			setError(R.string.MTK_Checker_checkNewVisit_CheckConnection);
			return;
		}

		// The query carries the code, device id, current locale and platform; the POST body is the
		// device's system info as JSON.
		String params = "?key=" + otpValue + "&device=" + Preferences.getAndroidId() + "&locale=" + Preferences.getLocale() + "&platform=android";
        Request request = new Request.Builder()
				.url(Preferences.Common.getActivationUrl(otpValue, params))
                .post(RequestBody.create(Preferences.getSystemInfo(this).toString(), MediaType.parse("application/json")))
                .build();

		// Derives a client with a 120-second read timeout for this call only, so the shared
		// client's settings stay unchanged.
		App.getOkHttpClient().newBuilder()
				.readTimeout(120, TimeUnit.SECONDS)
				.build().newCall(request).enqueue(new Network.Callback(this) {
			@Override public void onError(Exception e) {
				// The raw message is shown first; a 402 response then replaces it with the
				// invalid-activation text, and a 415 also opens the message in a browser page.
				AccountActivity.this.setError(e.getMessage());
				if (e instanceof Network.InvalidResponseCode) {
					if(((Network.InvalidResponseCode) e).getCode() == 415) {
						BrowserActivity.showPage(AccountActivity.this, AccountActivity.this.getString(R.string.MTK_BaseActivity_onSync_SynchronizationError), e.getMessage());
					}
					else if(((Network.InvalidResponseCode) e).getCode() == 402) {
						AccountActivity.this.setError(R.string.MTK_AccountActivity_check_account_InvalidActivation);
					}
				}
			}

			@Override public void onSuccess(Response response) throws Exception {
				try (ResponseBody body = response.body()) {
					InputStream in = new BufferedInputStream(body.byteStream());
					// Marks the buffered stream so that up to 10000 bytes consumed by the reader
					// can be rewound with reset.
					in.mark(10000);
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");

					Network.wrapJsonResponse(in, () -> {
						JsonReader jsonReader = new JsonReader(reader);
						JsonObject jsonObject = new Gson().fromJson(jsonReader, JsonObject.class);

						// The reply must carry an Instance field; its value names the preferences
						// set that read then fills from the whole object.
						String instance = jsonObject.get("Instance").getAsString();
						Preferences.PreferencesCurrent instancePreferences = new Preferences.PreferencesCurrent(AccountActivity.this, instance);
						instancePreferences.read(jsonObject);

						Bundle params = new Bundle();
						params.putBoolean("success", true);
						App.getAnalytics().logEvent("login", params);

						// The account is stored first; changeInstance is posted to the UI thread
						// because this callback may run on another thread.
						Accounts.addAccount(Accounts.updateAccount(instancePreferences, true));
						runOnUiThread(() -> {
							Accounts.changeInstance(AccountActivity.this);
						});
						return true;
					});
				}
			}
		});
	}

	/**
	 * Opens the activation screen for a result under the given request code, with an optional
	 * message shown above the code entry.
	 */
	public static void start(BaseActivity context, int code, String msg) {
		Intent i = new Intent(context, AccountActivity.class);
		if (msg != null) {
			i.putExtra("message", msg);
		}
		context.startActivityForResult(i, code);
	}

	@Override
	public void startup(NativeObject globalScope) {}

	@Override
	public void onScriptLoad(Bundle args, BaseScriptProxy provider) {}

	private static class Locale {
		private final String key;
		private final String value;

		public Locale(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Builds the spinner entries from the locales array. Each non-empty item is split on '-'
		 * into key and label, so "en-English" gives key "en" shown as "English"; an empty item
		 * becomes the default entry with a null key.
		 */
		public static List<Locale> fromResource(Context context) {
			CharSequence[] items = context.getResources().getTextArray(R.array.locales);
			List<Locale> res = new ArrayList<>();
			for (CharSequence item : items) {
				if (item.length() > 0) {
					res.add(new Locale(org.apache.commons.lang3.StringUtils.split(item.toString(), '-')[0], org.apache.commons.lang3.StringUtils.split(item.toString(), '-')[1]));
				}
				else {
					res.add(new Locale(null, "\uD83C\uDF10 Default"));
				}
			}
			return res;
		}
	}
}
