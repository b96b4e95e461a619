package com.cyvotor.igo.javaclient.googleplay;

import com.cyvotor.igo.javaclient.IgoActivity;

/**
 * Base of the Google Play build's activity.
 */
public abstract class IgoActivityGooglePlay extends IgoActivity {

  /** The key the Play build's hidden strings are mixed with. */
  protected abstract byte[] getXorKey();
}
