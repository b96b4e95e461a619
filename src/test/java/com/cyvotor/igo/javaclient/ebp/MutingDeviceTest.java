/*
 * Tests the muting device Sound holds for the engine's mute and unmute calls. It checks the focus
 * requested and abandoned, the device class picked by the android_muting_device setting, music
 * muting tied to the navigation stream setting, and the audio routing applied during a mute.
 * Reports come from the android.audiofocus calls the Engine records, and routing from the
 * AudioManager's mode, speakerphone and SCO state.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.Sound;
import com.cyvotor.igo.javaclient.SoundTest;
import com.cyvotor.igo.javaclient.TestApp;
import com.cyvotor.igo.primo.PrimoServiceGooglePlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;

import standin.Engine;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MutingDeviceTest {
    private AudioManager am;
    private ShadowAudioManager sam;

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        TestApp.startToMap();
        am = Application.getAudioManager();
        sam = shadowOf(am);
    }

    private static String reports() {
        String b = "";
        // substring(19) drops the prefix and the separator after it, leaving the report kind
        // followed by its arguments.
        for (Engine.Call c : Engine.calls()) if (c.name.startsWith("android.audiofocus")) b += c.name.substring(19) + Arrays.toString(c.args);
        return b;
    }

    private static void mute(int focus, int speaker, int callMode) {
        // The three arguments are the focus gain, the speaker flag and the call-mode flag, in the
        // engine's order.
        Engine.invoke("android.muting.mute", focus, speaker, callMode);
    }

    private static void unmute() {
        Engine.invoke("android.muting.unmute");
    }

    private String routing() {
        return am.getMode() + " " + am.isSpeakerphoneOn() + " " + am.isBluetoothScoOn();
    }

    private android.media.AudioFocusRequest lastRequest() {
        return sam.getLastAudioFocusRequest().audioFocusRequest;
    }

    @Test
    public void engineMuteTakesFocusUnmuteGivesItBackAndStopDropsTheDevice() {
        mute(AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, 0, 0);
        var r = lastRequest();
        assertEquals(AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, r.getFocusGain());
        r.getOnAudioFocusChangeListener().onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        sam.setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_FAILED);
        mute(AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, 0, 0);
        // After the refused request the last recorded request is still the same object, and unmute
        // abandons exactly that one.
        assertSame(r, lastRequest());
        unmute();
        assertSame(r, sam.getLastAbandonedAudioFocusRequest());
        sam.setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_GRANTED);
        mute(AUDIOFOCUS_GAIN_TRANSIENT, 0, 0);
        // A mute with a different gain records a new request.
        assertEquals(AUDIOFOCUS_GAIN_TRANSIENT, lastRequest().getFocusGain());
        assertEquals("changed[0, 3]loss[]changed[2, 3]changed[1, 0]changed[0, 2]", reports());
        MutingDeviceBase d = Sound.getInstance().getMutingDevice();
        // The service made again while the engine runs, as Android restarts a sticky service.
        Robolectric.buildService(PrimoServiceGooglePlay.class).create();
        ServerRunner.stopEngine();
        // Stopping the engine after the service is made again leaves Sound with a different muting
        // device.
        assertNotSame(d, Sound.getInstance().getMutingDevice());
    }

    @Test
    public void deviceFollowsTheSettingAndTheAndroidDeviceMutesMusicUntilClosed() throws Exception {
        Sound s = Sound.getInstance();
        // Ids 0 to 3 pick these classes in order; id 3 falls back to the empty device.
        Class<?>[] kinds = {EmptyMutingDevice.class, AndroidMutingDevice.class, AudioFocusMutingDevice.class, EmptyMutingDevice.class};
        for (int id = 0; id < 4; id++) {
            SoundTest.sys("android_muting_device=" + id);
            // Passing null makes Sound pick the device again from the settings just loaded.
            s.setMutingDevice(null);
            assertSame(kinds[id], s.getMutingDevice().getClass());
        }
        SoundTest.sys("android_muting_device=1");
        s.setMutingDevice(null);
        // Registering the device as a functor collection is what lets the engine's android.muting
        // calls reach it.
        Application.anApplication.registerFunctorCollection(s.getMutingDevice());
        mute(AUDIOFOCUS_GAIN, 0, 0);
        // With the default navigation stream, a mute leaves music unmuted.
        assertFalse(am.isStreamMute(STREAM_MUSIC));
        SoundTest.sys("android_muting_device=1\nnavigation_audio_stream=4");
        unmute();
        mute(AUDIOFOCUS_GAIN, 0, 0);
        // Once the navigation stream is 4, the alarm stream, a mute does mute music, and stopping
        // the engine lifts it.
        assertTrue(am.isStreamMute(STREAM_MUSIC));
        ServerRunner.stopEngine();
        assertFalse(am.isStreamMute(STREAM_MUSIC));
        assertEquals("changed[0, 1]changed[1, 0]changed[0, 1]", reports());
    }

    @Test
    public void routingIsForcedOnlyWithFocusAndNoWiredHeadset() {
        am.setMode(MODE_RINGTONE);
        am.setBluetoothA2dpOn(true);
        sam.setIsBluetoothScoAvailableOffCall(true);
        mute(AUDIOFOCUS_GAIN, 1, 1);
        // With focus granted, both flags set and A2DP on, the mode becomes in-communication with
        // the speaker on.
        assertEquals(MODE_IN_COMMUNICATION + " true false", routing());
        unmute();
        // Unmute restores the ringtone mode and turns the speaker off.
        assertEquals(MODE_RINGTONE + " false false", routing());
        mute(AUDIOFOCUS_GAIN, 0, 1);
        // With only the call-mode flag and SCO available off call, the mode becomes in-call with
        // SCO on.
        assertEquals(MODE_IN_CALL + " false true", routing());
        unmute();
        assertEquals(MODE_NORMAL + " false false", routing());
        am.setBluetoothA2dpOn(false);
        mute(AUDIOFOCUS_GAIN, 1, 1);
        am.setWiredHeadsetOn(true);
        mute(AUDIOFOCUS_GAIN, 0, 1);
        am.setWiredHeadsetOn(false);
        sam.setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_FAILED);
        mute(AUDIOFOCUS_GAIN, 0, 1);
        // After these three mutes (A2DP off, then a wired headset, then refused focus) the state
        // is normal mode with neither the speaker nor SCO on.
        assertEquals(MODE_NORMAL + " false false", routing());
    }
}
