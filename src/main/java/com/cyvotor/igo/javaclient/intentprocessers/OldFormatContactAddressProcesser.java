/*
 * Reuses the contact address processer with the old contacts format's item type and its "data"
 * column, so the same search path serves both formats.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import com.cyvotor.igo.javaclient.IgoActivity;

/**
 * ViewContactAddressProcesser for the old contacts format.
 */
public class OldFormatContactAddressProcesser extends ViewContactAddressProcesser {
    public OldFormatContactAddressProcesser(IgoActivity activity) {
        super(activity, "vnd.android.cursor.item/postal-address", "data");
    }
}
