/*
 * Static wrappers that map D1 to D5 onto Log.e, w, i, d and v with the caller's tag; only D1 and
 * D2 also accept a Throwable.
 */
package com.cyvotor.igo.javaclient;

import android.util.Log;

/**
 * Log levels D1 (most severe) to D5 (most verbose) over android.util.Log.
 */
public final class DebugLogger {

  public static void D1(String tag, String msg) { Log.e(tag, msg); }
  public static void D1(String tag, String msg, Throwable tr) { Log.e(tag, msg, tr); }
  public static void D2(String tag, String msg) { Log.w(tag, msg); }
  public static void D2(String tag, String msg, Throwable tr) { Log.w(tag, msg, tr); }
  public static void D3(String tag, String msg) { Log.i(tag, msg); }
  public static void D4(String tag, String msg) { Log.d(tag, msg); }
  public static void D5(String tag, String msg) { Log.v(tag, msg); }
}
