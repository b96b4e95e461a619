/*
 * Connects the engine's text-to-speech functors to the native CReaderHL reader. The reader handle
 * lives in a static field, so every instance shares one reader, which create starts on first use
 * by speak, setVolume or setSpeed. speak writes the text to a cache file and plays it, and the
 * reader's play callback reports start and finish to the engine.
 */
package com.cyvotor.igo.javaclient.tts.prilaren;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.prilaren.engine.CReaderHL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Speaks the engine's text through the Prilaren reader (CReaderHL) and reports the reader's start
 * and finish back to the engine. The reader is one per process, shared by all instances.
 */
public class TTSPrilaren implements IFunctorCollection, CReaderHL.CALLBACK_CReader_Play {

    private static final String logname = "TTSPrilaren";
    /**
     * Zero means no reader is running; create tries Init again on each call until it returns a
     * handle.
     */
    private static long sEngine = 0;
    private static int sUtterance = 0;

    /** Loads the reader and starts it on the voice data in tts_nua_ve1; true when it runs. */
    public synchronized boolean create() {
        if (sEngine != 0) {
            return true;
        }
        if (!CReaderHL.loadLibrary(Application.anApplication)) {
            return false;
        }
        int[] error = new int[1];
        // The one-element array receives Init's error code, which the failure log turns into a
        // message.
        sEngine = CReaderHL.CReaderHL_Init(Application.anApplication, null, 0, Config.sdcardDir + "tts_nua_ve1/", error);
        if (sEngine == 0) {
            DebugLogger.D1(logname, "CReaderHL_Init failed: " + CReaderHL.CReaderHL_GetErrorMessage(error[0]));
            return false;
        }
        // Set only after a successful Init, so the instance whose create succeeded receives the
        // play events.
        CReaderHL.mCallback = this;
        return true;
    }

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.tts.speak", this, "speak");
        androidGo.registerFunctor("android.tts.stop", this, "stop");
        androidGo.registerFunctor("android.tts.setVolume", this, "setVolume");
        androidGo.registerFunctor("android.tts.setSpeed", this, "setSpeed");
    }

    /** The reader plays files: the text goes to one and that file to the playlist. */
    public boolean speak(String text) {
        if (!create()) {
            return false;
        }
        // Four files are used in turn: utterances 0 to 5 write tts_0, tts_1, tts_2, tts_3, tts_0
        // and tts_1, so a new text never overwrites the file of the one just before.
        File file = new File(Application.anApplication.getCacheDir(), "tts_" + (sUtterance++ % 4) + ".txt");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Stopping first cuts off any speech still playing before the new file is queued.
            CReaderHL.CReaderHL_Stop(sEngine);
            // The path is passed as UTF-8 bytes ending in a NUL byte; Play returning 0 counts as
            // success.
            CReaderHL.CReaderHL_AddToPlaylist(sEngine, (file.getPath() + "\0").getBytes("UTF-8"));
            return CReaderHL.CReaderHL_Play(sEngine, 0) == 0;
        } catch (IOException e) {
            DebugLogger.D1(logname, "speak", e);
            return false;
        }
    }

    public void stop() {
        if (sEngine != 0) {
            CReaderHL.CReaderHL_Stop(sEngine);
        }
    }

    public void setVolume(int volume) {
        if (create()) {
            CReaderHL.CReaderHL_SetVolume(sEngine, volume);
        }
    }

    public void setSpeed(int speed) {
        if (create()) {
            CReaderHL.CReaderHL_SetSpeed(sEngine, speed);
        }
    }

    @Override
    public int PlayCallbackMethod(long aEngineAddr, Object[] codeEntry, int aStatus, long aTime, byte[] apMessage) {
        if (aStatus == CReaderHL.CReaderHL_STATUS_START) {
            AndroidGo.getInstance().callIgo("android.tts.on_start", null);
        } else if (aStatus == CReaderHL.CReaderHL_STATUS_FINISH) {
            AndroidGo.getInstance().callIgo("android.tts.on_finish", null);
        }
        return 0;
    }
}
