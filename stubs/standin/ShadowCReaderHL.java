/*
 * STAND-IN for the Prilaren TTS engine (libCReaderHL), which cannot be had here: answers the
 * natives of com.prilaren.engine.CReaderHL that the app calls. It "speaks" by reading the playlist's
 * text files into spoken(), reporting START then FINISH through CReaderHL.PlayCallback, and keeps
 * the volume and speed it is given.
 */
package standin;

import com.prilaren.engine.CReaderHL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Implements(CReaderHL.class)
public class ShadowCReaderHL {
    private static long handle;
    private static final List<String> playlist = new ArrayList<>();
    private static final List<String> spoken = new ArrayList<>();
    public static int volume = 100;
    public static int speed = 100;

    public static synchronized void reset() {
        handle = 0;
        playlist.clear();
        spoken.clear();
        volume = speed = 100;
    }

    public static synchronized List<String> spoken() {
        return new ArrayList<>(spoken);
    }

    @Implementation
    protected static synchronized long CReaderHL_Init(Object aContext, byte[] aLib, int aLibSize, String apEngDir, int[] apErrorCode) {
        handle = System.nanoTime() | 1;
        apErrorCode[0] = 0;
        return handle;
    }

    @Implementation
    protected static synchronized int CReaderHL_AddToPlaylist(long aEngineAddr, byte[] apFullFileName) {
        if (aEngineAddr != handle) {
            return -1;
        }
        String name = new String(apFullFileName, StandardCharsets.UTF_8);
        playlist.add(name.indexOf('\0') >= 0 ? name.substring(0, name.indexOf('\0')) : name);
        return 0;
    }

    @Implementation
    protected static int CReaderHL_Play(long aEngineAddr, long aStartTime) {
        List<String> files;
        synchronized (ShadowCReaderHL.class) {
            if (aEngineAddr != handle) {
                return -1;
            }
            files = new ArrayList<>(playlist);
            playlist.clear();
        }
        for (String file : files) {
            String text;
            try {
                text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return -2;
            }
            byte[] message = text.getBytes(StandardCharsets.UTF_8);
            CReaderHL.PlayCallback(aEngineAddr, null, CReaderHL.CReaderHL_STATUS_START, 0, message);
            synchronized (ShadowCReaderHL.class) {
                spoken.add(text);
            }
            CReaderHL.PlayCallback(aEngineAddr, null, CReaderHL.CReaderHL_STATUS_FINISH, 0, message);
        }
        return 0;
    }

    @Implementation
    protected static synchronized int CReaderHL_Stop(long aEngineAddr) {
        playlist.clear();
        return aEngineAddr == handle ? 0 : -1;
    }

    @Implementation
    protected static synchronized int CReaderHL_SetVolume(long aEngineAddr, int aVolVal) {
        volume = aVolVal;
        return 0;
    }

    @Implementation
    protected static synchronized int CReaderHL_SetSpeed(long aEngineAddr, int aSpdVal) {
        speed = aSpdVal;
        return 0;
    }

    @Implementation
    protected static String CReaderHL_GetErrorMessage(int errorCode) {
        return "CReaderHL error " + errorCode;
    }
}
