/*
 * Declares a contract of paired register and unregister calls.
 */
package com.cyvotor.igo.javaclient.receiver;

public interface IReceiver {
  void register();
  void unregister();
}
