/*
 * Calls engine-facing functions by name through Engine.invoke, with the activity launched and the
 * service started, and checks both what they return and what they pass back to the engine. The
 * tests cover reading the stored login and hardware info, ruling on the revision at a
 * program-phase sync, switching an NMEA listener on the location manager shadow, and fetching URLs
 * from a local HTTP server.
 */
package com.cyvotor.igo.javaclient;

import android.os.Build;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.InetSocketAddress;

import standin.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceFunctorsTest {
    /**
     * A GGA sentence used as sample input; the tests expect it to reach the engine unchanged.
     */
    private static final String GGA = "$GNGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    private PrimoActivityGooglePlay activity;
    private ShadowLocationManager gps;

    @Before
    public void setUp() {
        TestApp.fresh();
        activity = TestApp.launch().get();
        TestApp.startService();
        // The GPS provider is enabled up front so the listener can register and isGpsDenied starts
        // out false.
        gps = shadowOf(NmeaListenerImpl.getLocationManager());
        gps.setProviderEnabled("gps", true);
    }

    private void listen(boolean on) {
        Engine.invoke("android.gps.setListener", on);
        // Switching the listener does not take effect at once, so the test waits until isListening
        // matches the requested state.
        TestApp.idleUntil(() -> NmeaListenerImpl.isListening() == on);
    }

    @Test
    public void engineReadsTheStoredLoginAndTheHardwareInfo() {
        TestApp.storeLogin("0912345678", "token-1");
        assertEquals("0912345678", Engine.invoke("vietmap.getPhoneNumber"));
        assertEquals("token-1", Engine.invoke("vietmap.getToken"));
        String info = (String) Engine.invoke("vietmap.getHardwareInfo", 3);
        // The info is a JSON fragment with backslash-escaped quotes. It starts with a comma and
        // the device model and ends with the display build as fw_ver.
        assertTrue(info, info.startsWith(",\\\"model\\\":\\\"" + Build.MODEL + "\\\","));
        assertTrue(info, info.endsWith(",\\\"fw_ver\\\":\\\"" + Build.DISPLAY + "\\\""));
    }

    @Test
    public void nullWhenNothingOrGarbageIsStoredAndFirmwareOnlyForZeroAndThree() {
        assertNull(Engine.invoke("vietmap.getPhoneNumber"));
        // The value "%%" cannot be decrypted, so getToken returns null rather than failing.
        Application.anApplication.getSharedPreferences("PrimoServiceSharedPreferences", 0).edit()
                .putString("token", "%%").commit();
        assertNull(Engine.invoke("vietmap.getToken"));
        for (int i = 0; i < 5; i++) {
            // Of the argument values 0 to 4, only 0 and 3 add the firmware field.
            assertEquals(i == 0 || i == 3, Engine.invoke("vietmap.getHardwareInfo", i).toString().contains("fw_ver"));
        }
    }

    @Test
    public void revisionVerdictAtUiReadyKeepsOrEndsTheApp() {
        assertEquals("281488", Engine.invoke("vietmap.getRevision"));
        Engine.invoke("vietmap.setMatchValue", true);
        // The sync call with 80 applies the stored verdict. A true match keeps the activity
        // running, while a false one finishes it and sets exitOnDestroy.
        Engine.invoke("android.program_phases.sync", 80);
        assertFalse(activity.isFinishing());
        Engine.invoke("vietmap.setMatchValue", false);
        Engine.invoke("android.program_phases.sync", 80);
        assertTrue(Application.exitOnDestroy);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void engineSwitchesTheNmeaListenerFeedingItSentencesAndStatus() {
        assertEquals(false, Engine.invoke("android.gps.isGpsDenied"));
        listen(true);
        gps.simulateNmeaMessage(GGA, 1000L);
        gps.simulateGnssStatusStarted();
        gps.simulateGnssStatusStopped();
        TestApp.idle();
        assertArrayEquals(new Object[]{1000L, GGA}, Engine.calls("android.on_nmea_received").get(0).args);
        // GNSS status started and stopped reach the engine as 4 and 3.
        assertEquals(4, Engine.calls("android.gps_status").get(0).args[0]);
        assertEquals(3, Engine.calls("android.gps_status").get(1).args[0]);
        // With accuracy_workaround on, both sentences are still passed on, but only one accuracy
        // override of 4.5 is sent.
        Config.accuracy_workaround = true;
        gps.simulateNmeaMessage("$GPRMC,123519,A,4807.038,N*6A", 2L);
        gps.simulateNmeaMessage(GGA, 3L);
        TestApp.idle();
        assertEquals(3, Engine.calls("android.on_nmea_received").size());
        assertEquals(1, Engine.calls("android.gps_accuracy_override").size());
        assertArrayEquals(new Object[]{4.5f}, Engine.calls("android.gps_accuracy_override").get(0).args);
        listen(false);
        // Once the listener is off, the sentence is no longer passed on. Disabling the provider
        // makes isGpsDenied true.
        gps.simulateNmeaMessage(GGA, 4L);
        gps.setProviderEnabled("gps", false);
        TestApp.idle();
        assertEquals(3, Engine.calls("android.on_nmea_received").size());
        assertEquals(true, Engine.invoke("android.gps.isGpsDenied"));
    }

    @Test
    public void httpGetAnswersTheBodyOrNull() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reports back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tile", x -> {
            byte[] body = "Đường Láng".getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The UTF-8 body comes back as the same text. A path with no handler gets the server's
            // 404, and http_get returns null for it.
            assertEquals("Đường Láng", Engine.invoke("android.http_get", url + "/tile?z=1"));
            assertNull(Engine.invoke("android.http_get", url + "/none"));
        } finally {
            server.stop(0);
        }
    }
}
