/*
 * Checks three login helpers in isolation: LoginError's tag lookup, Counter's ticks on the main
 * looper and Observable's listener calls. Each test logs the listener calls into seen.
 */
package com.cyvotor.igo.javaclient.login.api;

import android.os.Looper;

import com.cyvotor.igo.javaclient.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void eachTagNamesItsErrorAndUnknownTagsGiveOther() {
        for (LoginError e : LoginError.values()) assertSame(e, LoginError.fromTag(e.tag));
        assertSame(LoginError.OTHER, LoginError.fromTag("999"));
        // An unknown tag and a null tag both map to OTHER.
        assertSame(LoginError.OTHER, LoginError.fromTag(null));
    }

    @Test
    public void counterStepsTowardItsEndThenStops() {
        Counter down = new Counter(3, 0, 1000);
        // Setting a listener reports the current state at once, so 0:false comes first. The
        // counter then steps down from 3, one step per second, and reports its end value with
        // running false.
        down.setOnCountListener((n, running) -> seen.add(n + ":" + running));
        down.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("0:false", "3:true", "2:true", "1:true", "0:false"), seen);
        assertFalse(down.isRunning());

        seen.clear();
        Counter up = new Counter(2);
        up.start();
        // Counter(2) counts up from 0. A listener set after start first sees 0 while running, and
        // reaching 2 ends the count.
        up.setOnCountListener((n, running) -> seen.add(n + ":" + running));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("0:true", "1:true", "2:false"), seen);
    }

    @Test
    public void observableNotifiesBeforeItStoresAndOnlyOnPost() {
        Observable<String> o = new Observable<>("a");
        Observable.OnChangeListener<String> l = (obs, v) -> seen.add(obs.getValue() + ">" + v);
        o.addAndExecuteOnChangeListener(l);
        // Adding the same listener a second time gives no extra call: each post below logs exactly
        // one entry.
        o.addOnChangeListener(l);
        o.setValue("b");
        // setValue logged nothing. A post notifies before it stores, so the listener reads b as
        // the current value while receiving c.
        o.postValue("c");
        // With no argument, the current value is posted again.
        o.postValue();
        o.removeOnChangeListener(l);
        o.postValue("d");
        assertEquals(List.of("a>a", "b>c", "c>c"), seen);
        assertEquals("d", o.getValue());
    }
}
