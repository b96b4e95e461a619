package com.cyvotor.igo.javaclient;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Asks the user to insert the storage the app's data lives on.
 */
public final class InsertSDCard {

  public static void show() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        Toast.makeText(Application.anApplication, R.string.insert_sdcard, Toast.LENGTH_LONG).show();
      }
    });
  }
}
