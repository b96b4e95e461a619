package com.cyvotor.igo.javaclient.ebp;

/**
 * Quiets other sounds while the navigation speaks.
 */
public interface IMutingDevice {
    void Mute(int focusType, int forceSpeakerOut, int forceCallMode);
    void Unmute();
    void Close();
}
