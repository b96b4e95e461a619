package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;

public interface IIntentProcesser {
  boolean matchesIntent(Intent intent);
  /** Returns true when the intent was handled. */
  boolean processIntent(Intent intent);
}
