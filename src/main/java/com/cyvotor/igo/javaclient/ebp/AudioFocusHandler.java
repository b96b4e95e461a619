/*
 * Requests and abandons audio focus for navigation playback, using AudioFocusRequest on API level
 * 26 and above and the legacy listener-and-stream calls below it. The constructor builds a first
 * request from the Config usage, content type and gain method. requestFocus rebuilds that request
 * only when the gain method or the Config values differ from the cached ones, then caches the new
 * values. abandonFocus releases whatever request requestFocus last submitted, read from the shared
 * mFocusRequest field.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * Audio focus handler that uses the AudioFocusRequest API on API level 26+ and the legacy API otherwise
 */

public class AudioFocusHandler {

    private static final String logname = "AudioFocusHandler";

    /**
     * The same listener serves both API paths; the legacy abandon call identifies the focus holder
     * by this instance.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusChangeListener;
    private AudioAttributes mPlaybackAttributes;
    /**
     * Stays null below API level 26, where only the legacy calls run.
     */
    private AudioFocusRequest mFocusRequest;

    /**
     * Together with mCurrentUsage and mCurrentContentType, this is compared in requestFocus to
     * decide whether mFocusRequest must be rebuilt.
     */
    private int mCurrentFocusGainMethod = Config.android_audiofocus_gain_method;

    /**
     * Audio usage of the current focus request
     */
    private int mCurrentUsage = Config.navigation_audio_usage;

    /**
     * Audio content type of the current focus request
     */
    private int mCurrentContentType = Config.navigation_audio_content_type;


    public AudioFocusHandler(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        DebugLogger.D3(logname, "new AudioFocusHandler");
        mFocusChangeListener = focusChangeListener;
        if (Build.VERSION.SDK_INT >= 26){
            mPlaybackAttributes = new AudioAttributes.Builder()
                    .setUsage(Config.navigation_audio_usage)
                    .setContentType(Config.navigation_audio_content_type)
                    .build();

            // Delayed gain is accepted, so requestAudioFocus may return AUDIOFOCUS_REQUEST_DELAYED
            // instead of granted, with the gain arriving later through the listener.
            mFocusRequest = new AudioFocusRequest.Builder(mCurrentFocusGainMethod)
                    .setAudioAttributes(mPlaybackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
    }
    
    public int requestFocus(int focusGainMethod, int stream) {

        if (Build.VERSION.SDK_INT >= 26) {
            // Example: a call with the Config gain method and unchanged Config reuses the request;
            // a call with AUDIOFOCUS_GAIN_TRANSIENT builds a new one and caches that method for
            // later calls.
            if (mCurrentFocusGainMethod != focusGainMethod ||
                    mCurrentUsage != Config.navigation_audio_usage ||
                    mCurrentContentType != Config.navigation_audio_content_type) {
                DebugLogger.D3(logname, "new FocusRequest");
                mPlaybackAttributes = new AudioAttributes.Builder()
                        .setUsage(Config.navigation_audio_usage)
                        .setContentType(Config.navigation_audio_content_type)
                        .build();

                mFocusRequest = new AudioFocusRequest.Builder(focusGainMethod)
                        .setAudioAttributes(mPlaybackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(mFocusChangeListener)
                        .build();

                mCurrentFocusGainMethod = focusGainMethod;
                mCurrentUsage =  Config.navigation_audio_usage;
                mCurrentContentType = Config.navigation_audio_content_type;
            }
            return Application.getAudioManager().requestAudioFocus(mFocusRequest);
        }
        // The legacy path ignores the cached request and passes the stream and gain method on
        // every call.
        return Application.getAudioManager().requestAudioFocus(mFocusChangeListener, stream, focusGainMethod);
    }


    public void abandonFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            Application.getAudioManager().abandonAudioFocusRequest(mFocusRequest);
        } else {
            Application.getAudioManager().abandonAudioFocus(mFocusChangeListener);
        }
    }

}
