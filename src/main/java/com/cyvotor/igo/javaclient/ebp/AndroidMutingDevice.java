package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Mutes the music stream while the navigation speaks on its own stream.
 */
public class AndroidMutingDevice extends MutingDeviceBase {

    private static final String logname = "AndroidMutingDevice";
    private boolean mMuted = false;

    @Override
    public void Mute(int focusType, int forceSpeakerOut, int forceCallMode) {
        AudioManager am = Application.getAudioManager();
        // Muting the music stream would silence the navigation too when it plays on that stream;
        // music the user muted stays as the user left it.
        if (!mMuted && Config.navigation_audio_stream != AudioManager.STREAM_MUSIC
                && !am.isStreamMute(AudioManager.STREAM_MUSIC)) {
            DebugLogger.D3(logname, "Mute");
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            mMuted = true;
        }
        AudiofocusChanged(0, focusType);
    }

    @Override
    public void Unmute() {
        Close();
        AudiofocusChanged(1, 0);
    }

    /** Undoes the mute without telling the engine, which may have stopped already. */
    @Override
    public void Close() {
        if (mMuted) {
            DebugLogger.D3(logname, "Unmute");
            Application.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            mMuted = false;
        }
    }
}
