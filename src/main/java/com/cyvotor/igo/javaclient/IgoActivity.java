/*
 * Hosts the navigation engine's map screen and passes Android lifecycle events to it. onCreate
 * records the instance and requests permissions. Once they are granted, onPermissionsGranted sets
 * window flags, waits for external storage and registers the functors through which the engine
 * drives menus, the title, orientation and backgrounding. It then notifies the static
 * recreated-listeners and waits for the intro phase before calling onLoadingFinished.
 * startLoaderThread initialises the engine off the UI thread, offers the pending intent to the
 * processor chain under mIntentLock (which onNewIntent also holds), and installs the map view;
 * MessageBox blocks its caller on a per-call array until endDialog or onDestroy wakes it.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.intentprocessers.GeoIntentProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.voice_recognition.GoogleVR;
import com.cyvotor.program.ProgramPhases;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class IgoActivity extends AppCompatActivity
{
  /**
   * Extra that onNewIntent puts on every intent it receives; the loader thread skips any intent
   * carrying it, so an intent already handled on arrival is not processed again after loading.
   */
  static final String INTENT_HANDLED = "com.cyvotor.igo.javaclient.INTENT_HANDLED";
  /**
   * Extra set by startInForegroundExtras; when processIntent finds it true, it schedules a
   * keyguard exit one second later, whatever the processors returned.
   */
  static final String INTENT_STARTLOCKS = "com.cyvotor.igo.javaclient.STARTLOCKS";

  public static String EXTRA_IS_INTERNAL_EVENT = "com.cyvotor.igo.javaclient.extra.IS_INTERNAL_EVENT";
  //extra key of boolean type, marks intents broadcast by the app itself.

  final String mIntentLock = "IntentLock";
  /**
   * Menu last passed to onCreateOptionsMenu; every engine-called menu method checks it for null on
   * the UI thread and does nothing until it is set.
   */
  protected Menu mMenu;

  public class optionsMenuItem
  {
    String title = "";
    String icon = "";
    boolean enabled = true;
    boolean visible = true;
  };

  /**
   * Copy-on-write so processIntent can iterate while another thread, such as the loader thread,
   * appends a processor; processors are offered intents in the order they were added.
   */
  private List<IIntentProcesser> mIntentProcessers = new CopyOnWriteArrayList<IIntentProcesser>();
  /**
   * Keyed by request code, so registering a second handler for the same code replaces the first.
   */
  private Map<Integer, IActivityResultHandler> mActivityResultHandlers = new HashMap<Integer, IActivityResultHandler>();
  private List<OnActivityDestroyedListener> mOnDestroyedListeners = new ArrayList<OnActivityDestroyedListener>();
  /**
   * Static, so listeners registered through one instance outlive its destruction; the next
   * instance calls them in onPermissionsGranted and empties the list.
   */
  private static List<OnActivityRecreatedListener> mOnRecreatedListeners = new ArrayList<OnActivityRecreatedListener>();
  /**
   * Ids passed to showDialog by MessageBox and switched on in onCreateDialog.
   */
  private static final int DIALOG_ABORTRETRYIGNORE = 1;
  private static final int DIALOG_OK = 2;
  private static final int DIALOG_OKCANCEL = 3;
  /**
   * Most recently created activity; onCreate destroys a previous one that is still recorded, and
   * onDestroy clears it.
   */
  private static IgoActivity INSTANCE = null;

  private static final String logname = "IgoActivity";

  /**
   * Set on the UI thread just before showDialog and read by onCreateDialog when it builds the
   * dialog.
   */
  private String dialogMsg;
  private String dialogTitle;

  private final String shortLock = new String("shortLock");

  private GoogleVR googleVR = null;
  private boolean destroyed = false;

  private Locale prevLocale = null;

  /**
   * Set by setScreenSizes; while true, lockCurrentOrientation, releaseFixedOrientation and
   * requestOrientation all return at once.
   */
  private boolean mFixedOrientation = false;
  /**
   * While true, requestOrientation only records the wanted value in mRequestedOrientation instead
   * of applying it.
   */
  private boolean mOrientationLocked = false;

  public boolean mNoSystemExit = false; // no System.exit() from inherited apps

  /**
   * Last intent delivered to onNewIntent, read and written under mIntentLock; the loader thread
   * prefers it over getIntent().
   */
  private Intent mLatestReceivedIntent = null;

  /**
   * Method that is called whenever loading process finishes, both successfully and not.
   * @param success True iff loading finished successfully.
   */
  protected void onLoadingFinished(boolean success)
  {
    // The progress dialog is hidden on failure too; onIgoStarted runs only when loading succeeded
    // and the engine also reports the intro as ended, otherwise nothing further happens here.
    hideLoadAnimation();
    if(success)
    {
      if(NNG.IsIntroEnded())
      {
        onIgoStarted();
      }
    }
  }

  /**
   * Method that is called when loading finished successfully and the intro has ended.
   */
  protected void onIgoStarted()
  {
  };

  /**
   * Adds the intent processer to the processers list.
   * Each new intent will be processed with each of the intent processers, until somebody returns true in
   * processIntent method.
   * Added processors will NOT process the initial intent, that started current activity.
   */
  public final void addIntentProcesser(IIntentProcesser ip)
  {
    // Duplicates are not checked, so a processor added twice is offered the same intent twice when
    // its first attempt returns false.
    mIntentProcessers.add(ip);
  }

  /**
   * Adds the intent processer to the processers list. 
   * Args:
   * boolean processCurrentIntent - if true and ip matches intent that starts current activity, this intent will also be processed.
   */
  public final void addIntentProcesser(IIntentProcesser ip, boolean processCurrentIntent)
  {
    addIntentProcesser(ip);
    // The processor is appended first, so it also sees later intents; the current intent is then
    // offered to it alone, and its processIntent result is discarded.
    if(processCurrentIntent)
    {
      Intent intent = getIntent();
      if(ip.matchesIntent(intent))
      {
        ip.processIntent(intent);
      }
    }
  }

  /**
   * Registers the activity result handler for the request code it handles.
   */
  public final void addActivityResultHandler(IActivityResultHandler actHandler)
  {
    mActivityResultHandlers.put(actHandler.getHandledRequestCode (),  actHandler);
  }

  /**
   * Delegates to the application object, which owns the observer registry; the activity keeps no
   * observer of its own.
   */
  @Deprecated
  public final void registerObserver(IObserver iObserver)
  {
    Application.anApplication.registerObserver(iObserver);
  }

  @Deprecated
  public final void registerReceiver(IReceiver receiver)
  {
    Application.anApplication.registerReceiver(receiver);
  }

  @Deprecated
  protected final void registerCommonReceivers()
  {
    Application.anApplication.registerCommonReceivers();
  }

  @Deprecated
  public final void registerFunctorCollection(IFunctorCollection functorCollection)
  {
    Application.anApplication.registerFunctorCollection(functorCollection);
  }

  public final void registerOnActivityDestroyedListener(OnActivityDestroyedListener onADListener)
  {
    // Each listener is called once, in registration order, by the first onDestroy of this
    // instance, and the list is then cleared.
    mOnDestroyedListeners.add(onADListener);
  }

  public final void registerOnActivityRecreatedListener(OnActivityRecreatedListener onARListener)
  {
    mOnRecreatedListeners.add(onARListener);
  }

  protected void setMapViewAsContentView()
  {
    // Posted to the UI thread because it replaces the content view, so it may be called from the
    // loader thread.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        IMapView igoView = Application.anApplication.createMapView();
        View androidView = igoView.asView();

        // A view that still has a parent is detached first, because Android throws when a view
        // with a parent is added to another layout.
        ViewParent vp = androidView.getParent();
        if(vp != null && vp instanceof ViewGroup)
        {
          ((ViewGroup)vp).removeView(androidView);
        }

        int screen_x = Config.getInt("rawdisplay", "screen_x", 0);
        int screen_y = Config.getInt("rawdisplay", "screen_y", 0);

        // Both sizes must be non-zero to override; for example, screen_x=800 with screen_y=0 falls
        // back to letting the view fill the window.
        if(screen_x != 0 && screen_y != 0)
        {
          DebugLogger.D2(logname, "Overriding screen resolution using a linear layout: [ " + screen_x + " x " + screen_y + " ]");
          // Using a Linear Layout:
          LinearLayout linearLayout =  new LinearLayout(getApplicationContext());
          // The view gets a fixed pixel size inside the layout, for example 800x480, and the
          // padding read below shifts it within the window.
          linearLayout.addView(androidView, new ViewGroup.LayoutParams(screen_x, screen_y));

          // optional space setting for: Left, Top, Right, Bottom
          int padding_left = Config.getInt("rawdisplay", "padding_left", 0);
          int padding_top = Config.getInt("rawdisplay", "padding_top", 0);
          int padding_right = Config.getInt("rawdisplay", "padding_right", 0);
          int padding_bottom = Config.getInt("rawdisplay", "padding_bottom", 0);
          DebugLogger.D3(logname, "Padding values for linear layout: " +
              " Left: " + padding_left +
              " Top: " + padding_top +
              " Right: " + padding_right +
              " Bottom: " + padding_bottom);

          linearLayout.setPadding(padding_left, padding_top, padding_right, padding_bottom);

          setContentView(linearLayout);
        }
        else
        {
          setContentView(androidView);
        }
        // The SDL bridge is loaded by reflection only when sdl.enabled is true.
        if (Config.getBool("sdl", "enabled", false)){
          connectToSdl(androidView);
        }
        // Focus goes to the map view so key events reach it after the content swap.
        igoView.getCommonInterface().requestFocus();
      }
    });
  }

  public void SetSleepMode(final boolean sleep)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        // Sleep mode means clearing keep-screen-on so the system may turn the screen off; leaving
        // sleep mode sets the flag again.
        if(sleep)
        {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        else
        {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    });
  }

  public void SetPlatformID()
  {
  }

  public String getDeviceId_2() {
    return null;
  }

  // Called when the activity is first created.
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    DebugLogger.D4(logname, "onCreate");
    super.onCreate(savedInstanceState);
    // An earlier instance still recorded is torn down by calling its onDestroy directly; its
    // destroyed flag makes the system's later call to it do nothing beyond super.onDestroy.
    if(INSTANCE != null)
    {
      DebugLogger.D2(logname, "onCreate: INSTANCE is not null, destroying the old one. value = " + INSTANCE);
      INSTANCE.onDestroy();
    }
    INSTANCE = this;

    Application.anApplication.setApplicationContext(getApplicationContext());
    Application.setIgoActivity(this, false);
    // The request is asynchronous, so the remaining setup continues in onPermissionsGranted once
    // the callback fires.
    requestPermissions();

    // Kept so onConfigurationChanged can tell whether the locale actually changed.
    prevLocale = getLocale(getResources().getConfiguration());
    if(Application.localeHasBeenChanged())
    {
      Application.saveCurrentLocale();
      // The engine is told about the new language only once its phase is past LANGUAGE_READY; in
      // earlier phases the locale is only saved.
      if(ProgramPhases.getInstance().getPhase().getCode() > ProgramPhases.Phase.LANGUAGE_READY.getCode())
      {
        AndroidGo.getInstance().callIgo("android.on_locale_changed", null, prevLocale.getLanguage());
      }
    }
  }

  protected void onPermissionsGranted()
  {
    DebugLogger.D3(logname, "permissions are granted");
    // Only logged; setup continues even when the engine is neither running nor starting.
    if(!ServerRunner.isEngineRunning() && !ServerRunner.isEngineStarting())
    {
      DebugLogger.D2(logname, "Trying to create an activity while the engine is not running or starting.");
    }
    // turn screen on & keep it on
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    if(Config.getBool("android", "dismiss_keyguard", true))
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    Sound.getInstance().init(this);

    // Reset so that destroying this activity exits the process only if something sets the flag
    // again before onDestroy.
    Application.exitOnDestroy = false;
    DebugLogger.D5(logname, "onPermissionsGranted:10");

    Application.setIgoActivity(this, true);

    DebugLogger.D5(logname, "onPermissionsGranted:20");

    try
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      ResumeHandler.INSTANCE.start(this);

      int sdCardWaitTime = 0; // Duration which we should wait for sdcard before exit

      // Configuration is reloaded before the wait time is read, so the packaged and server-folder
      // values apply.
      Config.reload(Config.SOURCE_PACKAGED | Config.SOURCE_SERVER_FOLDER);
      sdCardWaitTime = Config.getInt("android", "wait_for_sdcard_on_start", 0);

      if(sdCardWaitTime > 0)
      {
        DebugLogger.D3(logname, "waiting "+sdCardWaitTime + "ms for sdcard");

        // The card is polled in slices of at most 500 ms; for example, a wait of 1200 sleeps 500,
        // 500 and then 200, stopping early once the card is found.
        int time = sdCardWaitTime;
        // Check every 500 msecs if SDCard mounted during waitTime
        while(time > 0 && !Application.checkForSDCard(false))
        {
          int dt = Math.min(time, 500);
          time -= dt;
          try
          {
            Thread.sleep(dt);
          }
          catch (InterruptedException ex)
          {
            // just ignore it
          }
        }
      }

      // Also reached with no wait when wait_for_sdcard_on_start is 0; a missing card shows the
      // prompt and exits the application.
      if(!Application.checkForSDCard(false)) // if SDCard not mounted after 'wait_for_sdcard_on_start' msecs
      {
        InsertSDCard.show();
        Application.exit(true);
        return;
      }

      DebugLogger.D5(logname, "onPermissionsGranted:100");

      registerFunctors();

      googleVR = new GoogleVR();

      // Runs before setScreenSizes, while mFixedOrientation still holds its false default, so the
      // current orientation is always locked first; setScreenSizes may then override it with a
      // fixed one.
      lockCurrentOrientation(); //Disable orientation changes by user

      setScreenSizes();

      if(Config.fullscreen)
      {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      DebugLogger.D5(logname, "onPermissionsGranted:200");
      {
        // The list is copied and cleared before the callbacks run, so a listener that registers
        // again during its callback is kept for the next instance rather than called now, and
        // iteration never sees the list change.
        ArrayList<OnActivityRecreatedListener> savedRestoredListeners = new ArrayList<OnActivityRecreatedListener>(mOnRecreatedListeners);
        mOnRecreatedListeners.clear();
        for(OnActivityRecreatedListener ear : savedRestoredListeners)
        {
          ear.onActivityRecreated(this);
        }
      }

      // onLoadingFinished(true) is deferred until the program reaches the INTROSCREEN phase.
      ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.INTROSCREEN, false, new Runnable() {
        public void run() {
          onLoadingFinished(true);
        }
      });
    } finally {
      isFinishing();
    }
  }

  public void requestPermissions() {
    // Critical and optional permissions are requested together; only the critical list decides
    // whether startup may continue.
    final List<String> criticalPermissions = PermissionHandler.get().getCriticalPermissions();
    List<String> optionalPermissions = PermissionHandler.get().getOptionalPermissions();
    List<String> allPermissions = new ArrayList<String>();
    allPermissions.addAll(criticalPermissions);
    allPermissions.addAll(optionalPermissions);

    PermissionHandler.get().requestPermissions(this, allPermissions,
      new PermissionHandler.CallbackForMultiple() {
        public void onAllPermissionsGranted() {
          Application.anApplication.onPermissionsGranted();
          IgoActivity.this.onPermissionsGranted();
        }

        // For example, if only an optional permission is denied, startup proceeds as if all were
        // granted; a single denied critical permission exits the application.
        public void onSomePermissionsDenied(Map<String, Integer> permissionsResult) {
          boolean is_critical_denied = false;
          for(Map.Entry<String, Integer> entry : permissionsResult.entrySet()) {
            DebugLogger.D3(logname, entry.getKey() + (entry.getValue() == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
            // Check if at least one critical permission was denied
            is_critical_denied |= entry.getValue() != PackageManager.PERMISSION_GRANTED && criticalPermissions.contains(entry.getKey());
          }

          if (is_critical_denied) {
            DebugLogger.D3(logname, "critical permission is denied: Application.exit(true)");
            Application.exit(true);
          } else {
            onAllPermissionsGranted();
          }
        }
      }
    );
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwarded so PermissionHandler can match the result to its pending request and call the
    // callbacks above.
    PermissionHandler.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  // Helper method, which sets correct screen sizes into Application.
  private void setScreenSizes() {
    // Sizes are recomputed before being read, so mFixedOrientation reflects the current display.
    Application.anApplication.resetScreenSizes();
    Application.ScreenSizes screenSizes = Application.anApplication.getScreenSizes();
    mFixedOrientation = screenSizes.isOrientationFixed();
    if(mFixedOrientation)
    {
      int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR; // default for unsupported values
      // Landscape and portrait map to their sensor variants, which still allow a 180-degree flip;
      // -1 (unset) picks by comparing sizes, so 1280x720 gives landscape; any other value keeps
      // SENSOR.
      switch (Config.getInt("rawdisplay", "orientation", -1))
      {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
          orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
          break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
          orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
          break;
        case -1:
          // Landscape is chosen when either size pair is wider than tall.
          if(screenSizes.mSize_x > screenSizes.mSize_y || screenSizes.mSize_x2 > screenSizes.mSize_y2)
          {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
          }
          else
          {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
          }
          break;
      }
      DebugLogger.D3(logname, "setScreenSizes() mFixedOrientation orientation:" + orientation);
      setRequestedOrientation(orientation);
    }
    else
    {
      DebugLogger.D3(logname, "setScreenSizes() !mFixedOrientation orientation:" + getCurrentOrientation());
    }
  }

  private Locale getLocale(Configuration config)
  {
    // API 24 and later expose a locale list, of which the first entry is used; older versions only
    // have the single locale field.
    if(android.os.Build.VERSION.SDK_INT >= 24)
      return config.getLocales().get(0);
    else
      return config.locale;
  }

  public int getCurrentOrientation()
  {
    // Any configuration other than landscape, including undefined, is reported as portrait.
    Configuration config = getResources().getConfiguration();
    int orientation = config.orientation;
    return (orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  protected  void connectToSdl(View androidView){
    // Resolved by reflection so the SDL class is needed only when the feature is enabled; the
    // remote view is set before the service is bound, and any failure is only shown as a toast.
    try {
      Class cls =Class.forName("com.cyvotor.igo.javaclient.sdl.SdlConnection");
      Object con = cls.getConstructor(Activity.class).newInstance(this);
      Method bindService = cls.getMethod("bindSdlService", Intent.class);
      Method initRemoteView = cls.getMethod("setSdlRemoteView", View.class);
      initRemoteView.invoke(con, androidView);
      bindService.invoke(con, this.getIntent());
    } catch (Exception e) {
      Toast.makeText(this, "exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }

  }
  protected void startLoaderThread()
  {
    // Runs engine initialisation off the UI thread; the map view is installed only after the
    // engine loaded, the server started and the pending intent was handled.
    new Thread("LoaderThread")
    {
      public void run()
      {
        DebugLogger.D5(logname, "startLoaderThread:300.000");

        Application.logBuild();

        Application.getTTSSpeaker().create();

        NNG.reInit();
        // A failed load reports false, which hides the progress dialog, and then exits the
        // application.
        if(!Application.NNG_FullyLoaded)
        {
          IgoActivity.this.onLoadingFinished(false);
          DebugLogger.D1(logname, "! NNG_FullyLoaded", new Exception("error loading NNG"));
          Application.exit(true);
          return;
        }

        DebugLogger.D5(logname, "startLoaderThread:300.100");
        ServerRunner.startServerAfterMediaScan(false);

        DebugLogger.D5(logname, "startLoaderThread:300.400");

        boolean enableGeoIntents = Config.getBool("android", "enable_geo_intents", true);

        if(Config.useDefaultLocation())
        {
          DebugLogger.D5(logname, "startLoaderThread:300.410");
          // A null location is passed when the configuration says to use the default location.
          ServerRunner.onLocationChanged(null);
        }

        DebugLogger.D5(logname, "startLoaderThread:300.500");

        ServerRunner.setOrientation(getResources().getConfiguration().orientation);

        DebugLogger.D5(logname, "startLoaderThread:300.600");

        // Holding the same lock as onNewIntent means an intent arriving during this check is
        // either seen here or processed by onNewIntent itself, never both.
        synchronized(mIntentLock)
        {
          // Any intent from onNewIntent already carries INTENT_HANDLED, so in practice only the
          // launch intent is processed here, and only when no new intent has arrived.
          Intent handledIntent = mLatestReceivedIntent != null ? mLatestReceivedIntent : getIntent();
          boolean isIntentHandled = handledIntent != null && handledIntent.getBooleanExtra(INTENT_HANDLED, false);
          DebugLogger.D3(logname, String.format((Locale) null,"StartloaderThread intent check: action = %s, handled = %b, flags = %d",
              handledIntent.getAction(),
              isIntentHandled,
              handledIntent.getFlags()));

          if(handledIntent != null && !isIntentHandled && !processIntent(handledIntent))
          {
            DebugLogger.D5(logname, "startLoaderThread:300.610");
          }
        }
        DebugLogger.D5(logname, "startLoaderThread:300.700");

        AudioManager am = (AudioManager)Application.anApplication.getSystemService(Context.AUDIO_SERVICE);
        Application.setupAudioPath(am);
        DebugLogger.D5(logname, "startLoaderThread:300.800");

        setMapViewAsContentView();
        if(enableGeoIntents)
        {
          // The geo processor is added after the intent check above, so it takes part only in
          // later processIntent calls.
          addIntentProcesser(new GeoIntentProcesser());
        }
      }
    }.start();
  }

  @Override
  protected void onDestroy()
  {
    DebugLogger.D5(logname, "onDestroy");

    // A second call, for example from the system after a newer instance already called this method
    // directly, only runs super.onDestroy.
    if(destroyed)
    {
      DebugLogger.D2(logname, "onDestroy: this instance is already destroyed, exiting...");
      super.onDestroy();
      return;
    }
    destroyed = true;

    // Each MessageBox caller still waiting is woken; if no button set its array, it returns 0.
    for(Object stuckWaiter : new ArrayList<Object>(mStuckWaiters))
    {
      DebugLogger.D4(logname, "onDestroy: releasing stuck dialog box");
      synchronized(stuckWaiter)
      {
        stuckWaiter.notify();
      }
      DebugLogger.D5(logname, "onDestroy: released  stuck dialog box");
    }

    hideLoadAnimation();
    ResumeHandler.INSTANCE.stop();

    for(OnActivityDestroyedListener rhListener : mOnDestroyedListeners)
    {
      rhListener.onActivityDestroyed(this);
    }
    mOnDestroyedListeners.clear();

    // Clears the application's reference before the shutdown decision below.
    Application.setIgoActivity(null, false);

    boolean localeHasBeenChanged = Application.localeHasBeenChanged();

    DebugLogger.D5(logname, "onDestroy:100 isFinishing: " + isFinishing() + " localeHasBeenChanged=" + localeHasBeenChanged);
    // The full shutdown path runs when the activity is finishing or the locale changed; any other
    // destroy only calls super.
    if(isFinishing() || localeHasBeenChanged)
    {
      DebugLogger.D5(logname, "onDestroy:200");
      boolean localExitOnDestroy = Application.exitOnDestroy;

      if(Application.exitOnDestroy)
      {
        // Blocks only when the application asked to exit on destroy.
        Application.blockWhileExit(true);
      }

      DebugLogger.D5(logname, "onDestroy:600");
      super.onDestroy();
      DebugLogger.D5(logname, "onDestroy:700");

      // System.exit needs all three: no opt-out by a subclass, the config switch on, and
      // exitOnDestroy still true after the blocking exit.
      if(!mNoSystemExit && Config.getBool("android", "call_system_exit", Config.def_callSystemExit) && Application.exitOnDestroy)
      {
        DebugLogger.D5(logname, "Calling System.exit(0)");
        System.exit(0);
      }
    }
    else
    {
      DebugLogger.D5(logname, "onDestroy, but not finishing");
      super.onDestroy();
    }
    // Cleared last; when a newer onCreate called this method, that onCreate sets INSTANCE right
    // after it returns.
    INSTANCE = null;
  }

  @Override
  protected void onStart()
  {
    DebugLogger.D5(logname, "onStart called");
    super.onStart();
  }

  @Override
  protected void onRestart()
  {
    DebugLogger.D5(logname, "onRestart called");
    super.onRestart();
  }

  @Override
  protected void onStop()
  {
    DebugLogger.D5(logname, "onStop called");
    super.onStop();
  }

  /**
   * Marks the new intent as handled and processes it, unless the activity was launched from history.
   * @param intent
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    DebugLogger.D4(logname, "onNewIntent: " + intent);
    synchronized(mIntentLock)
    {
      // Marked before it is stored so the loader thread, which reads mLatestReceivedIntent, never
      // processes it a second time.
      intent.putExtra(INTENT_HANDLED, true);
      mLatestReceivedIntent = intent;
      DebugLogger.D4(logname, "onNewIntent");

      /*
       * If the activity was launched from the recent task history, don't handle the intent
       */
      if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
      {
        processIntent(intent);
      }
      else
      {
        DebugLogger.D4(logname, "Activity was launched from history: don't process intent");
      }

      setIntent(intent); //Replace the activity's intent, so later getIntent() calls return this one.
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    DebugLogger.D4(logname, "onResume called");

    // ResumeHandler tracks resume state, which MessageBox checks before showing a dialog.
    ResumeHandler.INSTANCE.resumeCalled();

    boolean appInForeground = Application.anApplication.isAppInForeground();

    // The main service is started with the inverse of the foreground state; if it is already
    // running, the background notification is hidden instead.
    if(!Application.serviceRunner.isMainServiceRunningOrStarting())
    {
      Application.serviceRunner.startMainService(!appInForeground);
    }
    else
    {
      // Service is already running: hide the background notification
      showBGNotification(false);
    }

    if(!Application.serviceRunner.isSlapiServiceRunningOrStarting())
    {
      Application.serviceRunner.startSlapiService();
    }

    DebugLogger.D4(logname, "onResume finished");
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    DebugLogger.D4(logname, "onPause called");

    ResumeHandler.INSTANCE.pauseCalled();

    // Service is already started in onResume, we want to show only the BG notification
    boolean showNotification = Config.getBool("android", "show_background_notification", true);
    // Whether the notification shows while paused is controlled by show_background_notification,
    // default true.
    showBGNotification(showNotification);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    DebugLogger.D4(logname, "IgoActivity class onConfigurationChanged: "+newConfig);
    DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: BEGIN");
    super.onConfigurationChanged(newConfig);
    DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: MIDDLE");

    // The engine receives the orientation on every configuration change.
    ServerRunner.setOrientation(newConfig.orientation);

    AndroidGo androidGo = AndroidGo.getInstance();
    Locale curLocale = getLocale(newConfig);
    // The engine is told only when the locale differs from the last one seen; updating prevLocale
    // stops a repeat change to the same locale from notifying twice.
    if(!prevLocale.equals(curLocale))
    {
      Application.saveCurrentLocale();

      androidGo.callIgo("android.on_locale_changed", null, curLocale.getLanguage());
      prevLocale = curLocale;
    }

    DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: END");
  }

  /*
   * Process intent with each of the intent processors, until someone returns true.
   */
  protected boolean processIntent(Intent intent)
  {
    DebugLogger.D3(logname, String.format((Locale) null, "processIntent: %s, flags = %d, extras = %s", intent.toString(), intent.getFlags(), intent.getExtras()));
    boolean result = false;
    // The first processor that both matches and returns true ends the chain; a processor that
    // matches but returns false lets the next one try.
    for(IIntentProcesser ip : mIntentProcessers)
    {
      if(ip.matchesIntent(intent) && ip.processIntent(intent))
      {
        result = true;
        break;
      }
    }

    // Checked independently of the chain result, so STARTLOCKS also works when no processor
    // handled the intent.
    if(intent.getBooleanExtra(INTENT_STARTLOCKS, false))
    {
      (new Thread("INTENT_STARTLOCKS")
      {
        public void run()
        {
          try
          {
            // One second later, the keyguard exit runs on the UI thread; an interrupt during the
            // sleep cancels it.
            Thread.sleep(1000);
          } catch (InterruptedException ex)
          {
            return;
          }

          runOnUiThread(new Runnable() {
            public void run() {
              DebugLogger.D5(logname, "executing INTENT_STARTLOCKS");
              KeyguardManager km = (KeyguardManager)Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);

              KeyguardManager.OnKeyguardExitResult callback = new KeyguardManager.OnKeyguardExitResult() {

                @Override
                public void onKeyguardExitResult(boolean success) {
                  DebugLogger.D4(logname, "onKeyguardExitResult: success = "+success);
                }
              };

              km.exitKeyguardSecurely(callback);
              ResumeHandler.INSTANCE.retest(1000);
            }
          });

        }
      }).start();
    }

    DebugLogger.D3(logname, String.format("processIntent success: %b", result));
    return result;
  }

  protected void showLoadAnimation()
  {
    // No dialog is created when the engine already runs; progressDialog stays null and
    // hideLoadAnimation then does nothing.
    if(ServerRunner.isEngineRunning()) return;
    progressDialog = new ProgressDialog(this);
    String message = getResources().getString( R.string.loading_motonav);
    DebugLogger.D5(logname, "showLoadAnimation: " + message);
    progressDialog.setMessage(message);
    progressDialog.setIndeterminate(true);  
    progressDialog.setCancelable(false);
    progressDialog.setOwnerActivity(this);
    
    progressDialog.requestWindowFeature (Window.FEATURE_PROGRESS);
    progressDialog.requestWindowFeature (Window.FEATURE_INDETERMINATE_PROGRESS);
    progressDialog.show();
  }


  private ProgressDialog progressDialog = null;
  
  public void hideLoadAnimation()
  {
    // Safe to call repeatedly, since the field is nulled after the dismiss.
    if(progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
      DebugLogger.D5(logname, "hideLoadAnimation done.");
    }
  }

  public void onLowMemory()
  {
    DebugLogger.D3(logname, "onLowMemory");
    ServerRunner.onLowMemory();
  }

  private void registerFunctors()
  {
    AndroidGo androidGo = AndroidGo.getInstance();

    // The first seven functors are always registered; the four below only when register_functors
    // is true.
    androidGo.registerFunctor("android.optionsMenu.clear", this, "clearOptionsMenu");
    androidGo.registerFunctor("android.optionsMenu.show", this, "showOptionsMenu");
    androidGo.registerFunctor("android.optionsMenu.hide", this, "hideOptionsMenu");
    androidGo.registerFunctor("android.optionsMenu.addItem", this, "addOptionsMenuItem");
    androidGo.registerFunctor("android.optionsMenu.setItemProperties", this, "setOptionsMenuItemProperties");
    androidGo.registerFunctor("android.activity.setTitle", this, "setTitleBarText");
    androidGo.registerFunctor("android.getCurrentOrientation", this, "getCurrentOrientation");

    if(!Config.getBool("android", "register_functors", true))
      return;
    androidGo.registerFunctor("android.go_to_background", this, "goToBackground");
    androidGo.registerFunctor("android.move_task_to_back", this, "uiMoveTaskToBack");
    androidGo.registerFunctor("android.goToHomeScreen", this, "goToHomeScreen");
    androidGo.registerFunctor("android.throwshutdownreasonexception", this, "throwShutdownReasonException");
  }

  public void goToBackground()
  {
    DebugLogger.D5(logname, "goToBackground");
    // Re-checks the switch so a direct call is ignored when register_functors is false.
    if(!Config.getBool("android", "register_functors", true)) return;
    moveTaskToBack(true);
  }

  public void uiMoveTaskToBack()
  {
    DebugLogger.D5(logname, "uiMoveTaskToBack");
    if(!Config.getBool("android", "register_functors", true)) return;
    moveTaskToBack(true);
  }

  public void goToHomeScreen()
  {
    DebugLogger.D5(logname, "goToHomeScreen");
    // Starts the home screen as a new task; a device without a home activity is ignored.
    Intent launch = new Intent(Intent.ACTION_MAIN);
    launch.addCategory(Intent.CATEGORY_HOME);
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
    startActivity(launch);
    }
    catch(ActivityNotFoundException e)
    {
    } // No home activity found. ignore this exception
  }
  public void throwShutdownReasonException(String msg)
  {
    DebugLogger.D2(logname, "Throwing RuntimeException to include shoutdown reason into crash report.");
    Application.ScreenSizes ss = Application.anApplication.getScreenSizes();
    // The placeholder is replaced by both size pairs; for example, sizes 800x480 and 480x800 give
    // "<Resolution not supported: [800x480] [480x800]>".
    final String tmp_msg = msg.replace("<resolutionnotsupported>",
        String.format((Locale) null, "<Resolution not supported: [%dx%d] [%dx%d]>", ss.mSize_x, ss.mSize_y, ss.mSize_x2, ss.mSize_y2));
    // Thrown on the UI thread, where nothing catches it, so the process crashes with the message.
    runOnUiThread(new Runnable() {
      public void run() {
        // Crash deliberately, so the reason ends up in the crash report
        throw new RuntimeException(tmp_msg);
      }
    });
  }

  /**
   * Result array of the MessageBox call whose dialog is being shown; endDialog writes the button
   * code into it.
   */
  private int[] dialogRet;

  /**
   * Synchronized set of the lock arrays of blocked MessageBox calls, so onDestroy can find and
   * wake them.
   */
  private Set<Object> mStuckWaiters = Collections.synchronizedSet(new HashSet<Object>());

  /**
   * The caller must not be the UI thread: runOnUiThread would then run the Runnable inline, and
   * wait() would block the thread that has to deliver the button click.
   */
  public int MessageBox(String msg, String title, int mb_opts)
  {
    final String dialogTitle = title == null ? getResources().getString(R.string.app_name) : title;

    DebugLogger.D3(logname, "MessageBox: [" + dialogTitle + "] " + msg  );

    final String dialogMsg = msg;
    int dialogId;
    // Options are tested in order: 0 gives OK only, bit 2 gives abort/retry/ignore, and bit 1
    // gives OK/cancel, so mb_opts=3 gives abort/retry/ignore; any other value, such as 4, returns
    // 3.
    if(mb_opts == 0)
    {
      dialogId = DIALOG_OK;
    }
    else if((mb_opts & 2) != 0)
    {
      dialogId = DIALOG_ABORTRETRYIGNORE;
    }
    else if((mb_opts & 1) != 0)
    {
      dialogId = DIALOG_OKCANCEL;
    }
    else
    {
      DebugLogger.D2(logname, "MessageBox: mb_opts = " + mb_opts);
      return 3;
    }

    // Returns 5 when the app is not in the foreground; the check repeats on the UI thread, since
    // the state can change before the Runnable runs.
    if(!ResumeHandler.INSTANCE.isResumed())
    {
      DebugLogger.D2(logname, "MessageBox can only be displayed if app is in foreground");
      return 5;
    }

    final int finalDialogId = dialogId;
    // The one-element array is both the result slot and the monitor that endDialog and onDestroy
    // notify.
    final int[] retValue = new int[1];
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        IgoActivity.this.dialogMsg = dialogMsg;
        IgoActivity.this.dialogTitle = dialogTitle;
        IgoActivity.this.dialogRet = retValue;

        if(ResumeHandler.INSTANCE.isResumed())
        {
          DebugLogger.D5(logname, "MessageBox.showDialog");
          showDialog(finalDialogId);
        }
        else
        {
          DebugLogger.D2(logname, "MessageBox: [" + IgoActivity.this.dialogTitle + "] " + IgoActivity.this.dialogMsg);
          synchronized(retValue)
          {
            retValue[0] = 5;
            retValue.notify();
          }
        }
      }
    });

    // Wait for response from user
    synchronized(retValue)
    {
      try
      {
        // Registered before waiting so onDestroy can wake it, and removed in finally on every exit
        // path, including the interrupt that returns 4.
        mStuckWaiters.add(retValue);
        retValue.wait();  // released by endDialog or onDestroy
      }
      catch(InterruptedException e)
      {
        return 4;
      }
      finally
      {
        mStuckWaiters.remove(retValue);
      }
      DebugLogger.D5(logname, "MessageBox returns " + retValue[0]);
      return retValue[0];
    }
  }

  // Just a wrapper for the method of same name with String as message param.
  public int MessageBox(int msg_id, String title, int mb_opts)
  {
    return MessageBox(getResources().getString(msg_id), title, mb_opts);
  }

  /**
   * All three dialog kinds use the same application icon.
   */
  private static final int ICON_ABORTRETRYIGNORE = Application.APPICON_ID;
  private static final int ICON_OK = Application.APPICON_ID;
  private static final int ICON_OKCANCEL = Application.APPICON_ID;

  @Override
  protected Dialog onCreateDialog(final int id, Bundle args)
  {
    DebugLogger.D5(logname, "onCreateDialog");
    switch (id)
    {
    // OK returns 1; Cancel and cancelling by back both return 2.
    case DIALOG_OKCANCEL:

      return new AlertDialog.Builder(this)
      .setIcon(ICON_OKCANCEL)
      .setPositiveButton("Ok", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          endDialog(dialog, id, 1);
        }
      })
      .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          endDialog(dialog, id, 2);
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface arg0)
        {
          endDialog(arg0, id, 2);
        }
      })
      .setMessage(dialogMsg)
      .setTitle(dialogTitle).create();
    // OK returns 1; cancelling the dialog returns 2.
    case DIALOG_OK:
      return new AlertDialog.Builder(this)
      .setIcon(ICON_OK)
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface arg0)
        {
          endDialog(arg0, id, 2);
        }
      })
      .setPositiveButton("Ok", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          endDialog(dialog, id, 1);
        }
      })
      .setMessage(dialogMsg)
      .setTitle(dialogTitle).create();
    // Abort returns 3, Retry returns 4, and both Ignore and cancelling return 5.
    case DIALOG_ABORTRETRYIGNORE:
      return new AlertDialog.Builder(this)
      .setIcon(ICON_ABORTRETRYIGNORE)
      .setNegativeButton("ABORT", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          endDialog(dialog, id, 3);
        }
      })
      .setNeutralButton("RETRY", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          endDialog(dialog, id, 4);
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          endDialog(dialog, id, 5);
        }
      })
      .setPositiveButton("IGNORE", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          endDialog(dialog, id, 5);
        }
      })
      .setMessage(dialogMsg)
      .setTitle(dialogTitle).create();
    default:
      return super.onCreateDialog(id, args);
    }
  }

  protected void endDialog(DialogInterface dialog, int id, int ret)
  {
    DebugLogger.D5(logname, "endDialog");
    // The value is written and notified while holding the array's monitor, which the waiting
    // MessageBox thread also holds around its wait.
    synchronized(dialogRet)
    {
      dialogRet[0] = ret;
      dialogRet.notify();
    }
    // Removing the dialog makes the next showDialog with the same id call onCreateDialog again, so
    // new text and title take effect.
    removeDialog(id);
  }

  public static Intent getMainActivityIntent()
  {
    // Resolved by name; a missing class is logged and null is returned.
    Intent intent = null;
    try
    {
      intent = new Intent(Application.anApplication.getApplicationContext(),
          Class.forName("com.cyvotor.igo.javaclient.MainActivity"));
    }
    catch(ClassNotFoundException cnfe)
    {
      DebugLogger.D1(logname, "MainActivity not found", cnfe);
    }
    return intent;
  }

  public static void startInForeground(final int delay)
  {
    startInForegroundExtras(delay, null);
  }

  public static void startInForegroundExtras(final int delay, final Bundle extras)
  {
    final IgoActivity igoActivity = Application.getIgoActivity();

    // With a positive delay, a new thread sleeps and then re-enters with delay 0 on the UI thread
    // of the activity captured at call time, or on the sleeping thread when there was none; an
    // interrupt cancels it.
    if(delay > 0)
    {
      (new Thread()
      {
        public void run()
        {
          try
          {
            Thread.sleep(delay);
          }
          catch(InterruptedException ie)
          {
            return;
          }

          if(igoActivity != null) igoActivity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              startInForegroundExtras(0, extras);
            }
          });
          else startInForegroundExtras(0, extras);
        }
      }).start();
    }
    else
    {
      DebugLogger.D5(logname, "coming back really");

      // Closing system dialogs is only sent below Android 12 (API 31)
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
      {
        Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra(EXTRA_IS_INTERNAL_EVENT, true ));
      }

      Intent i = getMainActivityIntent();
      i.setAction(Intent.ACTION_MAIN);
      // Relaunches the existing main activity in front without a fresh instance, and marks it with
      // INTENT_STARTLOCKS so processIntent later dismisses the keyguard.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
      i.putExtra(INTENT_STARTLOCKS, true);
      if(extras != null) i.putExtras(extras);
      PowerManager pm = (PowerManager)Application.anApplication.getSystemService(POWER_SERVICE); 
      DebugLogger.D5(logname, "Creating tmpWakeLock");
  
      // Held only around startActivity: ACQUIRE_CAUSES_WAKEUP turns the screen on, and
      // ON_AFTER_RELEASE keeps it lit a little longer after the release in finally.
      PowerManager.WakeLock tmpWakeLock = pm.newWakeLock(
          PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "iGO:tmpWakeLock");
      DebugLogger.D5(logname, "Acquiring tmpWakeLock");
      tmpWakeLock.acquire();
      try
      {
        Application.anApplication.startActivity(i);
      }
      finally
      {
        tmpWakeLock.release();
        DebugLogger.D5(logname, "tmpWakeLock was released");
      }
    }
  }

  private void showBGNotification(boolean show)
  {
    if(Application.serviceRunner != null)
    {
      // Shows the notification only when asked and no SD notification exists; every other case
      // hides it.
      if(show && !Application.isThereSDNotification()) Application.serviceRunner.showBGNotification(true);
      else Application.serviceRunner.showBGNotification(false);
    }
    else DebugLogger.D3(logname, "could not " + (show ? "show" : "hide") + " BGNotification");
  }

  /**
   * Last value accepted by requestOrientation, applied by releaseFixedOrientation; it starts as
   * -1, which is SCREEN_ORIENTATION_UNSPECIFIED.
   */
  private int mRequestedOrientation = -1;

  public synchronized void lockCurrentOrientation()
  {
    if(mFixedOrientation) return;
    mOrientationLocked = true;
    int orientation = getCurrentOrientation();
    // The current orientation maps to its sensor variant, so a 180-degree flip is still allowed
    // but portrait and landscape do not swap.
    setRequestedOrientation(orientation ==  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  public synchronized void releaseFixedOrientation()
  {
    if(mFixedOrientation) return;
    mOrientationLocked = false;
    // A request made while locked is applied now; for example,
    // requestOrientation(SCREEN_ORIENTATION_LANDSCAPE) during the lock takes effect here.
    requestOrientation(mRequestedOrientation);
  }

  public synchronized void requestOrientation(int orientation)
  {
    if(mFixedOrientation) return;
    // Accepts only -1 (UNSPECIFIED) through 10 (FULL_SENSOR); any other value is logged with an
    // exception and ignored.
    if(orientation < ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || orientation > ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
    {
      DebugLogger.D1(logname, "", new IllegalArgumentException(
          String.format((Locale) null, "orientation value: %d is out of range", orientation)));
      return;
    }

    mRequestedOrientation = orientation;
    if(!mOrientationLocked)
    {
      setRequestedOrientation(orientation);
      // The engine gets the orientation read back from the current configuration, which may not
      // yet reflect the new request.
      ServerRunner.setOrientation(getCurrentOrientation());
    }
  }

  protected void onMultipleCreateOptionsMenu(Menu new_menu)
  {
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Both branches keep the newest menu; only a repeated call reaches the subclass hook.
    if(mMenu == null)
    {
      mMenu = menu;
    }
    else
    {
      mMenu = menu;
      DebugLogger.D2(logname, "onCreateOptionsMenu() is called again! Using new Menu object.");
      onMultipleCreateOptionsMenu(menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemIndex = item.getItemId();
    // Item ids equal their positions because addOptionsMenuItem uses the menu size as the id; the
    // third item added has id 2.
    AndroidGo.getInstance().callUI("sc_on_options_menu_item_selected", null, itemIndex);
    return true;
  }
  
  @Override
  public void onOptionsMenuClosed(Menu menu)
  {
    AndroidGo.getInstance().callUI("sc_on_options_menu_closed", null);
  }
  
  public void clearOptionsMenu()
  {
    runOnUiThread( new Runnable() {
      public void run() {
        if(mMenu == null)
        {
          DebugLogger.D2(logname, "clearOptionsMenu before mMenu was initialized.");
          return;
        }
        mMenu.clear();
      }
    });
  }
  
  public void addOptionsMenuItem(final String title, final String icon)
  {
    runOnUiThread( new Runnable() {
      public void run() {
        if(mMenu == null)
        {
          DebugLogger.D2(logname, "addOptionsMenuItem before mMenu was initialized.");
          return;
        }
        // The id is the count before adding, so items get ids 0, 1, 2 in order, starting again
        // from 0 after clearOptionsMenu.
        mMenu.add(0, mMenu.size(), 0, title).setIcon(NNG.loadImageAsDrawable(icon));
      }
    });
    
  }
  
  public void setOptionsMenuItemProperties(final int index, final int enable_item, final int show_item)
  {
    runOnUiThread( new Runnable() {
      public void run() {
        if(mMenu == null)
        {
          DebugLogger.D2(logname, "setOptionsMenuItemProperties before mMenu was initialized.");
          return;
        }
        // The index is a position, which matches the engine's item index because ids and positions
        // coincide.
        MenuItem mi = mMenu.getItem(index);
        // Non-zero integers from the engine count as true.
        mi.setVisible(show_item != 0);
        mi.setEnabled(enable_item != 0);
      }
    });
  }
  
  public void showOptionsMenu()
  {
    runOnUiThread( new Runnable() {
      public void run() {
        // AppCompat opens its options menu on the menu key only; openOptionsMenu() reaches the
        // framework's panel, which AppCompat refuses.
        Window.Callback callback = getWindow().getCallback();
        callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
      }
    });
  }

  public void hideOptionsMenu()
  {
    runOnUiThread( new Runnable() {
      public void run() {
        // Closes the menu only once it exists.
        if(mMenu != null) mMenu.close();
      }
    });
  }

  public void setTitleBarText(final String text)
  {
    runOnUiThread( new Runnable() {
      public void run() {
        setTitle(text);
      }
    });
  }

  @Override
  protected void onActivityResult (int requestCode,int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request codes with no registered handler are ignored after the super call.
    IActivityResultHandler actHandler = mActivityResultHandlers.get(requestCode);
    if(actHandler != null)
    {
      actHandler.handleActivityResult(resultCode, data);
    }
  }

  protected Intent getLatestReceivedIntent()
  {
    return mLatestReceivedIntent;
  }
}
