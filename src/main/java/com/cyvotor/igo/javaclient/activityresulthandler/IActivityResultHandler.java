/*
 * Contract for handlers that each claim one request code and process its result.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

public interface IActivityResultHandler {
  int getHandledRequestCode();
  void handleActivityResult(int resultCode, Intent data);
}
