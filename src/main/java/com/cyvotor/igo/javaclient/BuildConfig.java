package com.cyvotor.igo.javaclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long TIMESTAMP = 1673616943331L;
  public static final String LIBRARY_PACKAGE_NAME = "com.cyvotor.igo.javaclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_DND = "DND";
  public static final String FLAVOR_GP = "GP";
  public static final String FLAVOR = "GPDND";
  public static final String libName = "igo_jni";
  public static final boolean gdb = false;
  public static final boolean use_icu_libs = true;
  public static final boolean install_to_sd = true;
  public static final boolean load_systxt_from_sd = false;
  public static final boolean destroy_with_activity = false;
  public static final boolean start_on_GCoor = false;
  public static final boolean isNavfusion = false;
  public static final boolean is_toolbox = false;
  public static final boolean is_synctool = false;
  public static final boolean isGooglePlay = true;
  public static final boolean inAppShopEnabled = true;
  public static final boolean usingOsDownloader = false;
  public static final boolean enable_navigateto_processer = false;
  public static final int licencing_validity_period = 30;
  public static final boolean def_start_on_boot = false;
  public static final boolean use_permission_location = true;
  public static final boolean permission_location_is_critical = true;
  public static final boolean use_permission_phone = false;
  public static final boolean permission_phone_is_critical = true;
  public static final boolean use_permission_microphone = false;
  public static final boolean permission_microphone_is_critical = false;
  public static final boolean use_permission_storage = true;
  public static final boolean permission_storage_is_critical = true;
  public static final boolean use_permission_contacts = false;
  public static final boolean permission_contacts_is_critical = false;
  public static final boolean use_permission_background_location = false;
  public static final String licence_lock_hardcoded_to = "android_id";
  public static final String appname = "iGO";
  public static final byte[] playStorePublicKey = new byte[] {0, 0, 0, 0};
}
