/*
 * Parses sys.txt files into one flat map keyed "section/key" and exposes it through typed getters
 * with defaults. init must run first: it sets the context and folders that reload reads from.
 * reload builds a new map from the packaged file, then from the server copy over it, assigns the
 * map and refreshes the public setting fields from it. Readers between reloads see the last
 * assigned map.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings file sys.txt: "[section]" lines and "key=value" lines below them. The packaged copy
 * is R.raw.sys; DataInstaller copies it to the server folder, where it may be edited.
 */
public final class Config {
  /**
   * Tag passed to every DebugLogger call here.
   */
  private static final String logname = "Config";

  /** reload() sources: the packaged sys.txt, then the one in the server folder over it. */
  public static final int SOURCE_PACKAGED = 1;
  public static final int SOURCE_SERVER_FOLDER = 2;

  /**
   * Expanded by translatePath, giving sdcardDir followed by "factory_reset".
   */
  public static final String def_factory_reset = "%SDCARD%factory_reset";
  public static final boolean def_callSystemExit = false;

  // Folder names end with "/", so callers append file names.
  public static String serverFolder = "";
  public static String sdcardDir = "";
  public static String dataDir = "";
  public static String packageName = "";

  public static String ux_plugin_folder = "ux";
  /**
   * The field values here hold until the first reload, which resets each one from sys.txt or the
   * same default.
   */
  public static String[] assets_to_install = new String[0];
  public static String[] extlist_license = {".lyc"};
  public static String[] extlist_lang = {".lang"};
  public static String[] extlist_voice = {".voice"};
  public static String[] extlist_plugins = {".ui"};
  public static boolean check_for_dead_links = true;
  public static boolean check_folders_after_rebuild = true;
  public static boolean fullscreen = false;
  public static boolean location_nmea = true;
  public static boolean accuracy_workaround = false;
  /**
   * Sound values may be written in decimal, hex or octal in sys.txt, as getInt uses
   * Integer.decode.
   */
  public static int navigation_audio_stream = AudioManager.STREAM_MUSIC;
  public static int navigation_audio_usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
  public static int navigation_audio_content_type = AudioAttributes.CONTENT_TYPE_SPEECH;
  public static int android_audiofocus_gain_method = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;

  /**
   * Set by init; reload dereferences it, so reload before init fails.
   */
  private static Context sContext;
  /**
   * reload fills a new map and then assigns it, so the map being read is not filled in place.
   */
  private static Map<String, String> sValues = new HashMap<String, String>();

  public static void init(Context context) {
    sContext = context;
    packageName = context.getPackageName();
    serverFolder = context.getFilesDir().getAbsolutePath() + "/";
    dataDir = context.getApplicationInfo().dataDir + "/";
    // External storage root plus "iGO/", ending in "/" like the other folders.
    sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iGO/";
    reload(SOURCE_PACKAGED | SOURCE_SERVER_FOLDER);
  }

  /**
   * Rereads the settings from the sources named by the bits of sources (SOURCE_PACKAGED,
   * SOURCE_SERVER_FOLDER); a later source overrides an earlier one key by key.
   */
  public static synchronized void reload(int sources) {
    Map<String, String> values = new HashMap<String, String>();
    try {
      if ((sources & SOURCE_PACKAGED) != 0) {
        // The packaged file is read first so server-folder values replace it key by key.
        read(sContext.getResources().openRawResource(R.raw.sys), values);
      }
      File sys = new File(serverFolder + "sys.txt");
      // A missing server sys.txt is skipped without error.
      if ((sources & SOURCE_SERVER_FOLDER) != 0 && sys.isFile()) {
        read(new FileInputStream(sys), values);
      }
    } catch (IOException e) {
      DebugLogger.D1(logname, "reload", e);
    }
    sValues = values;

    ux_plugin_folder = getString("folders", "ux_plugin_folder", "ux");
    assets_to_install = getList("android", "assets_to_install", "");
    extlist_license = getList("folders", "extlist_license", ".lyc");
    extlist_lang = getList("folders", "extlist_lang", ".lang");
    extlist_voice = getList("folders", "extlist_voice", ".voice");
    extlist_plugins = getList("folders", "extlist_plugins", ".ui");
    check_for_dead_links = getBool("folders", "check_for_dead_links", true);
    check_folders_after_rebuild = getBool("folders", "check_folders_after_rebuild", true);
    fullscreen = getBool("android", "fullscreen", false);
    location_nmea = getBool("gps", "location_nmea", true);
    accuracy_workaround = getBool("gps", "accuracy_workaround", false);
    navigation_audio_stream = getInt("sound", "navigation_audio_stream", AudioManager.STREAM_MUSIC);
    navigation_audio_usage = getInt("sound", "navigation_audio_usage", AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
    navigation_audio_content_type = getInt("sound", "navigation_audio_content_type", AudioAttributes.CONTENT_TYPE_SPEECH);
    android_audiofocus_gain_method = getInt("sound", "android_audiofocus_gain_method", AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
  }

  private static void read(InputStream in, Map<String, String> values) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    try {
      // Keys before any section header go under "", so "a=1" there becomes "/a".
      String section = "";
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // Only whole-line comments are skipped; text after a value stays part of it.
        if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
          continue;
        }
        if (line.startsWith("[") && line.endsWith("]")) {
          // "[ gps ]" gives the section "gps".
          section = line.substring(1, line.length() - 1).trim();
          continue;
        }
        int eq = line.indexOf('=');
        // Lines with no '=' or starting with '=' are ignored.
        if (eq > 0) {
          // Split at the first '=', so "a=b=c" gives key "a" and value "b=c".
          String value = line.substring(eq + 1).trim();
          // A quoted value keeps its inner text, spaces included.
          if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            // A lone quote is kept, since stripping needs at least two characters.
            value = value.substring(1, value.length() - 1);
          }
          // A repeated key replaces the earlier value.
          values.put(section + "/" + line.substring(0, eq).trim(), value);
        }
      }
    } finally {
      reader.close();
    }
  }

  public static String getString(String section, String key, String def) {
    String value = sValues.get(section + "/" + key);
    return value == null ? def : value;
  }

  /** A value that is not a number gives def. */
  public static int getInt(String section, String key, int def) {
    String value = sValues.get(section + "/" + key);
    if (value == null) {
      return def;
    }
    try {
      // Integer.decode takes "0x10" as 16 and "010" as octal 8.
      return Integer.decode(value);
    } catch (NumberFormatException e) {
      DebugLogger.D2(logname, "not a number: " + section + "/" + key + "=" + value);
      return def;
    }
  }

  /** "1", "true", "yes" and "on" are true; "0", "false", "no" and "off" are false; others give def. */
  public static boolean getBool(String section, String key, boolean def) {
    String value = sValues.get(section + "/" + key);
    if (value == null) {
      return def;
    }
    value = value.toLowerCase();
    if (value.equals("1") || value.equals("true") || value.equals("yes") || value.equals("on")) {
      return true;
    }
    if (value.equals("0") || value.equals("false") || value.equals("no") || value.equals("off")) {
      return false;
    }
    return def;
  }

  private static String[] getList(String section, String key, String def) {
    String value = getString(section, key, def).trim();
    // Commas or whitespace separate items: ".lyc, .lic" gives [".lyc", ".lic"], while ".a,,.b"
    // gives an empty item between them.
    return value.isEmpty() ? new String[0] : value.split("\\s*[,\\s]\\s*");
  }

  /** Whether the engine should start from the default location until a fix arrives. */
  public static boolean useDefaultLocation() {
    // False when the key is missing or not a known boolean word.
    return getBool("gps", "use_default_location", false);
  }

  /** Replaces %SDCARD%, %SERVER% and %DATA% with the folders they name. */
  public static String translatePath(String path) {
    // For example "%SERVER%sys.txt" becomes serverFolder followed by "sys.txt".
    return path.replace("%SDCARD%", sdcardDir).replace("%SERVER%", serverFolder).replace("%DATA%", dataDir);
  }
}
