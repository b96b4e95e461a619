/*
 * Implements a muting device on top of audio focus. Mute requests focus for the configured
 * navigation stream and, when it is granted and no wired headset is in, may route output to the
 * speaker or to a Bluetooth SCO call path. Unmute undoes that routing and abandons focus. The
 * class listens to its own focus changes through AudioFocusHandler and passes every loss to
 * OnAudioFocusLoss. Two flags record which routing is forced, so each force and reset runs once,
 * and the saved mode and speakerphone values let speaker forcing be undone.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Muting device based on audio focus.
 * The AudioFocusMutingDevice itself acts as the OnAudioFocusChangeListener.
 * @see android.media.AudioManager.OnAudioFocusChangeListener
 */

public class AudioFocusMutingDevice extends MutingDeviceBase implements IMutingDevice, AudioManager.OnAudioFocusChangeListener {

    private static final String logname = "AudioFocusMutingDevice";

    /**
     * Is forced speaker OUT?
     */
    private boolean mIsForceSpeakerOutSet = false;

    /**
     * Is force callmode set?
     */
    private boolean mIsForceCallModeSet = false;

    /**
     * Internal AudioFocusHandler
     */
    private final AudioFocusHandler mAudioFocusHandler;

    /**
     * My ScoAudioStateChangedReceiver
     */
    final ScoAudioStateChangedReceiver mScoAudioStateChangedReceiver = new ScoAudioStateChangedReceiver();

    /**
     * AudioManager last mode
     */
    private int mLastAudioMode;

    /**
     * AudioManager last speaker setting
     */
    private boolean mLastSpeakerPhoneOn;

    /**
     * Constructs a new AudioFocusMutingDevice object and prepares it for use.
     */

    public AudioFocusMutingDevice() {
        // AndroidGo routes these names to this instance's methods by their string names, so
        // renaming isBluetoothA2dpOn or isBluetoothScoOn breaks the bindings.
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("audio_focus.isBluetoothA2dpOn", this, "isBluetoothA2dpOn");
        androidGo.registerFunctor("audio_focus.isBluetoothScoOn", this, "isBluetoothScoOn");

        // The receiver is registered here and unregistered only in Close, so every constructed
        // instance needs a matching Close call.
        Application.anApplication.registerReceiver(mScoAudioStateChangedReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        // Created last, with this object as listener, so onAudioFocusChange receives every change
        // for the requests made by Mute.
        mAudioFocusHandler = new AudioFocusHandler(this);

    }

    /**
     * Called when the audio focus of the application changes.
     * @param focusChange Type of focus change, values are:
     * @see android.media.AudioManager#AUDIOFOCUS_GAIN,
     * AUDIOFOCUS_GAIN_TRANSIENT, AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK or
     * AUDIOFOCUS_LOSS
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugLogger.D3(logname, "audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                DebugLogger.D3(logname, "transient audio focus gained, may duck");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                DebugLogger.D3(logname, "transient exclusive audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DebugLogger.D3(logname, "audio focus loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus loss");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLogger.D3(logname, "transient audio focus loss, can duck");
                break;
            default:
                DebugLogger.D3(logname, "unknown audio focus notify; type='" + focusChange + "'");
                break;
        }
        // AudioManager loss constants are negative and gain constants positive. Any loss,
        // transient and ducking losses included, and any unknown negative value therefore reach
        // OnAudioFocusLoss, while gains are only logged.
        if(focusChange < 0)
        {
            OnAudioFocusLoss();
        }
    }

    /**
     * Mutes the requested stream.
     * @param focusType Type of focus, values are:
     * @see android.media.AudioManager#AUDIOFOCUS_GAIN,
     * AUDIOFOCUS_GAIN_TRANSIENT, AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK or
     * AUDIOFOCUS_LOSS
     * @param forceSpeakerOut 1 will force routing to speaker if possible
     * @param forceCallMode 1 will force bluetooth call if possible
     */
    @Override
    public void Mute(int focusType, int forceSpeakerOut, int forceCallMode) {
        int audioStream = Config.navigation_audio_stream;
        DebugLogger.D3(logname, "Mute(" + focusType + "," + forceSpeakerOut + "," + forceCallMode + ")"
                + " audio stream " + audioStream +
                ", IsForceCallModeSet: " + mIsForceCallModeSet +
                ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet
        );

        AudioManager audioManager = Application.getAudioManager();


        // focusType becomes the gain method, so a type different from the last call's makes the
        // handler build a new request.
        int requestResult = mAudioFocusHandler.requestFocus(focusType, audioStream);
        // A delayed result counts as not granted here, even though focus may arrive later through
        // the listener.
        boolean focusRequestGranted = (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        DebugLogger.D3(logname, "Requested focus; stream='" + audioStream +
                "', success='" + (focusRequestGranted ? "yes" : "no") + "'");

        boolean forceCallModeRequested = forceCallMode != 0;
        boolean forceSpeakerRequested = forceSpeakerOut != 0;

        // Routing changes only with focus granted and no wired headset. Speaker forcing wins over
        // call mode when both are requested, and each runs only if its Bluetooth condition holds;
        // for example, forceSpeakerOut=1 with A2DP off changes nothing.
        if (focusRequestGranted && !audioManager.isWiredHeadsetOn()) {

            if (forceSpeakerRequested) {
                if (audioManager.isBluetoothA2dpOn()) {
                    setForceSpeakerOut(true);
                }
            } else if(forceCallModeRequested && audioManager.isBluetoothScoAvailableOffCall()){
                setForceCallMode(true);
            }
        }
        // The base class receives 0 when focus was granted and 2 otherwise, together with the
        // requested focus type.
        AudiofocusChanged(focusRequestGranted ? 0 : 2, focusType);
    }

    /**
     * Force/resets the forcing of forcing speaker
     * @param setForcing Force speaker?
     */
    private void setForceSpeakerOut(boolean setForcing) {

        AudioManager audioManager = Application.getAudioManager();
        if (setForcing) {
            // The flag guard keeps the first saved mode and speakerphone values; a second force
            // would otherwise overwrite them with the already forced ones.
            if (!mIsForceSpeakerOutSet) {
                mLastAudioMode = audioManager.getMode();
                mLastSpeakerPhoneOn = audioManager.isSpeakerphoneOn();

                audioManager.setSpeakerphoneOn(true);

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mIsForceSpeakerOutSet = true;
            }
        } else {
            if (mIsForceSpeakerOutSet) {
                // Restores in reverse order of setting, using the values saved when forcing began.
                audioManager.setMode(mLastAudioMode);
                audioManager.setSpeakerphoneOn(mLastSpeakerPhoneOn);
                mIsForceSpeakerOutSet = false;
            }
        }
    }

    /**
     * Resets or sets the forcing of call mode
     * @param forceCallMode Forcing the call mode?
     */
    @SuppressWarnings("deprecation")
    private void setForceCallMode(boolean forceCallMode) {

        AudioManager audioManager = Application.getAudioManager();
        if (forceCallMode) {
            // Switches to call mode and starts and enables SCO so output goes to the Bluetooth
            // headset over the call path; the flag makes repeated calls do nothing.
            if (!mIsForceCallModeSet) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.startBluetoothSco();

                audioManager.setBluetoothScoOn(true);

                mIsForceCallModeSet = true;
            }
        } else {
            if (mIsForceCallModeSet) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                // The mode goes to MODE_NORMAL; no previous mode is saved on this path.
                audioManager.setMode(AudioManager.MODE_NORMAL);

                mIsForceCallModeSet = false;
            }

        }
    }

    /**
     * Unmutes the requested stream.
     */
    @Override
    public void Unmute() {
        DebugLogger.D3(logname, "Unmute()"
                        + " streamID: " + Config.navigation_audio_stream +
                        ", IsForceCallModeSet: " + mIsForceCallModeSet +
                        ", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet
        );

        // Routing is reset before focus is abandoned. Both resets do nothing when their flag is
        // clear, so an Unmute without prior forcing only abandons focus and reports.
        setForceCallMode(false);
        setForceSpeakerOut(false);

        mAudioFocusHandler.abandonFocus();
        // The base class receives 1 with focus type 0 once focus is released.
        AudiofocusChanged(1, 0);
    }

    /**
     * Helper method to get the state of Bluetooth A2DP audio routing.
     * (Doesn't require Bluetooth permissions)
     * @return boolean True if A2DP audio is on. False otherwise.
     */
    public boolean isBluetoothA2dpOn() {
        AudioManager audioManager = Application.getAudioManager();
        boolean isBluetoothA2dpOnState = audioManager.isBluetoothA2dpOn();
        DebugLogger.D3(logname, "isBluetoothA2dpOn: " + isBluetoothA2dpOnState);
        return isBluetoothA2dpOnState;
    }

    /**
     * Helper method to get the Bluetooth SCO state.
     * (Doesn't require Bluetooth permissions)
     * @return boolean True if Bluetooth SCO is on. False otherwise.
     */
    public boolean isBluetoothScoOn() {
        AudioManager audioManager = Application.getAudioManager();
        boolean isBluetoothScoOnState = audioManager.isBluetoothScoOn();
        DebugLogger.D3(logname, "isBluetoothScoOn: " + isBluetoothScoOnState);
        return isBluetoothScoOnState;
    }

    /**
     * Closes the audio device.
     */
    @Override
    public void Close() {
        // Only unregisters the receiver; forced routing and held focus are undone by Unmute, not
        // here.
        Application.anApplication.unregisterReceiver(mScoAudioStateChangedReceiver);
    }

    /**
     * Embedded broadcast receiver class listening to the ACTION_SCO_AUDIO_STATE_UPDATED
     * messages
     */
    private final class ScoAudioStateChangedReceiver extends BroadcastReceiver {
        /**
         * These hold the last SCO states from the broadcast extras, and stay -1 before any
         * broadcast or when an extra is missing.
         */
        int prevState = -1;
        int currState = -1;
        boolean ScoPlaybackWaiting = false;

        /**
         * Returns the latest state received, or -1 before any broadcast.
         */
        public int getState() {
            return currState;
        }

        public void resetScoplaybackWait() {
            ScoPlaybackWaiting = true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                currState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                DebugLogger.D3(logname, "Sco State Updated. "
                        + "Previous: " + scoAudioStateToString(prevState)
                        + " Current: " + scoAudioStateToString(currState));
            }
        }

        /**
         * Maps SCO states to log text; values outside the four listed constants give "unknown".
         */
        public String scoAudioStateToString(int scoState) {
            switch (scoState) {
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    return "error";
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    return "disconnected";
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    return "connected";
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    return "connecting";
                default:
                    return "unknown";
            }
        }
    }
}
