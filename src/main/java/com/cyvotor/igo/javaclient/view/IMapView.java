package com.cyvotor.igo.javaclient.view;

import android.view.View;

/**
 * The view the engine draws into.
 */
public interface IMapView {
  View asView();
  View getCommonInterface();
}
