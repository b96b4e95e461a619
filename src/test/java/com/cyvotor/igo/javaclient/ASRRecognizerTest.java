package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.*;

import standin.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ASRRecognizerTest {
    private ShadowSpeechRecognizer recognizer;

    @Before
    public void setUp() {
        // Each test starts from a fresh app state.
        TestApp.fresh();
    }

    private void startWithRecognizer() throws Exception {
        // Registering a handler for the recognize-speech intent makes recognition appear available
        // before the app starts.
        shadowOf(Application.anApplication.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
        TestApp.startToMap();
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private Intent call(String functor) {
        Engine.invoke(functor);
        // Idling runs the main-thread work the functor posted before the last intent is read.
        TestApp.idle();
        return recognizer.getLastRecognizerIntent();
    }

    private void recognize(String... sentences) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentences)));
        recognizer.triggerOnResults(results);
        TestApp.idle();
    }

    /**
     * The first argument of each sendMessage call, in call order.
     */
    private static List<Object> sent() {
        return Engine.calls("kmop_asr.sc_sendMessage").stream().map(c -> c.args[0]).toList();
    }

    @Test
    public void listenedSentenceSendsItsCommand() throws Exception {
        startWithRecognizer();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, call("android.asr.listen").getAction());
        recognize("Take me HOME");
        // A single recognized sentence produces exactly one message, command 0.
        assertEquals(Arrays.asList(0), sent());
    }

    @Test
    public void listenTogglesFirstKeywordWinsErrorsSendAsrError() throws Exception {
        startWithRecognizer();
        String listen = "android.asr.listen";
        // Five calls yield only three distinct last intents, which checks that not every listen
        // call starts a new recognition.
        assertEquals(3, new HashSet<>(Arrays.asList(call(listen), call(listen), call(listen), call("android.asr.stopListening"), call(listen))).size());
        recognize("go home", "avoid overpass", "overview mute", "mute exit", "exit findgas", "findgas findpark",
                "findpark delete", "delete go", "Go", "hello");
        recognizer.triggerOnError(0);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList(0, 4, 6, 7, 8, 1, 2, 3, 5, 9), sent());
    }

    @Test
    public void withoutRecognizerListenSendsAsrError() throws Exception {
        TestApp.startToMap();
        Engine.invoke("android.asr.listen");
        Engine.invoke("android.asr.stopListening");
        // With no recognizer available, both listen and stopListening send code 9.
        assertEquals(Arrays.asList(9, 9), sent());
    }
}
