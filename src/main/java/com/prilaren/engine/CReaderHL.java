/*
 * Java side of the native CReaderHL library. loadLibrary loads the shared object, and the static
 * native methods then act on an engine identified by a long address. PlayCallback forwards each
 * playback event, with its status, time and message bytes, to whatever callback is currently
 * stored in mCallback.
 */
package com.prilaren.engine;

import android.content.Context;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.tts.prilaren.utility.ToolKit;

import java.io.File;

public class CReaderHL {
	/**
	 * A single static slot shared by all engines. Replacing it redirects every later event, and
	 * while it is null, events are dropped and PlayCallback returns 0.
	 */
	public static CALLBACK_CReader_Play mCallback;

	public static final int CReaderHL_STATUS_START = 20501;
	public static final int CReaderHL_STATUS_FINISH = 20502;
	public static final int CReaderHL_STATUS_TIMER = 20503;
	public static final int CReaderHL_STATUS_SUBTITLE = 20504;
	public static final int CReaderHL_STATUS_WORD = 20505;

	public static boolean loadLibrary(Context context) {
		// Prefers a copy in the app's native library directory. Otherwise System.loadLibrary
		// searches the default paths for the name CReaderHL.
		String libraryPath = ToolKit.getNativeLibPath(context) + "/libCReaderHL.so";
		File library = new File(libraryPath);
		
		try {
			if (library.exists())
				System.load(libraryPath);
			else
				System.loadLibrary("CReaderHL");
		} catch (UnsatisfiedLinkError e) {
			// An UnsatisfiedLinkError from either load path is logged and turned into a false
			// return. Other throwables are not caught here.
			DebugLogger.D1("CReaderHL", "Couldn't load CReaderHL lib", e);
			return false;
		}
		
		
		return true;
	}
	
	public static int PlayCallback(long aEngineAddr, Object[] codeEntry, int Status, long time, byte[] apMessage) {
		int ret = 0;
		// Reading the field once into a local keeps the null check and the call on the same
		// object, even if mCallback is changed concurrently.
		CALLBACK_CReader_Play callback = mCallback;
		if (callback != null)
			ret = callback.PlayCallbackMethod(aEngineAddr, codeEntry, Status, time, apMessage);
		return ret;
	}

	/**
	 * Every native below except CReaderHL_GetErrorMessage takes the engine address as its first
	 * argument.
	 */
	public static native long CReaderHL_Init(Object aContext, byte[] aLib, int aLibSize, String apEngDir, int[] apErrorCode);
	public static native int CReaderHL_AddToPlaylist(long aEngineAddr, byte[] apFullFileName);
	public static native int CReaderHL_Play(long aEngineAddr, long aStartTime);
	public static native int CReaderHL_Release(long aEngineAddr);
	public static native int CReaderHL_SetSpeed(long aEngineAddr, int aSpdVal);
	public static native int CReaderHL_GetSpeed(long aEngineAddr);
	public static native int CReaderHL_SetVolume(long aEngineAddr, int aVolVal);
	public static native int CReaderHL_GetVolume(long aEngineAddr);
	public static native int CReaderHL_SetPitch(long aEngineAddr, int aPitchVal);
	public static native int CReaderHL_GetPitch(long aEngineAddr);
	public static native int CReaderHL_Stop(long aEngineAddr);
	public static native int CReaderHL_SetPlayDevice(long aEngineAddr, String aDevice);
	public static native boolean CReaderHL_IsPlaying(long aEngineAddr);
	public static native String CReaderHL_GetErrorMessage(int errorCode);
	public static native int CReaderHL_GetVersion(long aEngineAddr, char[] apBuf);
	
	public interface CALLBACK_CReader_Play {
	    public int PlayCallbackMethod(long aEngineAddr, Object[] CodeEntry, int aStatus, long aTime, byte[] apMessage);
	}
}
