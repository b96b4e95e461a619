/*
 * Checks that text sealed by Encryptor.encrypt differs from the input and decrypts back to it on
 * the same device. decrypt returns null for non-Base64 text, for too-short data, and for data
 * sealed before ANDROID_ID changed, so decryption depends on that setting.
 */
package com.cyvotor.igo.javaclient;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {
    @Test
    public void roundTripsOnThisDeviceAndGivesNullForBadInput() {
        Application app = TestApp.fresh();
        String sealed = Encryptor.encrypt("0912345678");
        assertNotEquals("0912345678", sealed);
        assertEquals("0912345678", Encryptor.decrypt(sealed));
        assertNull(Encryptor.decrypt("not base64!"));
        assertNull(Encryptor.decrypt("AAAA"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertNull(Encryptor.decrypt(sealed));
    }
}
