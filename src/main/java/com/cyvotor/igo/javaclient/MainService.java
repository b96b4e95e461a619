package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvotor.program.ProgramPhases;

/**
 * The app's long-lived service: it registers the functors and receivers the engine needs, then
 * stays until the app exits.
 */
public class MainService extends Service {
  private static final String logname = "MainService";

  @Override
  public void onCreate() {
    DebugLogger.D4(logname, "onCreate");
    super.onCreate();
    Application.serviceRunner.onMainServiceState(true);
    registerInterfaces();
  }

  /**
   * The base registrations; subclasses add theirs after calling this.
   */
  public void registerInterfaces() {
    // Registers android.program_phases.sync before the engine can start syncing.
    ProgramPhases.getInstance();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    DebugLogger.D4(logname, "onDestroy");
    Application.serviceRunner.onMainServiceState(false);
    super.onDestroy();
  }
}
