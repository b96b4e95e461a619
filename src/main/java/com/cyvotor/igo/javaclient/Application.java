/*
 * Keeps the process-wide state the rest of the client reaches through static fields, and runs the
 * start and exit of the app. onCreate sets the singleton, loads Config, records the locale on
 * first run and counts activities through lifecycle callbacks. Work that needs an IgoActivity is
 * queued until setIgoActivity marks one ready, then run on it. onPermissionsGranted installs the
 * data and reloads Config around it, and exit undoes the registrations, stops the main service and
 * finishes the tracked activities. ServiceRunner tracks whether the main and SLAPI services are
 * starting or running.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.tts.prilaren.TTSPrilaren;
import com.cyvotor.igo.javaclient.view.IMapView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: it holds the activity the engine works with, the registered receivers and
 * observers, and runs the application side of the start (settings and data install).
 */
public class Application extends android.app.Application {
  /**
   * Tag passed to every DebugLogger call in this class.
   */
  private static final String logname = "Application";
  private static final String PREFERENCES_NAME = "ApplicationPreferences";
  private static final String PREF_LOCALE = "locale";
  /**
   * Holds the VERSION_CODE of the last install that did not throw; the default 0 on a fresh
   * install never matches, so newVersion is true the first time.
   */
  private static final String PREF_DATA_VERSION = "data_version";
  /**
   * One id for notify and cancel, so a new background notification replaces the old one and cancel
   * removes it.
   */
  private static final int BG_NOTIFICATION_ID = 1;

  public static final int APPICON_ID = R.drawable.icon;

  /**
   * Set in onCreate; the static helpers below dereference it, so they need onCreate to have run.
   */
  public static Application anApplication;
  /**
   * Written by NNG.reInit with the engine's Init result, false after a failed library load.
   */
  public static boolean NNG_FullyLoaded = false;
  /** When set, IgoActivity.onDestroy blocks until the engine stopped and may end the process. */
  public static boolean exitOnDestroy = false;
  /**
   * Created in onCreate; MainService reports its state back through it.
   */
  public static ServiceRunner serviceRunner;

  /**
   * sIgoActivity, sIgoActivityReady and sActivityCommands are read and written under the
   * sActivityCommands lock.
   */
  private static IgoActivity sIgoActivity = null;
  private static boolean sIgoActivityReady = false;
  private static final List<IActivityCommand> sActivityCommands = new ArrayList<IActivityCommand>();
  /**
   * The last result of checkForSDCard: true only when storage was missing and notify was asked
   * for.
   */
  private static boolean sSDNotification = false;
  private static TTSPrilaren sTTSSpeaker = null;

  private final List<IReceiver> mReceivers = new ArrayList<IReceiver>();
  private final List<IObserver> mObservers = new ArrayList<IObserver>();
  /**
   * Activities between onActivityCreated and onActivityDestroyed; exit finishes them.
   */
  private final List<Activity> mActivities = new ArrayList<Activity>();
  /**
   * Started minus stopped activities; above zero means at least one is visible.
   */
  private int mStartedActivities = 0;
  /**
   * Starts as the application itself; createMapView uses it, so setApplicationContext only affects
   * a view created after the call.
   */
  private Context mContext;
  private ScreenSizes mScreenSizes;
  private MapView mMapView;

  /**
   * Work that needs a ready IgoActivity; runActivityCommand defers it until one exists.
   */
  public interface IActivityCommand {
    void run(IgoActivity activity);
  }

  /** The display's size, and the rawdisplay size of sys.txt (0 when not set). */
  public static class ScreenSizes {
    /**
     * Display width and height in pixels from DisplayMetrics.
     */
    public int mSize_x;
    public int mSize_y;
    /**
     * From sys.txt rawdisplay/screen_x and screen_y, 0 when the keys are absent.
     */
    public int mSize_x2;
    public int mSize_y2;
    private boolean mOrientationFixed;

    public boolean isOrientationFixed() {
      return mOrientationFixed;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    anApplication = this;
    mContext = this;
    serviceRunner = new ServiceRunner();
    Config.init(this);
    // Saves only when nothing is stored yet, so a locale saved earlier is kept and
    // localeHasBeenChanged compares against it.
    if (getPreferences().getString(PREF_LOCALE, null) == null) {
      saveCurrentLocale();
    }
    // These callbacks keep mActivities and mStartedActivities current for exit and
    // isAppInForeground.
    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity activity, Bundle state) {
        mActivities.add(activity);
      }

      public void onActivityStarted(Activity activity) {
        mStartedActivities++;
      }

      public void onActivityResumed(Activity activity) {
      }

      public void onActivityPaused(Activity activity) {
      }

      public void onActivityStopped(Activity activity) {
        mStartedActivities--;
      }

      public void onActivitySaveInstanceState(Activity activity, Bundle state) {
      }

      public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
      }
    });
  }

  private SharedPreferences getPreferences() {
    return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
  }

  public void setApplicationContext(Context context) {
    mContext = context;
  }

  public static IgoActivity getIgoActivity() {
    return sIgoActivity;
  }

  /** A ready activity runs the activity commands waiting for one. */
  public static void setIgoActivity(IgoActivity activity, boolean ready) {
    List<IActivityCommand> commands;
    // Setting the activity and draining the queue under the same lock runActivityCommand takes
    // means a command is either queued before the drain or run directly, never dropped between the
    // two.
    synchronized (sActivityCommands) {
      sIgoActivity = activity;
      sIgoActivityReady = activity != null && ready;
      // A null or not-ready activity leaves the queue intact; the commands wait for the next ready
      // one.
      if (!sIgoActivityReady) {
        return;
      }
      // The queue is copied and emptied, and commands run outside the lock so other threads
      // calling runActivityCommand are not held while they run.
      commands = new ArrayList<IActivityCommand>(sActivityCommands);
      sActivityCommands.clear();
    }
    for (IActivityCommand command : commands) {
      command.run(activity);
    }
  }

  /** Runs command on the ready activity now, or on the next one that becomes ready. */
  public void runActivityCommand(IActivityCommand command) {
    IgoActivity activity;
    synchronized (sActivityCommands) {
      if (!sIgoActivityReady) {
        sActivityCommands.add(command);
        return;
      }
      activity = sIgoActivity;
    }
    // Runs on the calling thread, not posted to the activity's thread.
    command.run(activity);
  }

  public void registerFunctorCollection(IFunctorCollection functorCollection) {
    functorCollection.registerFunctors();
  }

  public void registerReceiver(IReceiver receiver) {
    // register() is called before the receiver joins the list; exit calls unregister on each
    // listed one.
    receiver.register();
    synchronized (mReceivers) {
      mReceivers.add(receiver);
    }
  }

  public void registerObserver(IObserver observer) {
    observer.register();
    synchronized (mObservers) {
      mObservers.add(observer);
    }
  }

  public void registerCommonReceivers() {
    registerReceiver(Sound.getInstance());
  }

  /**
   * The application side of the start, run off the UI thread once the permissions are granted:
   * settings, factory reset and the data install. A new install or version rebuilds the data.
   */
  public void onPermissionsGranted() {
    DebugLogger.D3(logname, "onPermissionsGranted");
    // The first reload picks up a server-folder sys.txt left by an earlier install before the
    // install decides what to do.
    Config.reload(Config.SOURCE_PACKAGED | Config.SOURCE_SERVER_FOLDER);
    // Without storage it returns before writing PREF_DATA_VERSION, so the next call tries the
    // install again.
    if (!checkForSDCard(true)) {
      DebugLogger.D2(logname, "no storage for the data");
      return;
    }
    Resources res = getResources();
    // For example a stored 0 against a VERSION_CODE of 42 gives true; after a run that stores 42,
    // the next start gives false.
    boolean newVersion = getPreferences().getInt(PREF_DATA_VERSION, 0) != com.cyvotor.igo.javaclient.refprod.BuildConfig.VERSION_CODE;
    new File(Config.serverFolder).mkdirs();
    DataInstaller.checkFactoryReset(getIgoActivity());
    DataInstaller.RebuildLibDir(res, newVersion);
    try {
      // A returned exception is only logged and the version is still recorded, so that failure is
      // not retried on the next start.
      Exception exception = DataInstaller.RebuildDataDir(res, newVersion);
      if (exception != null) {
        DebugLogger.D2(logname, "data install on the storage failed", exception);
      }
      getPreferences().edit().putInt(PREF_DATA_VERSION, com.cyvotor.igo.javaclient.refprod.BuildConfig.VERSION_CODE).commit();
    } catch (Exception e) {
      DebugLogger.D1(logname, "data install failed", e);
      final String message = e instanceof NNG.ImproperContent ? getString(R.string.improper_content, e.getMessage()) : e.toString();
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          Toast.makeText(Application.this, message, Toast.LENGTH_LONG).show();
        }
      });
      exit(true);
      return;
    }
    // Read again because the install may have placed a new sys.txt in the server folder.
    Config.reload(Config.SOURCE_PACKAGED | Config.SOURCE_SERVER_FOLDER);
  }

  /** The view the engine draws into; one for the process, moved between activities. */
  public IMapView createMapView() {
    // Created once and cached; later calls return the same view even if mContext changed.
    if (mMapView == null) {
      mMapView = new MapView(mContext);
    }
    return mMapView;
  }

  private static class MapView extends SurfaceView implements IMapView {
    MapView(Context context) {
      super(context);
      // Focusable in both modes so the view can take key and touch focus.
      setFocusable(true);
      setFocusableInTouchMode(true);
    }

    public View asView() {
      return this;
    }

    public View getCommonInterface() {
      return this;
    }
  }

  /**
   * Ends the app: stops the engine, unregisters the receivers and observers, stops the service and
   * finishes every activity. With exitOnDestroy the activity's destroy may end the process.
   */
  public static void exit(boolean exitOnDestroy) {
    DebugLogger.D3(logname, "exit(" + exitOnDestroy + ")");
    // Stored before teardown so IgoActivity.onDestroy, reached through the finish() calls below,
    // sees the value.
    Application.exitOnDestroy = exitOnDestroy;
    final Application app = anApplication;
    ServerRunner.stopEngine();
    // Each list is unregistered and cleared under its lock, so a second exit finds nothing left to
    // unregister.
    synchronized (app.mReceivers) {
      for (IReceiver receiver : app.mReceivers) {
        receiver.unregister();
      }
      app.mReceivers.clear();
    }
    synchronized (app.mObservers) {
      for (IObserver observer : app.mObservers) {
        observer.unregister();
      }
      app.mObservers.clear();
    }
    // Same intent startMainService uses, so it stops that service.
    app.stopService(serviceRunner.mainServiceIntent());
    Runnable finish = new Runnable() {
      public void run() {
        // Iterates a copy because onActivityDestroyed removes from mActivities.
        for (Activity activity : new ArrayList<Activity>(app.mActivities)) {
          activity.finish();
        }
      }
    };
    // finish() must run on the main thread: directly if already there, posted otherwise.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      finish.run();
    } else {
      new Handler(Looper.getMainLooper()).post(finish);
    }
  }

  /** With wait, blocks for at most five seconds while the engine is still running. */
  public static void blockWhileExit(boolean wait) {
    // With wait, the loop polls every 50 ms, about 100 times before the 5000 ms deadline; without
    // wait, or after an interrupt, it returns at once.
    long deadline = System.currentTimeMillis() + 5000;
    while (wait && ServerRunner.isEngineRunning() && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** Whether the storage for the data is there; without it, and with notify, the user is asked for it. */
  public static boolean checkForSDCard(boolean notify) {
    File dir = new File(Config.sdcardDir);
    // Present only when external storage is mounted and the iGO folder exists or can be created.
    boolean present = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
        && (dir.isDirectory() || dir.mkdirs());
    sSDNotification = !present && notify;
    if (sSDNotification) {
      InsertSDCard.show();
    }
    return present;
  }

  public static boolean isThereSDNotification() {
    return sSDNotification;
  }

  private static String currentLocale() {
    // The first configured locale as Locale.toString gives it, for example "en_US".
    return anApplication.getResources().getConfiguration().getLocales().get(0).toString();
  }

  /** Whether the locale differs from the one saved by saveCurrentLocale. */
  public static boolean localeHasBeenChanged() {
    String saved = anApplication.getPreferences().getString(PREF_LOCALE, null);
    // Without a saved locale the answer is false.
    return saved != null && !saved.equals(currentLocale());
  }

  public static void saveCurrentLocale() {
    anApplication.getPreferences().edit().putString(PREF_LOCALE, currentLocale()).commit();
  }

  /**
   * Application id and version come from the refprod BuildConfig, flavor and build type from this
   * package's BuildConfig.
   */
  public static void logBuild() {
    DebugLogger.D3(logname, "build " + com.cyvotor.igo.javaclient.refprod.BuildConfig.APPLICATION_ID
        + " " + com.cyvotor.igo.javaclient.refprod.BuildConfig.VERSION_NAME
        + " (" + BuildConfig.FLAVOR + ", " + BuildConfig.BUILD_TYPE + ") on " + Build.MODEL
        + ", Android " + Build.VERSION.RELEASE);
  }

  /** The speech engine; TTSPrilaren instances share it. */
  public static synchronized TTSPrilaren getTTSSpeaker() {
    // Lazily created under the class lock, so one instance serves the process.
    if (sTTSSpeaker == null) {
      sTTSSpeaker = new TTSPrilaren();
    }
    return sTTSSpeaker;
  }

  /** Routes the navigation sound as sound/audio_mode says, by default the normal mode. */
  public static void setupAudioPath(AudioManager am) {
    // Config.getInt gives MODE_NORMAL when the key is missing or not a number.
    am.setMode(Config.getInt("sound", "audio_mode", AudioManager.MODE_NORMAL));
  }

  public static AudioManager getAudioManager() {
    return (AudioManager) anApplication.getSystemService(Context.AUDIO_SERVICE);
  }

  /** The engine's HTTP helper: android.http_get returns the body of a GET, null on failure. */
  public static IFunctorCollection getAntHttpUtility() {
    return new IFunctorCollection() {
      public void registerFunctors() {
        // The last argument names the method below, so the two must be renamed together.
        AndroidGo.getInstance().registerFunctor("android.http_get", this, "httpGet");
      }

      public String httpGet(String url) {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          try {
            // getInputStream throws IOException for HTTP error statuses, so those also end in the
            // catch and return null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
              out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
          } finally {
            // Runs on success and on failure.
            connection.disconnect();
          }
        } catch (IOException e) {
          DebugLogger.D2(logname, "httpGet " + url, e);
          return null;
        }
      }
    };
  }

  public void resetScreenSizes() {
    // Metrics of the current configuration; call again after a rotation to refresh.
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    ScreenSizes sizes = new ScreenSizes();
    sizes.mSize_x = metrics.widthPixels;
    sizes.mSize_y = metrics.heightPixels;
    sizes.mSize_x2 = Config.getInt("rawdisplay", "screen_x", 0);
    sizes.mSize_y2 = Config.getInt("rawdisplay", "screen_y", 0);
    sizes.mOrientationFixed = Config.getBool("rawdisplay", "fixed_orientation", false);
    // Assigned only after every field is filled.
    mScreenSizes = sizes;
  }

  public ScreenSizes getScreenSizes() {
    // Built on first use from the display and Config.
    if (mScreenSizes == null) {
      resetScreenSizes();
    }
    return mScreenSizes;
  }

  public boolean isAppInForeground() {
    return mStartedActivities > 0;
  }

  /**
   * Starts the app's services: the main service (the manifest's MAIN_SERVICE), and the SLAPI
   * service where the package has one.
   */
  public class ServiceRunner {
    /**
     * True from startMainService until MainService reports through onMainServiceState.
     */
    private boolean mMainStarting = false;
    /**
     * Set by MainService.onCreate and cleared by its onDestroy.
     */
    private boolean mMainRunning = false;
    /**
     * Set by startSlapiService from the result of startService.
     */
    private boolean mSlapiStarting = false;

    Intent mainServiceIntent() {
      return new Intent("com.cyvotor.igo.javaclient.MAIN_SERVICE").setPackage(getPackageName());
    }

    /** Started from the background, the background notification shows at once. */
    public synchronized void startMainService(boolean inBackground) {
      mMainStarting = true;
      startService(mainServiceIntent());
      // Called with false from the foreground, this also cancels an earlier background
      // notification.
      showBGNotification(inBackground);
    }

    public synchronized boolean isMainServiceRunningOrStarting() {
      return mMainStarting || mMainRunning;
    }

    /**
     * Called by MainService; any report ends the starting state.
     */
    synchronized void onMainServiceState(boolean running) {
      mMainRunning = running;
      mMainStarting = false;
    }

    public synchronized void startSlapiService() {
      Intent intent = new Intent("com.cyvotor.igo.javaclient.SLAPI_SERVICE").setPackage(getPackageName());
      // null when no service in the package answers the action.
      ResolveInfo info = getPackageManager().resolveService(intent, 0);
      if (info == null) {
        DebugLogger.D4(logname, "no SLAPI service in this package");
        return;
      }
      // startService returns null when the service cannot be found.
      mSlapiStarting = startService(intent) != null;
    }

    public synchronized boolean isSlapiServiceRunningOrStarting() {
      return mSlapiStarting;
    }

    /** Shows or removes the notification that the app runs in the background. */
    public void showBGNotification(boolean show) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (!show) {
        nm.cancel(BG_NOTIFICATION_ID);
        return;
      }
      // Creating a channel with an existing id keeps the user's settings for it, so calling this
      // on every show is harmless.
      nm.createNotificationChannel(new NotificationChannel("background", getString(R.string.app_name),
          NotificationManager.IMPORTANCE_LOW));
      Notification.Builder builder = new Notification.Builder(Application.this, "background");
      Intent intent = IgoActivity.getMainActivityIntent();
      builder.setSmallIcon(APPICON_ID)
          .setContentTitle(getString(R.string.app_name))
          .setContentText(getString(R.string.running_in_background))
          .setOngoing(true)
          .setContentIntent(android.app.PendingIntent.getActivity(Application.this, 0, intent,
              android.app.PendingIntent.FLAG_IMMUTABLE));
      nm.notify(BG_NOTIFICATION_ID, builder.build());
    }
  }
}
