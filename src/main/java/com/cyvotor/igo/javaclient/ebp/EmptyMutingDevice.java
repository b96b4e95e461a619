package com.cyvotor.igo.javaclient.ebp;

/**
 * Mutes nothing; it only answers the engine as if the mute had been done.
 */
public class EmptyMutingDevice extends MutingDeviceBase {

    @Override
    public void Mute(int focusType, int forceSpeakerOut, int forceCallMode) {
        AudiofocusChanged(0, focusType);
    }

    @Override
    public void Unmute() {
        AudiofocusChanged(1, 0);
    }

    @Override
    public void Close() {
    }
}
