package com.cyvotor.igo.javaclient;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The engine's native library (BuildConfig.libName) and the helpers it calls back into.
 */
public final class NNG {
  private static final String logname = "NNG";
  private static final int S_IFMT = 0170000;
  private static final int S_IFBLK = 0060000;
  private static final int S_IFCHR = 0020000;

  /** Start flags handed to the engine when it loads; [0] = 1 tells it the data was rebuilt. */
  public static int[] intParams = new int[4];

  /** Thrown when a data folder lacks the files it must hold; the message names the folder. */
  public static class ImproperContent extends Exception {
    public ImproperContent(String folder) {
      super(folder);
    }
  }

  public static class MajMinNumbers {
    public boolean valid = false;
    public int major = 0;
    public int minor = 0;
  }

  /** Loads the engine library and initialises it; Application.NNG_FullyLoaded tells the result. */
  public static void reInit() {
    Application.NNG_FullyLoaded = false;
    try {
      System.loadLibrary(BuildConfig.libName);
      Application.NNG_FullyLoaded = Init(Config.serverFolder, intParams);
    } catch (UnsatisfiedLinkError e) {
      DebugLogger.D1(logname, "cannot load " + BuildConfig.libName, e);
    }
    DebugLogger.D3(logname, "reInit: NNG_FullyLoaded = " + Application.NNG_FullyLoaded);
  }

  /**
   * Makes link a symbolic link to target, replacing whatever link was there. A relative link is
   * placed in the server folder.
   */
  public static boolean RecreateSoftlink(String target, String link) {
    File linkFile = new File(link);
    if (!linkFile.isAbsolute()) {
      linkFile = new File(Config.serverFolder, link);
    }
    try {
      Files.deleteIfExists(linkFile.toPath());
      Files.createSymbolicLink(linkFile.toPath(), Paths.get(target));
      DebugLogger.D5(logname, "RecreateSoftlink: " + linkFile + " -> " + target);
      return true;
    } catch (IOException e) {
      DebugLogger.D1(logname, "RecreateSoftlink: " + linkFile + " -> " + target, e);
      return false;
    }
  }

  /** The major and minor numbers of a block or character device node; not valid for other files. */
  public static MajMinNumbers GetBlockDeviceMajMin(String dev) {
    MajMinNumbers numbers = new MajMinNumbers();
    try {
      int type = (Integer) Files.getAttribute(Paths.get(dev), "unix:mode") & S_IFMT;
      if (type == S_IFBLK || type == S_IFCHR) {
        long rdev = ((Number) Files.getAttribute(Paths.get(dev), "unix:rdev")).longValue();
        // The Linux dev_t layout: 12 bits of major above 8 bits of minor, the rest in the high bits.
        numbers.major = (int) (((rdev >>> 8) & 0xfff) | ((rdev >>> 32) & ~0xfffL));
        numbers.minor = (int) ((rdev & 0xff) | ((rdev >>> 12) & ~0xffL));
        numbers.valid = true;
      }
    } catch (IOException | RuntimeException e) {
      DebugLogger.D5(logname, "GetBlockDeviceMajMin: " + dev + ": " + e);
    }
    return numbers;
  }

  /** An image of the engine's data; a relative path is read from the server folder. */
  public static Drawable loadImageAsDrawable(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }
    File file = new File(Config.translatePath(path));
    if (!file.isAbsolute()) {
      file = new File(Config.serverFolder, file.getPath());
    }
    return Drawable.createFromPath(file.getPath());
  }

  static native boolean Init(String serverFolder, int[] intParams);
  static native boolean StartEngine();
  static native void StopEngine();
  public static native boolean IsIntroEnded();
  /** Runs the engine's callback on the calling thread; NNGThread calls it. */
  public static native void callFunctor(long callback);
  /** Tells the engine a sound buffer and the control buffers linked to it have played. */
  public static native void Sound_Finished(boolean bufferPlayed, int bufferId, int controlCount, int[] controlIds);
}
