/*
 * Tests the engine's android functors that start activities, read the network, Bluetooth name and
 * locale, send broadcasts and hold a Wi-Fi multicast lock, with the app started to the map.
 * started() invokes a functor, requires that it did not answer false, checks the request code of
 * the activity started for a result, and returns the started intent. Robolectric records each
 * start in both lists, so every call takes one entry from each; plain starts show a request code
 * of -1. The last test shows that false is the answer when no activity resolves or no activity is
 * set.
 */
package com.cyvotor.igo.javaclient.functors;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FunctorsTest {
    private Application app;
    private ShadowActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        activity = shadowOf(TestApp.startToMap().get());
    }

    private Intent started(int requestCode, String name, Object... args) {
        assertNotEquals(false, Engine.invoke(name, args));
        assertEquals(requestCode, activity.getNextStartedActivityForResult().requestCode);
        return activity.getNextStartedActivity();
    }

    @Test
    public void engineOpensWebPagesAndSettings() {
        Intent web = started(-1, "android.open_webpage", " maps.example/vn ");
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://maps.example/vn", web.getDataString());
        assertEquals("https://maps.example/", started(-1, "android.open_webpage", "https://maps.example/").getDataString());
        assertEquals(Settings.ACTION_SETTINGS, started(-1, "android.showAndroidSettings").getAction());
        assertEquals("com.android.settings.TetherSettings",
                started(-1, "android.showAndroidTetherSettings").getComponent().getClassName());
        assertEquals(app.getSystemService(WifiManager.class).getWifiApState(), Engine.invoke("android.getWifiApState"));
    }

    @Test
    public void engineReadsTheNetworkAndTakesTheMulticastLock() throws Exception {
        String addresses = (String) Engine.invoke("android.navfusion.get_interface_addresses");
        // Every address is checked: one that is not loopback and has a broadcast address must
        // appear as "address,broadcast,", and any other address must not appear in that form.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress a : nif.getInterfaceAddresses()) {
                boolean listed = !a.getAddress().isLoopbackAddress() && a.getBroadcast() != null;
                String pair = a.getAddress().getHostAddress() + "," + (listed ? a.getBroadcast().getHostAddress() : "");
                assertEquals(pair, listed, addresses.contains(pair + ","));
            }
        }
        // The friendly name is the Bluetooth adapter's name, and non-ASCII text passes through
        // unchanged.
        BluetoothAdapter.getDefaultAdapter().setName("Xe của Lan");
        assertEquals("Xe của Lan", Engine.invoke("android.navfusion.get_friendly_name"));
        ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
        Engine.invoke("android.navfusion.set_multicast_lock", true);
        // Turning the lock on holds one active Wi-Fi lock, and turning it off releases it.
        assertEquals(1, wifi.getActiveLockCount());
        Engine.invoke("android.navfusion.set_multicast_lock", false);
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void engineUsesLocaleEventsIntentsMailSmsAndContacts() {
        // The qualifiers switch the configuration locale that the locale functors read.
        RuntimeEnvironment.setQualifiers("vi-rVN");
        assertEquals("vi", Engine.invoke("android.locale.getLanguage"));
        assertEquals("VN", Engine.invoke("android.locale.getCountry"));
        Engine.invoke("android.igo_event", "route_calculated");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent event = sent.get(sent.size() - 1);
        assertEquals(IgoEvents.ACTION_IGO_EVENT + " route_calculated", event.getAction() + " " + event.getStringExtra("event"));

        assertEquals("tel:0912", started(-1, "android.startIntent", Intent.ACTION_DIAL, "tel:0912").getDataString());
        // An empty URI string gives an intent without data.
        assertNull(started(-1, "android.startIntent", Intent.ACTION_MAIN, "").getData());
        // Picking a picture, a contact and editing a contact use request codes 1003, 1001 and
        // 1002; the other intents are plain starts.
        assertEquals("image/*", started(1003, "android.pickPicture").getType());
        Intent mail = started(-1, "android.sendMail", "lan@example.vn", "Chuyến đi", "8 giờ");
        // The address travels in the mailto data and the body in EXTRA_TEXT.
        assertEquals("mailto:lan@example.vn", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());
        assertEquals("8 giờ", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("smsto:0912", started(-1, "android.sendSms", "0912", "Đến nơi").getDataString());
        assertEquals(StructuredPostal.CONTENT_URI, started(1001, "android.pickContact").getData());
        assertEquals(Intent.ACTION_EDIT, started(1002, "android.editContact", "content://contacts/7").getAction());
    }

    @Test
    public void intentsAnswerFalseWithoutAHandlerOrAnActivity() {
        // With activity checking on, starting an intent that nothing resolves fails, and the
        // functor answers false.
        shadowOf(app).checkActivities(true);
        assertEquals(false, Engine.invoke("android.startIntent", "vn.example.NO_SUCH_ACTION", ""));
        // With no activity set, sendSms also answers false.
        Application.setIgoActivity(null, false);
        assertEquals(false, Engine.invoke("android.sendSms", "0912", "x"));
    }
}
