/*
 * Decides from BuildConfig flags which runtime permissions this build uses, splits them into
 * critical and optional lists, and requests the missing ones from an activity. One process-wide
 * instance keeps the callback of the pending request. The activity must forward its
 * onRequestPermissionsResult here, which hands the answer to that callback once and then clears
 * it.
 */
package com.cyvotor.igo.javaclient.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.BuildConfig;
import com.cyvotor.igo.javaclient.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for the runtime permissions BuildConfig names and reports the user's answer.
 */
public final class PermissionHandler {
  private static final String logname = "PermissionHandler";
  /**
   * The code this class tags its request with; results carrying any other code are ignored.
   */
  private static final int REQUEST_CODE = 4711;
  private static PermissionHandler sInstance;

  /**
   * The callback of the single pending request; a newer request replaces it, and a result clears
   * it.
   */
  private CallbackForMultiple mCallback;

  public interface CallbackForMultiple {
    void onAllPermissionsGranted();
    /** Every requested permission with its result, PackageManager.PERMISSION_GRANTED or DENIED. */
    void onSomePermissionsDenied(Map<String, Integer> permissionsResult);
  }

  public static synchronized PermissionHandler get() {
    if (sInstance == null) {
      sInstance = new PermissionHandler();
    }
    return sInstance;
  }

  public List<String> getCriticalPermissions() {
    return getPermissions(true);
  }

  public List<String> getOptionalPermissions() {
    return getPermissions(false);
  }

  /**
   * Each group goes to the list whose criticality matches its flag; for example, location marked
   * critical adds fine and coarse location to the critical list only. Background location is
   * always optional.
   */
  private List<String> getPermissions(boolean critical) {
    List<String> list = new ArrayList<String>();
    if (BuildConfig.use_permission_location && BuildConfig.permission_location_is_critical == critical) {
      list.add(Manifest.permission.ACCESS_FINE_LOCATION);
      list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (BuildConfig.use_permission_phone && BuildConfig.permission_phone_is_critical == critical) {
      list.add(Manifest.permission.READ_PHONE_STATE);
    }
    if (BuildConfig.use_permission_microphone && BuildConfig.permission_microphone_is_critical == critical) {
      list.add(Manifest.permission.RECORD_AUDIO);
    }
    if (BuildConfig.use_permission_storage && BuildConfig.permission_storage_is_critical == critical) {
      list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (BuildConfig.use_permission_contacts && BuildConfig.permission_contacts_is_critical == critical) {
      list.add(Manifest.permission.READ_CONTACTS);
    }
    if (BuildConfig.use_permission_background_location && !critical) {
      list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    return list;
  }

  public boolean isPermissionGranted(String permission) {
    // Checks against the application context, so no activity is needed.
    return Application.anApplication.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Asks for the permissions not granted yet; the callback runs at once when none is missing,
   * otherwise when the answer reaches onRequestPermissionsResult.
   */
  public void requestPermissions(Activity activity, List<String> permissions, CallbackForMultiple callback) {
    List<String> missing = new ArrayList<String>();
    for (String permission : permissions) {
      if (!isPermissionGranted(permission)) {
        missing.add(permission);
      }
    }
    // When nothing is missing, including an empty list, the answer comes at once, no system
    // request is made, and mCallback is left as it was.
    if (missing.isEmpty()) {
      callback.onAllPermissionsGranted();
      return;
    }
    DebugLogger.D3(logname, "requesting " + missing);
    // Stored before the request so that the later result can find it.
    mCallback = callback;
    activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != REQUEST_CODE || mCallback == null) {
      return;
    }
    // Taken and cleared first, so a repeated or late result with the same code does nothing.
    CallbackForMultiple callback = mCallback;
    mCallback = null;
    Map<String, Integer> results = new HashMap<String, Integer>();
    // An empty permissions array, as Android delivers when the request is interrupted, counts as
    // not granted.
    boolean allGranted = permissions.length > 0;
    for (int i = 0; i < permissions.length; i++) {
      // A permission without a matching grant result is reported as denied; for example, two
      // permissions with one result give the second PERMISSION_DENIED.
      int result = i < grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED;
      results.put(permissions[i], result);
      allGranted &= result == PackageManager.PERMISSION_GRANTED;
    }
    if (allGranted) {
      callback.onAllPermissionsGranted();
    } else {
      callback.onSomePermissionsDenied(results);
    }
  }
}
