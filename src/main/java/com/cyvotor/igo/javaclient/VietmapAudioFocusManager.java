/*
 * Lets native code request and abandon audio focus on the navigation stream, and reports the focus
 * state back through the vietmap.audio_focus_gained and vietmap.audio_focus_loss calls. The same
 * listener object is used for requests, abandonment and later focus changes.
 */
package com.cyvotor.igo.javaclient;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

public class VietmapAudioFocusManager implements IFunctorCollection {
    private final String logname = this.getClass().getSimpleName();

    /**
     * Positive change values (gain kinds) are reported as gained. Zero and negative values (loss
     * kinds) are reported as loss.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusChangeListener = (value) -> {
        DebugLogger.D3(logname, "focus changed, value: " + value + "-1");
        AndroidGo ago = AndroidGo.getInstance();

        if (value > 0) {
            ago.callIgo("vietmap.audio_focus_gained", null);
        } else {
            ago.callIgo("vietmap.audio_focus_loss", null);
        }

    };

    @Override
    public void registerFunctors() {
        AndroidGo ago = AndroidGo.getInstance();

        ago.registerFunctor("android.vietmap.requestAudioFocus", this, "requestAudioFocus");
        ago.registerFunctor("android.vietmap.abandonAudioFocus", this, "abandonAudioFocus");
    }

    /**
     * method is passed as the focus duration hint. A gain is reported at once only when the
     * request is granted; a denied request reports nothing, and later changes arrive through the
     * listener.
     */
    public void requestAudioFocus(int method) {
        DebugLogger.D3(logname, "requesting audio focus with method: " + method);

        int audioFocusRequestResult = Application.getAudioManager().requestAudioFocus(mFocusChangeListener, Config.navigation_audio_stream, method);

        if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            AndroidGo.getInstance().callIgo("vietmap.audio_focus_gained", null);
        }
    }

    /**
     * Reports loss after abandoning, whatever abandonAudioFocus returned.
     */
    public void abandonAudioFocus()
    {
        DebugLogger.D3(logname, "abandoning audio focus");
        AudioManager am = Application.getAudioManager();
        am.abandonAudioFocus(mFocusChangeListener);

        AndroidGo.getInstance().callIgo("vietmap.audio_focus_loss", null);
    }
}
