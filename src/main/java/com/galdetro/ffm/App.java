/*
 * Application singleton that wires the app's services at startup and exposes them through static
 * getters backed by the instance stored in onCreate. onCreate installs monitoring, upload handling
 * and Firebase, runs account-scoped setup through init, installs the global Rhino context factory,
 * and starts a local server and a database debugging service. It then registers itself for
 * activity lifecycle callbacks, which track the visible activity, count non-splash activities to
 * show or hide the background service's notification, and journal how long each activity stayed
 * resumed. A 30-frame ring of downscaled screenshots, captured on the main thread and processed on
 * a pool, can be encoded into a video. The script, proxy and layout caches are cleared together
 * when watched files change or an activity is recreated.
 */
package com.galdetro.ffm;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.avocarrot.json2view.DynamicView;
import com.github.moduth.blockcanary.BlockCanary;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galdetro.ffm.common.Account;
import com.galdetro.ffm.common.Accounts;
import com.galdetro.ffm.common.AppBlockCanaryContext;
import com.galdetro.ffm.common.Exceptions;
import com.galdetro.ffm.common.Falcon;
import com.galdetro.ffm.common.FlipperInit;
import com.galdetro.ffm.common.Network;
import com.galdetro.ffm.common.Preferences;
import com.galdetro.ffm.common.Storage;
import com.galdetro.ffm.common.TrafficCounter;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.database.Database;
import com.galdetro.ffm.proxy.BaseScriptProxy;
import com.galdetro.ffm.scriptable.Journal;
import com.galdetro.ffm.scriptable.ScriptManager;
import com.galdetro.ffm.server.Server;
import com.galdetro.ffm.service.AutoLocationService;
import com.galdetro.ffm.service.BackgroundService;
import com.galdetro.ffm.widget.MapView;
import com.galdetro.ffm.widget.StatusIndicator;
import com.salsoft.sqlitestudioremote.SQLiteStudioService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStackRequest;

import okhttp3.OkHttpClient;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.json.JSONObject;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class App extends MultiDexApplication  implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Set at the start of onCreate; every static accessor dereferences it, so none of them may be
	 * called before the application is created.
	 */
	private static App application;

	/**
	 * Returns a single observer, creating it lazily for the given path; later calls ignore the
	 * argument and return the first observer, which is not started here. Each create, modify or
	 * delete event cancels the pending task and schedules a new one a second later, so a burst of
	 * changes causes one cache clear and one recreation of the active activity, a second after the
	 * last event.
	 */
	public static FileObserver getFileObserver(File file)
	{
		if(application.fileObserver == null)
		{
			// Shared by every task this observer schedules; its own thread runs them, hence the
			// hop to the UI thread below.
			final Timer timer = new Timer();
			application.fileObserver = new FileObserver(file.getPath())
			{
				@Override
				public void onEvent(int event, String path)
				{
					if(event == FileObserver.CREATE || event == FileObserver.MODIFY || event == FileObserver.DELETE)
					{
						if(application.fileObserverTimerTask != null)
							application.fileObserverTimerTask.cancel();
						timer.schedule(application.fileObserverTimerTask = new TimerTask()
						{
							@Override
							public void run()
							{
								clearScriptCache();
								Activity activeActivity = getActiveActivity();
								// Null when no activity is between start and stop; then only the
								// caches are cleared.
								if(activeActivity != null)
									activeActivity.runOnUiThread(activeActivity::recreate);
							}
						}, 1000);
					}
				}
			};
		}
		return application.fileObserver;
	}

	private PendingIntent mLocationPendingIntent;
	protected PL2303Driver mSerial;
	private GeofencingClient geofencingClient;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak keys: an entry can vanish once nothing else holds its key string, so callers must
	 * tolerate misses; clearScriptCache empties all three maps together.
	 */
	private final WeakHashMap<String, BaseScriptProxy<?>> scriptProxyCache = new WeakHashMap<>();
	private final WeakHashMap<String, Script> scriptCache = new WeakHashMap<>();
	private final WeakHashMap<String, DynamicView> layoutCache = new WeakHashMap<>();
	/**
	 * Counts created activities other than SplashActivity and drives showing and hiding of the
	 * background notification.
	 */
	private int activityCount = 0;
	/**
	 * Replaced on each start and cleared on the matching stop; the referent may also be garbage
	 * collected.
	 */
	private WeakReference<Activity> activeActivity;
	private Server server;
	private FileObserver fileObserver;
	private TimerTask fileObserverTimerTask = null;
	private final ExecutorService screenshotThreadPool = Executors.newCachedThreadPool();
	/**
	 * When full, CircularFifoQueue.add evicts the oldest frame through remove(), which is
	 * overridden to recycle that bitmap, so at most 30 frames hold pixel memory. Access is guarded
	 * by synchronizing on the queue itself in addBitmap and saveVideo.
	 */
	public final CircularFifoQueue<Bitmap> bitmapBuffer = new CircularFifoQueue<Bitmap>(30)
	{
		@Override
		public Bitmap remove()
		{
			Bitmap bitmap = super.remove();
			bitmap.recycle();
			return bitmap;
		}
	};
	/**
	 * Time of the latest resume, read on pause to compute the journaled duration.
	 */
	private long startWatch = 0;
	private final TrafficCounter trafficCounter = new TrafficCounter();

	/**
	 * Deletes the observer folder and its contents, ignoring failures; it creates no observer.
	 */
	public static void initFileObserver()
	{
		FileUtils.deleteQuietly(Storage.getFileObserverFolder());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come first: init below and every later static call read this field.
		application = this;
		BlockCanary.install(this, new AppBlockCanaryContext()).start();
		CaocConfig.Builder.create().trackActivities(true).apply();
		String uploadChannel = "isellmore.channel.main";
		UploadServiceConfig.initialize(this, uploadChannel, false);
		// Uploads share the lazily built client, so they pass through the same network interceptor
		// as other requests.
		UploadServiceConfig.setHttpStack((context, serverUrl, httpMethod) -> new OkHttpStackRequest(context, getOkHttpClient(),serverUrl, httpMethod));
		// All four status configurations are identical, so every upload state shows the same
		// title, message and small icon.
		UploadServiceConfig.setNotificationConfigFactory((context, uploadId) -> new UploadNotificationConfig(
				uploadChannel,
				false,
				new UploadNotificationStatusConfig(
						getString(R.string.MTK_App_UploadStatus_Title),
						getString(R.string.MTK_App_UploadStatus_Message),
						R.drawable.ic_launcher_small,
						0,
						null,
						null,
						new ArrayList<>(3),
						false,
						true),
				new UploadNotificationStatusConfig(
						getString(R.string.MTK_App_UploadStatus_Title),
						getString(R.string.MTK_App_UploadStatus_Message),
						R.drawable.ic_launcher_small,
						0,
						null,
						null,
						new ArrayList<>(3),
						false,
						true),
				new UploadNotificationStatusConfig(
						getString(R.string.MTK_App_UploadStatus_Title),
						getString(R.string.MTK_App_UploadStatus_Message),
						R.drawable.ic_launcher_small,
						0,
						null,
						null,
						new ArrayList<>(3),
						false,
						true),
				new UploadNotificationStatusConfig(
						getString(R.string.MTK_App_UploadStatus_Title),
						getString(R.string.MTK_App_UploadStatus_Message),
						R.drawable.ic_launcher_small,
						0,
						null,
						null,
						new ArrayList<>(3),
						false,
						true)));
		new GlobalRequestObserver(this, new RequestObserverDelegate()
		{
			@Override
			public void onProgress(Context context, UploadInfo uploadInfo)
			{
			}

			@Override
			public void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse)
			{
				// Only exactly 200 counts as success; any other code, including other 2xx codes,
				// is logged together with the body.
				if(serverResponse.getCode() == HttpURLConnection.HTTP_OK)
				{
					ContentValues contentValues = new ContentValues();
					// The part of the upload ID before the first "/" becomes MobileID, e.g.
					// "abc/photo.jpg" gives "abc"; the whole ID is the File key and the response
					// body the Link.
					contentValues.put("MobileID", StringUtils.split(uploadInfo.getUploadId(), "/")[0]);
					contentValues.put("File", uploadInfo.getUploadId());
					contentValues.put("Link", serverResponse.getBodyString());
					contentValues.put("Data", (String)null);
					Database.insertOrUpdate("DocumentStorage", contentValues);
				}
				else
					Exceptions.log(new Network.InvalidResponseCode(serverResponse.getCode(), serverResponse.getBodyString()));
			}

			@Override
			public void onError(Context context, UploadInfo uploadInfo, Throwable throwable)
			{
				Exceptions.log(throwable);
			}

			@Override
			public void onCompleted(Context context, UploadInfo uploadInfo)
			{
			}

			@Override
			public void onCompletedWhileNotObserving()
			{
			}
		});
		FirebaseApp.initializeApp(this);
		StatusIndicator.init(this);
		// Loads preferences and the current account and sets up account-scoped storage and
		// database; it runs after FirebaseApp because it uses analytics.
		init(this);
		MapView.init(this);
		// Installed globally before ScriptManager.enter so the first script context uses it; two
		// feature indices are forced, one on and one off, and all others keep the default.
		ContextFactory.initGlobal(new ContextFactory()
		{
			@Override
			protected boolean hasFeature(org.mozilla.javascript.Context cx, int featureIndex)
			{
				switch (featureIndex)
				{
					case 18:
						return true;
					case 20:
						return false;
				}
				return super.hasFeature(cx, featureIndex);
			}
		});
		ScriptManager.enter();

		try
		{

			// Local server on port 1986; an IOException only prints the trace and startup
			// continues without it.
			server = new Server(this, 1986);
			server.start();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		SQLiteStudioService.instance().setPort(12122);
		SQLiteStudioService.instance().start(this);
		// From here on every activity passes through the lifecycle methods below.
		registerActivityLifecycleCallbacks(this);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled( true );
	}

	public PL2303Driver getSerial()
	{
		return mSerial;
	}

	public void setSerial(PL2303Driver serial)
	{
		mSerial = serial;
	}
	private BackgroundService backgroundService;
	private ServiceConnection backgroundServiceConnection;
	private OnBackgroundServiceStart onBackgroundServiceStart;
	private OkHttpClient client;

	public interface OnBackgroundServiceStart
	{
		void onServiceStart();
	}

	/**
	 * Keeps only the latest callback; it runs once on the first connection and is then cleared, so
	 * reconnects do not call it again. The service is both bound, to obtain the local binder, and
	 * started, so it keeps running independently of the binding; from Android O the start must be
	 * a foreground start.
	 */
	public void startBackgroundService(OnBackgroundServiceStart onBackgroundServiceStart)
	{
		this.onBackgroundServiceStart = onBackgroundServiceStart;
		Intent intent = new Intent(this, BackgroundService.class);
		bindService(intent, backgroundServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				backgroundService = ((BackgroundService.LocalBinder) service).getService();

				if(App.this.onBackgroundServiceStart != null)
				{
					App.this.onBackgroundServiceStart.onServiceStart();
					App.this.onBackgroundServiceStart = null;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				backgroundService = null;
			}
		}, Context.BIND_AUTO_CREATE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(intent);
		else
			startService(intent);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		// Splash screens are excluded here and in onActivityDestroyed, keeping the count balanced.
		if(!(activity instanceof SplashActivity))
			activityCount++;

		// Example: the first non-splash activity raises the count from 0 to 1 and shows the
		// notification; if the service is not bound yet, nothing is shown until the next creation.
		if(activityCount > 0 && backgroundService != null)
			backgroundService.showNotification();
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		activeActivity = new WeakReference<>(activity);
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		startWatch = Utils.getUnixTime();
		if(backgroundService != null)
			backgroundService.setNotificationText(activity.getTitle());
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		// Example: resumed at 1000 and paused at 1030 gives duration 30, in the units of
		// Utils.getUnixTime. Intent extras are copied key by key; any failure, such as a value
		// JSONObject rejects, is only printed and nothing is journaled.
		long stopWatch = Utils.getUnixTime();
		try
		{
			JSONObject watch = new JSONObject();
			watch.put("class", activity.getClass().getSimpleName());
			watch.put("start", startWatch);
			watch.put("end", stopWatch);
			watch.put("duration", stopWatch - startWatch);
			watch.put("orientation", activity.getResources().getConfiguration().orientation);
			Bundle extras = activity.getIntent().getExtras();
			if(extras != null)
			{
				JSONObject intent = new JSONObject();
				Set<String> keys = extras.keySet();
				for(String key : keys)
					intent.put(key, extras.get(key));
				watch.put("intent", intent);
			}
			Journal.write(4, watch);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		// When moving from A to B, B starts before A stops, so the reference is cleared only if it
		// still points at the stopping activity.
		if(activity.equals(activeActivity.get()))
			activeActivity = new WeakReference<>(null);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		if(!(activity instanceof SplashActivity))
			activityCount--;

		// Decrements for the same activities counted on creation; at zero the notification is
		// hidden.
		if(activityCount == 0 && backgroundService != null)
			backgroundService.hideNotification();
	}

	@Nullable
	public static Activity getActiveActivity()
	{
		// Null before any activity starts, after the current one stops, or once it is collected.
		return application.activeActivity == null ? null : application.activeActivity.get();
	}

	public static App getInstance()
	{
		return application;
	}

	/**
	 * Posts the capture to the main thread with a one-second delay; errors, such as a failed
	 * capture, are only printed.
	 */
	public static void takeScreenshotFrameDelayed(Activity activity, MotionEvent event, String message)
	{
		if(!Preferences.Current.getRecordUserActions())
			return;
		mainHandler.postDelayed(() ->
		{
			try
			{
				Display display = activity.getWindowManager().getDefaultDisplay();
				int rotation = display.getRotation();
				// Capture runs on the main thread; scaling, annotation and buffering run on the
				// cached pool so the bitmap work does not hold the UI thread.
				Bitmap bitmap = Falcon.takeScreenshotBitmap(activity);
				application.screenshotThreadPool.execute(() -> addBitmap(rotation, bitmap, event, message));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}, 1000);
	}

	public static void takeScreenshotFrame(Activity activity, MotionEvent event, String message)
	{
		if(!Preferences.Current.getRecordUserActions())
			return;
		Runnable runnable = () ->
		{
			try
			{
				Display display = activity.getWindowManager().getDefaultDisplay();
				int rotation = display.getRotation();
				Bitmap bitmap = Falcon.takeScreenshotBitmap(activity);
				application.screenshotThreadPool.execute(() -> addBitmap(rotation, bitmap, event, message));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		};

		// Messages starting with "Exception" or "Destroy" are captured synchronously on the
		// calling thread before this method returns; all others are posted to the main looper.
		if(message.startsWith("Exception") || message.startsWith("Destroy"))
			runnable.run();
		else
			mainHandler.post(runnable);
	}

	/**
	 * Scales so the larger side becomes 500 pixels, then rounds each side up to an even number,
	 * e.g. 720x1280 gives scale 0.390625, width 281.25 truncated to 281 and bumped to 282, and
	 * height 500. The touch circle is drawn before scaling, at raw screen coordinates, so the
	 * incoming bitmap must be mutable. The source bitmap is recycled.
	 */
	public static void addBitmap(int rotation, Bitmap bitmap, MotionEvent event, String message)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		final float MAX_SIZE = 500.0f;
		float scale = Math.min(MAX_SIZE / width, MAX_SIZE / height);
		int scaledWidth = (int) ((float) width * scale);
		if(scaledWidth % 2 != 0)
			scaledWidth++;

		int scaledHeight = (int) ((float) height * scale);
		if(scaledHeight % 2 != 0)
			scaledHeight++;

		// Marks the touch point: red on down, green on up
		if(event != null)
		{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			// Any other action, such as a move, gives translucent black.
			paint.setColor(Color.argb(100, (event.getActionMasked() == MotionEvent.ACTION_DOWN ? 170 : 0), (event.getActionMasked() == MotionEvent.ACTION_UP ? 170 : 0), 0));
			Canvas canvas = new Canvas(bitmap);
			float radius = 100;
			canvas.drawCircle(event.getRawX(), event.getRawY(), radius, paint);
		}

		Matrix matrix = new Matrix();
		matrix.setScale(scaledWidth / (float) width, scaledHeight / (float) height);

		// Only 90 and 270 are rotated; ROTATION_0 and ROTATION_180 frames keep their orientation.
		if(rotation == Surface.ROTATION_90)
			matrix.postRotate(90);
		else if(rotation == Surface.ROTATION_270)
			matrix.postRotate(270);

		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		bitmap.recycle();
		bitmap = scaledBitmap;

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		// Stamps the local time and the message in white at x=10, y=10 on the scaled frame.
		canvas.drawText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()) + " " + message, 10, 10, paint);

		// Shares the queue's lock with saveVideo, so encoding never sees a frame being added or
		// evicted.
		synchronized(application.bitmapBuffer)
		{
			application.bitmapBuffer.add(bitmap);
		}
	}

	/**
	 * Encodes the buffered frames oldest first at one frame per two seconds, so a full buffer of
	 * 30 frames yields a 60-second clip. Returns false if recording is off or any step throws;
	 * try-with-resources closes the channel either way. The frames stay in the buffer afterward.
	 */
	public static boolean saveVideo(File file)
	{
		if(!Preferences.Current.getRecordUserActions())
			return false;
		try(SeekableByteChannel out = NIOUtils.writableChannel(file))
		{
			AndroidSequenceEncoder encoder = new AndroidSequenceEncoder(out, Rational.R(1, 2));
			synchronized(application.bitmapBuffer)
			{
				for(Bitmap bitmap : application.bitmapBuffer)
					encoder.encodeImage(bitmap);
			}
			encoder.finish();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		SQLiteStudioService.instance().stop();
		ScriptManager.exit();
		server.stop();
		if(backgroundServiceConnection != null)
		{
			unbindService(backgroundServiceConnection);
			backgroundServiceConnection = null;
		}
	}

	public static WeakHashMap<String, BaseScriptProxy<?>> getScriptProxyCache()
	{
		return application.scriptProxyCache;
	}

	public static FirebaseAnalytics getAnalytics()
	{
		return FirebaseAnalytics.getInstance(application);
	}
	public static TrafficCounter getTrafficCounter()
	{
		return application.trafficCounter;
	}

	public static ExecutorService getScriptThread()
	{
		return application.scriptThread;
	}

	public static WeakHashMap<String, Script> getScriptCache()
	{
		return application.scriptCache;
	}

	public static WeakHashMap<String, DynamicView> getLayoutCache()
	{
		return application.layoutCache;
	}

	/**
	 * Empties all three caches together so scripts, proxies and layouts are rebuilt from the
	 * current files.
	 */
	public static void clearScriptCache()
	{
		application.scriptCache.clear();
		application.scriptProxyCache.clear();
		application.layoutCache.clear();
	}

	/**
	 * The factory wraps the executor's worker, not each task, so ScriptManager.enter and exit
	 * bracket the whole life of the single JsThread and every submitted task runs inside that
	 * entered context. The 100000-byte stack size is a request the platform may ignore.
	 */
	private final ExecutorService scriptThread = Executors.newSingleThreadExecutor(runnable -> new Thread(new ThreadGroup("Scripts"), () ->
	{
		ScriptManager.enter();
		runnable.run();
		ScriptManager.exit();
	}, "JsThread", 100000));

	/**
	 * Clears the caches, starts a fresh instance of the activity's own class and finishes every
	 * activity in its task affinity; overridePendingTransition(0, 0) suppresses the animation.
	 */
	public static void recreate(BaseActivity<?> activity)
	{
		clearScriptCache();
		activity.startActivity(new Intent(activity, activity.getClass()));
		activity.finishAffinity();
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Preferences are set up first because the account lookup and later steps read them. Without
	 * an account only crash reporting and storage are set up, without account data, and Database
	 * and Journal stay uninitialized. Ends by deleting the observer folder and returns the
	 * account, which may be null.
	 */
	public static Account init(Context context)
	{
		Preferences.init(context);
		final Account account = Accounts.getCurrentAccount();
		FlipperInit.init(context.getApplicationContext(), account);
		try
		{
			// A RuntimeException from this call is ignored so startup continues.
			WebView.setWebContentsDebuggingEnabled(Preferences.Common.getEngineerMenu());
		}
		catch(RuntimeException ignored)
		{
		}
		if(account != null)
		{
			// Test accounts disable analytics collection; the route name becomes the analytics
			// user ID.
			getAnalytics().setAnalyticsCollectionEnabled(!account.isTest);
			getAnalytics().setUserId(account.routeName);
			Exceptions.init(context, Preferences.Current.getAll(), account);
			Storage.init(context, account.instance);
			Database.init(context, account.instance);
			Journal.init();
		}
		else
		{
			Exceptions.init(context, null, null);
			Storage.init(context, null);
		}
		initFileObserver();
		return account;
	}


	public static BackgroundService getService()
	{
		return application.backgroundService;
	}

	public static int getActivityCount()
	{
		return application.activityCount;
	}

	/**
	 * Built once and reused: a service intent for AutoLocationService with request code 0 and
	 * FLAG_UPDATE_CURRENT.
	 */
	public static PendingIntent getLocationPendingIntent()
	{
		if(application.mLocationPendingIntent != null)
		{
			return application.mLocationPendingIntent;
		}
		Intent intent = new Intent(application, AutoLocationService.class);
		application.mLocationPendingIntent = PendingIntent.getService(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return application.mLocationPendingIntent;
	}

	/**
	 * Provides access to the Geofencing API.
	 */
	public static GeofencingClient getGeofencingClient()
	{
		if(application.geofencingClient == null)
		{
			application.geofencingClient = LocationServices.getGeofencingClient(application);
		}
		return application.geofencingClient;
	}

	/**
	 * Built on first use with the interceptor from FlipperInit and then shared, including by the
	 * upload stack.
	 */
	public static OkHttpClient getOkHttpClient()
	{
		if(application.client == null)
		{
			final OkHttpClient.Builder builder = new OkHttpClient.Builder();

			FlipperInit.addNetworkInterceptor(builder);

			application.client = builder.build();
		}
		return application.client;
	}
}
