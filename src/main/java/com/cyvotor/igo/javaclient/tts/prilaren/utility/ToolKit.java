package com.cyvotor.igo.javaclient.tts.prilaren.utility;

import android.content.Context;

public class ToolKit {

	/** The folder the app's native libraries are installed in. */
	public static String getNativeLibPath(Context context) {
		return context.getApplicationInfo().nativeLibraryDir;
	}
}
