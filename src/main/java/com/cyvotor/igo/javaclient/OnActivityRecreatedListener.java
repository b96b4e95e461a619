/*
 * Callback told which IgoActivity instance has been recreated.
 */
package com.cyvotor.igo.javaclient;

public interface OnActivityRecreatedListener {
  void onActivityRecreated(IgoActivity activity);
}
