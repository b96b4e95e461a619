/*
 * Robolectric tests that drive the Sound singleton and read the results from the calls the Engine
 * records. They cover the engine's volume functors against system volume broadcasts, PCM buffers
 * written to an AudioTrack and reported through Sound_Finished with their linked control ids, the
 * track adapter chosen by the sound settings, and audio focus requests. setUp resets the process
 * statics, caps the music stream, starts the app to the map and hooks every AudioTrack write.
 * Helpers rewrite the sound settings, read the call logs and turn the main looper until the
 * expected reports have arrived.
 */
package com.cyvotor.igo.javaclient;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private ActivityController<?> c;
    private Sound s;
    private AudioManager am;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private AudioTrack track;

    @Before
    public void setUp() throws Exception {
        // The music maximum is set on the fresh application before startToMap, so the app starts
        // with 69 steps; the stream levels expected in the volume test depend on that count.
        shadowOf(TestApp.fresh().getSystemService(AudioManager.class)).setStreamMaxVolume(69);
        c = TestApp.startToMap();
        s = Sound.getInstance();
        am = Application.getAudioManager();
        // Every byte written to any AudioTrack is appended to written in write order, and the
        // track last written is kept, so tests can check both the data and the track's attributes
        // and play state.
        ShadowAudioTrack.addAudioDataListener((t, data, f) -> {
            written.write(data, 0, data.length);
            track = t;
        });
    }

    /**
     * Replaces the whole sys.txt with a single [sound] section and reloads it, so each call
     * discards the settings of any earlier call.
     */
    public static void sys(String lines) throws Exception {
        try (FileWriter w = new FileWriter(Config.serverFolder + "sys.txt")) {
            w.write("[sound]\n" + lines + "\n");
        }
        Config.reload(3);
    }

    /**
     * Joins the arguments of every Sound_Finished report in order; deepToString prints the nested
     * id array, giving entries such as [true, 1, 1, [10]].
     */
    private static String finished() {
        String b = "";
        for (Engine.Call call : Engine.calls("Sound_Finished")) b += Arrays.deepToString(call.args);
        return b;
    }

    private void locked(Runnable r) {
        // Holds the object in Sound's mPlayerLock field while r runs, so Sound code that
        // synchronizes on it waits; the tests use this to queue buffers and links as one batch
        // before any is consumed.
        synchronized ((Object) ReflectionHelpers.getField(s, "mPlayerLock")) {
            r.run();
        }
    }

    /**
     * The byte and the id are both id, and the wait ends at the id-th report, so each test must
     * play ids 1, 2, 3 and so on in order.
     */
    private void play(int id) {
        s.playBuffer(new byte[]{(byte) id}, id);
        TestApp.idleUntil(() -> Engine.calls("Sound_Finished").size() == id);
    }

    private static void volumeKey(int stream, int value) {
        // Sends the system volume-changed broadcast as a volume key would, then idles so the
        // receiver runs before the caller checks anything.
        Application.anApplication.sendBroadcast(new Intent(VOLUME_CHANGED_ACTION)
                .putExtra(EXTRA_VOLUME_STREAM_TYPE, stream).putExtra(EXTRA_VOLUME_STREAM_VALUE, value));
        TestApp.idle();
    }

    private static int resends() {
        return Engine.calls("android.external_set_volume").size();
    }

    private static String lastVolume() {
        List<Engine.Call> a = Engine.calls("android.external_set_volume"), b = Engine.calls("android.external_volume_changed");
        // Reads as "set/changed" from the newest call of each kind; it throws if either kind has
        // not been called yet.
        return a.get(a.size() - 1).args[0] + "/" + b.get(b.size() - 1).args[0];
    }

    @Test
    public void engineVolumeReadsBackAndVolumeChangesReachTheEngine() {
        for (int v = 255; v >= 0; v--) {
            Engine.invoke("android.setVolume", v);
            assertEquals(v, Engine.invoke("android.getVolume"));
        }
        int n = resends();
        Engine.invoke("android.setVolume", 100);
        // With 69 steps, engine volume 100 lands on music level 28.
        assertEquals(28, am.getStreamVolume(STREAM_MUSIC));
        volumeKey(STREAM_MUSIC, 28);
        // A broadcast of the level Sound itself just set causes no resend.
        assertEquals(n, resends());
        Engine.invoke("android.setVolume", 101);
        // In vibrate mode the broadcast still sends 101 back as both the set and the changed
        // value, and the ringer mode is left alone.
        am.setRingerMode(RINGER_MODE_VIBRATE);
        volumeKey(STREAM_MUSIC, 28);
        assertEquals("101/101", lastVolume());
        assertEquals(RINGER_MODE_VIBRATE, am.getRingerMode());
        // Once notification policy access is granted, the broadcast for level 9 brings the ringer
        // back to normal, which the vibrate case above did not do.
        shadowOf(Application.anApplication.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        am.setStreamVolume(STREAM_MUSIC, 9, 0);
        volumeKey(STREAM_MUSIC, 9);
        assertEquals(RINGER_MODE_NORMAL, am.getRingerMode());
        volumeKey(STREAM_RING, 3);
        // Exactly two resends occur across these broadcasts; the last one reports 33 for music
        // level 9 of 69.
        assertEquals(n + 2, resends());
        assertEquals("33/33", lastVolume());
    }

    @Test
    public void volumeSettingsTurnOffTheReceiverAndTheResumeResend() throws Exception {
        int n = resends();
        c.pause().resume();
        assertEquals(n + 1, resends());
        // Unregistering drops the singleton (see the unregister test), so getInstance below builds
        // an instance after the new settings are loaded.
        s.unregister();
        sys("set_stream_volume_on_resume=0\ndisable_volume_changed_action=1");
        int r = Engine.calls("android.on_resume").size();
        c.pause().resume();
        assertEquals(r + 1, Engine.calls("android.on_resume").size());
        Sound t = Sound.getInstance();
        t.register();
        volumeKey(STREAM_MUSIC, 9);
        t.unregister();
        // Neither the resume nor the key broadcast sent a volume once the two settings were on.
        assertEquals(n + 1, resends());
    }

    @Test
    public void engineQueuesPcmAndGetsEachBufferReportedWithItsControlIds() {
        s.start(22050, 1, 16, 512, 3, 0);
        int[] free = new int[4];
        locked(() -> {
            free[0] = s.playBuffer(new byte[]{1, 2}, 1);
            // A link attaches to the buffer queued just before it, so buffer 1 reports [10],
            // buffer 2 reports [20, 21], and buffers 3 and 4 report none.
            s.linkControlBuffer(10);
            free[1] = s.playBuffer(new byte[]{3}, 2);
            s.linkControlBuffer(20);
            s.linkControlBuffer(21);
            free[2] = s.playBuffer(new byte[]{4}, 3);
            free[3] = s.playBuffer(new byte[]{5}, 4);
            assertFalse(s.canPlayBuffer());
        });
        // Each playBuffer answers the free slots left after queuing: 2, 1, then 0, and 0 again for
        // the fourth buffer, which is why canPlayBuffer is false.
        assertEquals("[2, 1, 0, 0]", Arrays.toString(free));
        TestApp.idleUntil(() -> !s.isPlaying() && Engine.calls("Sound_Finished").size() == 4);
        assertEquals("[1, 2, 3, 4, 5]", Arrays.toString(written.toByteArray()));
        assertEquals(Config.navigation_audio_usage, track.getAudioAttributes().getUsage());
        s.linkControlBuffer(30);
        // A link made with nothing queued is reported at once as [false, 0, 1, [30]]; in every
        // entry the third field equals the number of linked ids.
        assertEquals("[true, 1, 1, [10]][true, 2, 2, [20, 21]][true, 3, 0, []][true, 4, 0, []][false, 0, 1, [30]]", finished());
    }

    @Test
    public void trackAdapterFollowsTheSettingAndTheEnginesStream() throws Exception {
        // With this adapter value, the stream the engine reports through streamTypeChanged becomes
        // the track's volume-control stream; with any other value the track takes the navigation
        // usage.
        sys("audio_track_adapter=vietmap");
        Engine.invoke("android.vietmap.streamTypeChanged", STREAM_ALARM);
        s.start(8000, 2, 8, 64, 2, 1);
        play(1);
        assertEquals(STREAM_ALARM, track.getAudioAttributes().getVolumeControlStream());
        sys("audio_track_adapter=other");
        s.start(8000, 2, 8, 64, 2, 1);
        play(2);
        assertEquals(Config.navigation_audio_usage, track.getAudioAttributes().getUsage());
    }

    @Test
    public void withoutATrackBuffersAreOnlyReported() {
        // Started with 24 bits, buffer 1 is reported but never written; buffer 2, played after a
        // 16-bit start, is written.
        s.start(8000, 1, 24, 64, 2, 0);
        play(1);
        s.start(8000, 1, 16, 64, 2, 0);
        play(2);
        s.stop();
        // stop leaves the track stopped, and the next buffer starts it playing again.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        play(3);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        s.close();
        play(4);
        s.start(8000, 1, 16, 64, 2, 0);
        c.pause().stop().destroy();
        play(5);
        // After close, and after the activity is destroyed, buffers are only reported, so only
        // bytes 2 and 3 reach a track.
        assertEquals("[2, 3]", Arrays.toString(written.toByteArray()));
    }

    @Test
    public void unregisterReportsQueuedBuffersAndDropsTheInstance() {
        s.start(8000, 1, 16, 64, 4, 0);
        locked(() -> {
            s.playBuffer(new byte[]{1}, 1);
            s.linkControlBuffer(10);
            s.playBuffer(new byte[]{2}, 2);
            s.unregister();
        });
        // Both buffers still queued at unregister are reported as finished, each with its own
        // links.
        assertEquals("[true, 1, 1, [10]][true, 2, 0, []]", finished());
        assertNotSame(s, Sound.getInstance());
    }

    @Test
    public void engineFocusRequestAndAbandonAreReported() {
        var sam = shadowOf(am);
        Engine.invoke("android.vietmap.requestAudioFocus", AUDIOFOCUS_GAIN_TRANSIENT);
        var r = sam.getLastAudioFocusRequest();
        assertEquals(AUDIOFOCUS_GAIN_TRANSIENT, r.durationHint);
        sam.setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_FAILED);
        Engine.invoke("android.vietmap.requestAudioFocus", AUDIOFOCUS_GAIN);
        r.listener.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        r.listener.onAudioFocusChange(AUDIOFOCUS_GAIN);
        Engine.invoke("android.vietmap.abandonAudioFocus");
        // The abandon hands back the listener that the first request registered.
        assertSame(r.listener, sam.getLastAbandonedAudioFocusListener());
        String b = "";
        // substring(20) keeps what follows the common focus-event prefix; the reports are joined
        // in call order, and the assert fixes the sequence that the grant, the refused request,
        // the two listener callbacks and the abandon produce together.
        for (Engine.Call call : Engine.calls()) if (call.name.startsWith("vietmap.audio_focus")) b += call.name.substring(20) + " ";
        assertEquals("gained loss gained loss ", b);
    }
}
