/*
 * Callback told which IgoActivity instance has been destroyed.
 */
package com.cyvotor.igo.javaclient;

public interface OnActivityDestroyedListener {
  void onActivityDestroyed(IgoActivity activity);
}
