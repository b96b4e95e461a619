package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.address.AddressResolver;

/**
 * Searches the address of a "geo:0,0?q=<address>" view intent, as contact apps send it.
 */
public class HTCContactAddressProcesser implements IIntentProcesser {
    private static final String PREFIX = "0,0?q=";

    @Override
    public boolean matchesIntent(Intent intent) {
        Uri uri = intent.getData();
        return Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && "geo".equalsIgnoreCase(uri.getScheme())
                && uri.getEncodedSchemeSpecificPart() != null && uri.getEncodedSchemeSpecificPart().startsWith(PREFIX);
    }

    @Override
    public boolean processIntent(Intent intent) {
        // The query ends at the next parameter; "+" stands for a space, as in "q=1+Main+St".
        String query = intent.getData().getEncodedSchemeSpecificPart().substring(PREFIX.length()).split("&", 2)[0];
        String address = Uri.decode(query.replace('+', ' ')).trim();
        if (address.isEmpty()) {
            return false;
        }
        AddressResolver.getResolver().searchAddress(address);
        return true;
    }
}
