/*
 * Turns a viewed contact's postal address into an address search. matchesIntent accepts a view
 * intent whose resolved MIME type equals the configured type, and processIntent queries the
 * intent's data URI for the one configured column. It then passes the first row's value to
 * AddressResolver. Type and column are fixed at construction, so a subclass can point the same
 * flow at another contacts format.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.address.AddressResolver;

/**
 * Searches the postal address of a viewed contact: the intent's data URI is read for the address
 * column of its type.
 */
public class ViewContactAddressProcesser implements IIntentProcesser {
    private static final String logname = "ViewContactAddressProcesser";
    private final IgoActivity mActivity;
    private final String mType;
    private final String mColumn;

    public ViewContactAddressProcesser(IgoActivity activity) {
        // The default pair reads the contacts provider's structured postal rows and their
        // formatted address column.
        this(activity, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS);
    }

    protected ViewContactAddressProcesser(IgoActivity activity, String type, String column) {
        mActivity = activity;
        mType = type;
        mColumn = column;
    }

    @Override
    public boolean matchesIntent(Intent intent) {
        // resolveType asks the content resolver, so a content URI's type comes from its provider;
        // a null type never equals mType.
        return Intent.ACTION_VIEW.equals(intent.getAction()) && mType.equals(intent.resolveType(mActivity.getContentResolver()));
    }

    /** Also reads the contact picker's result, whose data URI is a postal address row. */
    @Override
    public boolean processIntent(Intent intent) {
        String address = null;
        Uri uri = intent.getData();
        if (uri != null) {
            try (Cursor c = mActivity.getContentResolver().query(uri, new String[]{mColumn}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    address = c.getString(0);
                }
            } catch (RuntimeException e) {
                DebugLogger.D1(logname, "cannot read " + uri, e);
            }
        }
        // A missing URI, an empty or null cursor, a failed query and a blank value all end here,
        // and the intent is reported as not handled.
        if (address == null || address.trim().isEmpty()) {
            DebugLogger.D2(logname, "no address in " + uri);
            return false;
        }
        AddressResolver.getResolver().searchAddress(address);
        return true;
    }
}
