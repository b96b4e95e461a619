/*
 * Tells the engine android.on_resume or android.on_pause only when "activity resumed and screen on
 * and unlocked" changes value. resumeCalled and pauseCalled set the activity flag and call update.
 * A screen-on and user-present receiver, registered by start and dropped by stop, retests through
 * a main-thread handler. An optional external logic can veto each transition or the screen-on
 * retest. stop clears both flags, so the next resume is reported again.
 */
package com.cyvotor.igo.javaclient;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Tells the engine when the activity is resumed and paused, as far as the external logic allows.
 * A resume while the screen is off or locked is held back until the screen comes on.
 */
public enum ResumeHandler {
  INSTANCE;

  private static final String logname = "ResumeHandler";

  private IgoActivity mActivity = null;
  private IExternalResumeLogic mExternalLogic = null;
  private boolean mActivityResumed = false;
  private boolean mIgoResumed = false;
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  private final BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (mExternalLogic == null || mExternalLogic.handleScreenOn()) {
        retest(0);
      }
    }
  };

  private final Runnable mRetest = new Runnable() {
    public void run() {
      update();
    }
  };

  public void setExternalLogic(IExternalResumeLogic logic) {
    mExternalLogic = logic;
  }

  public synchronized void start(IgoActivity activity) {
    // The receiver is registered only while no activity is set, so a replacing activity never
    // registers it twice.
    if (mActivity == null) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_USER_PRESENT);
      Application.anApplication.registerReceiver(mScreenOnReceiver, filter);
    }
    mActivity = activity;
  }

  public synchronized void stop() {
    if (mActivity != null) {
      Application.anApplication.unregisterReceiver(mScreenOnReceiver);
      mActivity = null;
    }
    // Queued retests are dropped so none runs update after stop.
    mHandler.removeCallbacks(mRetest);
    mActivityResumed = false;
    mIgoResumed = false;
  }

  /** Whether the activity is between onResume and onPause. */
  public synchronized boolean isResumed() {
    return mActivityResumed;
  }

  public void resumeCalled() {
    synchronized (this) {
      mActivityResumed = true;
    }
    update();
  }

  public void pauseCalled() {
    synchronized (this) {
      mActivityResumed = false;
    }
    update();
  }

  /** Checks the state again after delayMillis, for example once the keyguard is gone. */
  public void retest(int delayMillis) {
    // Removing first keeps at most one retest queued, so a burst of broadcasts collapses into one
    // update.
    mHandler.removeCallbacks(mRetest);
    mHandler.postDelayed(mRetest, delayMillis);
  }

  /** A position from the location listener reaches the engine. */
  public void onLocationChanged(Location location) {
    ServerRunner.onLocationChanged(location);
  }

  private void update() {
    boolean resume;
    synchronized (this) {
      resume = mActivityResumed && isScreenUsable();
      // Example: resumed behind the keyguard gives resume false, which equals mIgoResumed, so
      // nothing is sent until the user-present broadcast triggers a retest.
      if (resume == mIgoResumed) {
        return;
      }
      // A veto leaves mIgoResumed as it was, so the next update tries the same transition again.
      if (mExternalLogic != null && !(resume ? mExternalLogic.resumeIgo() : mExternalLogic.pauseIgo())) {
        DebugLogger.D4(logname, (resume ? "resume" : "pause") + " held back by the external logic");
        return;
      }
      mIgoResumed = resume;
    }
    DebugLogger.D3(logname, resume ? "resuming igo" : "pausing igo");
    AndroidGo.getInstance().callIgo(resume ? "android.on_resume" : "android.on_pause", null);
    if (resume) {
      Sound.getInstance().OnResume();
    }
  }

  private boolean isScreenUsable() {
    PowerManager pm = (PowerManager) Application.anApplication.getSystemService(Context.POWER_SERVICE);
    KeyguardManager km = (KeyguardManager) Application.anApplication.getSystemService(Context.KEYGUARD_SERVICE);
    return pm.isInteractive() && !km.isKeyguardLocked();
  }
}
