package com.cyvotor.igo.javaclient;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops the engine and hands it the device's events.
 */
public final class ServerRunner {
  private static final String logname = "ServerRunner";

  private static boolean sRunning = false;
  private static boolean sStarting = false;
  private static final List<Runnable> sStoppedCallbacks = new ArrayList<Runnable>();
  private static Handler sHandler;

  public static synchronized void addEngineStoppedCallback(Runnable callback) {
    sStoppedCallbacks.add(callback);
  }

  public static synchronized boolean isEngineRunning() {
    return sRunning;
  }

  public static synchronized boolean isEngineStarting() {
    return sStarting;
  }

  /**
   * Starts the loaded engine; with restart, a running engine is stopped first, otherwise a running
   * or starting engine is left alone.
   */
  public static void startServerAfterMediaScan(boolean restart) {
    synchronized (ServerRunner.class) {
      if (sRunning && restart) {
        stopEngine();
      }
      if (sRunning || sStarting) {
        DebugLogger.D3(logname, "engine already running or starting");
        return;
      }
      sStarting = true;
    }
    boolean started = NNG.StartEngine();
    synchronized (ServerRunner.class) {
      sStarting = false;
      sRunning = started;
    }
    DebugLogger.D3(logname, "engine started: " + started);
  }

  /** Stops the engine, then runs and drops the engine-stopped callbacks. */
  public static void stopEngine() {
    List<Runnable> callbacks;
    synchronized (ServerRunner.class) {
      if (!sRunning) {
        return;
      }
      sRunning = false;
      callbacks = new ArrayList<Runnable>(sStoppedCallbacks);
      sStoppedCallbacks.clear();
    }
    NNG.StopEngine();
    DebugLogger.D3(logname, "engine stopped");
    for (Runnable callback : callbacks) {
      callback.run();
    }
  }

  /** A null location asks the engine to use its default position. */
  public static void onLocationChanged(Location location) {
    if (location == null) {
      AndroidGo.getInstance().callIgo("android.on_location_changed", null, false, 0.0, 0.0, 0.0f, 0L);
    } else {
      AndroidGo.getInstance().callIgo("android.on_location_changed", null, true, location.getLatitude(),
          location.getLongitude(), location.getAccuracy(), location.getTime());
    }
  }

  public static void setOrientation(int orientation) {
    AndroidGo.getInstance().callIgo("android.set_orientation", null, orientation);
  }

  public static void onLowMemory() {
    AndroidGo.getInstance().callIgo("android.on_low_memory", null);
  }

  public static void onNmeaReceived(long timestamp, String nmea) {
    AndroidGo.getInstance().callIgo("android.on_nmea_received", null, timestamp, nmea);
  }

  public static void wantGpsStatus(int status) {
    AndroidGo.getInstance().callIgo("android.gps_status", null, status);
  }

  /** Runs r on the engine's handler thread, started on first use. */
  public static synchronized void runOnHandlerThread(Runnable r) {
    if (sHandler == null) {
      HandlerThread thread = new HandlerThread("ServerRunner");
      thread.start();
      sHandler = new Handler(thread.getLooper());
    }
    sHandler.post(r);
  }
}
