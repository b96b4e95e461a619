package com.cyvotor.igo.javaclient.functors;

/**
 * A group of functors that registers itself with AndroidGo.
 */
public interface IFunctorCollection {
  void registerFunctors();
}
