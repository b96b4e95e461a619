package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;

/**
 * The name IgoActivity.getMainActivityIntent starts; the manifest aliases it to the launcher,
 * PrimoActivityGooglePlay.
 */
public class MainActivity extends PrimoActivityGooglePlay {
}
