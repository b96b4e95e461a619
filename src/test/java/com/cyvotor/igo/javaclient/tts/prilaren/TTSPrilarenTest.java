/*
 * Starts the app and its service, then checks text-to-speech through engine calls. The text,
 * volume and speed set through the engine reach the shadowed speech reader, and the engine is told
 * when speech starts and when it finishes.
 */
package com.cyvotor.igo.javaclient.tts.prilaren;

import com.cyvotor.igo.javaclient.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import standin.Engine;
import standin.ShadowCReaderHL;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TTSPrilarenTest {
    @Before
    public void setUp() {
        TestApp.fresh();
        TestApp.launch();
        TestApp.startService();
    }

    @Test
    public void engineTextIsSpokenWithItsVolumeAndSpeedAndStartAndFinishReported() {
        Engine.invoke("android.tts.setVolume", 80);
        Engine.invoke("android.tts.setSpeed", 120);
        assertEquals(true, Engine.invoke("android.tts.speak", "Rẽ phải sau 200 mét"));
        assertEquals(Arrays.asList("Rẽ phải sau 200 mét"), ShadowCReaderHL.spoken());
        assertEquals(80, ShadowCReaderHL.volume);
        assertEquals(120, ShadowCReaderHL.speed);
        // Only callbacks into the engine whose names start with android.tts are counted, so the
        // start and finish reports must arrive in that order.
        assertEquals(Arrays.asList("android.tts.on_start", "android.tts.on_finish"), Engine.calls().stream()
                .filter(c -> c.kind.equals("callIgo") && c.name.startsWith("android.tts")).map(c -> c.name).collect(Collectors.toList()));
    }
}
