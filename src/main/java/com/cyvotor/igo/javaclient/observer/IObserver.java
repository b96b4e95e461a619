/*
 * Implementers expose a register and an unregister step, with no arguments and no result.
 */
package com.cyvotor.igo.javaclient.observer;

public interface IObserver {
  void register();
  void unregister();
}
