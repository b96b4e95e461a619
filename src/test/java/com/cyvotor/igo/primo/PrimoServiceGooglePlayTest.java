package com.cyvotor.igo.primo;

import android.content.Intent;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Engine;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PrimoServiceGooglePlayTest {
    private Application app;
    private PrimoActivityGooglePlay activity;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        activity = TestApp.launch().get();
    }

    @Test
    public void startSetsTheIdAndRegistersEveryCollectionAndReceiver() {
        TestApp.storeLogin("0912345678", "token-1");
        TestApp.startService();
        // The ID joins the device's Android ID and the stored phone with a plus sign. An Android
        // ID "abc" would give "abc+0912345678".
        assertEquals(TestApp.ANDROID_ID + "+0912345678", Engine.invoke("android.getManufacturerID"));
        assertTrue(Engine.functors().containsAll(Arrays.asList("android.program_phases.sync", "android.getVolume",
                "android.muting.mute", "android.vietmap.requestAudioFocus", "android.vietmap.streamTypeChanged",
                "vietmap.getToken", "android.tts.speak", "android.store.purchase", "android.inAppBrowser.open")));

        app.sendBroadcast(new Intent("com.vietmap.S2OBU.javaclient.EXTERNAL_COMMAND").putExtra("command", "{}"));
        app.sendBroadcast(new Intent("com.vietmap.hud.HUD_INITIALIZED"));
        app.sendBroadcast(new Intent("com.vietmap.S2OBU.javaclient.PAPAGO_BROADCAST_RECV")
                .putExtra("LAT", 21.5f).putExtra("LON", 105.25f));
        // Robolectric delivers these broadcasts through the main looper, so no receiver has run
        // before this idle.
        TestApp.idle();
        // The recorded calls keep the order the broadcasts were sent in. The external command's
        // JSON is passed on unchanged first, and the HUD one comes second.
        assertEquals("{}", Engine.calls("android.on_message_received").get(0).args[0]);
        assertTrue(Engine.calls("android.on_message_received").get(1).args[0].toString().contains("get_update"));
        // The coordinates reach the route call as the same floats the intent carried.
        assertArrayEquals(new Object[]{21.5f, 105.25f, true}, Engine.calls("android.calculate_route_to_position").get(0).args);
    }

    @Test
    public void noAndroidIdEndsTheApp() {
        TestApp.storeLogin("0912345678", "token-1");
        // This is cleared before the service starts, so the service finds no ID to build the
        // manufacturer ID from.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        TestApp.startService();
        assertNull(Engine.invoke("android.getManufacturerID"));
        assertTrue(Application.exitOnDestroy);
        assertTrue(activity.isFinishing());
    }
}
