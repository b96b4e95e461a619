/*
 * Checks how incoming broadcasts reach the engine while running under Robolectric. Each test sends
 * an intent, idles the app, and reads the arguments of the last recorded engine call with a given
 * name. A route broadcast both routes and starts the activity with the locks flag set. The HUD
 * broadcast asks for a guidance update without starting any activity. External commands reach the
 * engine only while the service is alive, and once it is destroyed the HUD broadcast no longer
 * gets through either.
 */
package com.cyvotor.igo.javaclient;

import android.content.Intent;

import com.cyvotor.igo.primo.PrimoServiceGooglePlay;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.*;

import standin.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.fresh();
    }

    private List<Object> send(Intent intent, String engineCall) {
        // Clearing the queue of started activities first means a later getNextStartedActivity
        // check sees only what this broadcast started.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(intent);
        TestApp.idle();
        List<Engine.Call> calls = Engine.calls(engineCall);
        // Null means no call of that name has been recorded yet. Otherwise the last call's
        // argument array is wrapped as a list so assertEquals can compare it element by element
        // with the expected values.
        return calls.isEmpty() ? null : Arrays.asList(calls.get(calls.size() - 1).args);
    }

    @Test
    public void papagoBroadcastBringsAppForwardAndRoutes() throws Exception {
        TestApp.startToMap();
        assertEquals(Arrays.asList(21.03f, 105.85f, true), send(new Intent("com.vietmap.S2OBU.javaclient.PAPAGO_BROADCAST_RECV")
                .putExtra("LAT", 21.03f).putExtra("LON", 105.85f), "android.calculate_route_to_position"));
        // Bringing the app forward is seen as a started activity whose INTENT_STARTLOCKS extra is
        // true.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra(IgoActivity.INTENT_STARTLOCKS, false));
    }

    @Test
    public void hudBroadcastAsksForGuidanceUpdateInPlace() throws Exception {
        TestApp.startToMap();
        assertEquals(Arrays.asList("{\"type\":\"guidance_provider\", \"command\":\"get_update\"}"),
                send(new Intent("com.vietmap.hud.HUD_INITIALIZED"), "android.on_message_received"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void externalCommandAndHudReachEngineUntilServiceEnds() {
        ServiceController<PrimoServiceGooglePlay> service = Robolectric.buildService(PrimoServiceGooglePlay.class).create();
        Intent command = new Intent("com.vietmap.S2OBU.javaclient.EXTERNAL_COMMAND");
        // An external command intent without a command extra sends nothing to the engine.
        assertNull(send(command, "android.on_message_received"));
        assertEquals(Arrays.asList("reroute"), send(command.putExtra("command", "reroute"), "android.on_message_received"));
        // Destroying the service cuts the path, so neither the later command nor the HUD broadcast
        // adds a call, and the count stays at the single reroute call.
        service.destroy();
        send(command.putExtra("command", "again"), "android.on_message_received");
        send(new Intent("com.vietmap.hud.HUD_INITIALIZED"), "android.on_message_received");
        assertEquals(1, Engine.calls("android.on_message_received").size());
    }
}
