package com.cyvotor.igo.javaclient.refprod;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vietmap.S2OBU";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mainActivity";
  public static final int VERSION_CODE = 100281488;
  public static final String VERSION_NAME = "9.35.2.281488";
}
