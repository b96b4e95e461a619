/*
 * Encrypts and decrypts short strings with AES in CBC mode with PKCS5 padding, producing and
 * accepting Base64 text. The key is the device's ANDROID_ID fitted to 16 characters and the IV is
 * the first 16 characters of the package name, so a value decrypts only with the same device ID
 * and package. Both methods return null on any failure.
 */
package com.cyvotor.igo.javaclient;

import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    public static String encrypt(String keyString) {
        try {
            String androidIdSettings = Settings.Secure.getString(Application.anApplication.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String key = fitTo16Chars(androidIdSettings);
            // A package name shorter than 16 characters makes substring throw; the catch turns
            // that into a null result.
            String iv = Config.packageName.substring(0, 16);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            // getBytes without a charset uses the platform default, which is UTF-8 on Android.
            byte[] data = cipher.doFinal(keyString.getBytes());
            return new String(Base64.encode(data, Base64.DEFAULT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String keyStringBase64) {
        try {
            String androidIdSettings = Settings.Secure.getString(Application.anApplication.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String key = fitTo16Chars(androidIdSettings);
            String iv = Config.packageName.substring(0, 16);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] decodedValue = Base64.decode(keyStringBase64, Base64.DEFAULT);
            // An empty input, such as the "" default read from preferences, decodes to zero bytes
            // and returns null before the cipher runs.
            if (decodedValue.length == 0) {
                return null;
            }
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            return new String(decryptedVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shorter strings are left-padded with spaces by %16s, e.g. "abc" becomes 13 spaces plus
     * "abc"; longer ones keep their first 16 characters. A null input throws, and the callers'
     * catch yields null.
     */
    private static String fitTo16Chars(String keyString) {
        if (keyString.length() < 16) {
            keyString = String.format("%1$16s", keyString);
        }
        if (keyString.length() > 16) {
            keyString = keyString.substring(0,16);
        }
        return keyString;
    }
}
