package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

/**
 * Base of the muting devices: registers Mute and Unmute as functors and reports focus changes to
 * the engine.
 */
public abstract class MutingDeviceBase implements IMutingDevice, IFunctorCollection {

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.muting.mute", this, "Mute");
        androidGo.registerFunctor("android.muting.unmute", this, "Unmute");
    }

    /**
     * Tells the engine the state after a Mute or Unmute: 0 muted (focus held), 1 unmuted, 2 not
     * muted because the focus was refused; focusType is the type that was asked for.
     */
    public void AudiofocusChanged(int state, int focusType) {
        AndroidGo.getInstance().callIgo("android.audiofocus_changed", null, state, focusType);
    }

    public void OnAudioFocusLoss() {
        AndroidGo.getInstance().callIgo("android.audiofocus_loss", null);
    }
}
