/*
 * Handles the contact picker result for PICK_CONTACT_REQUEST. It hands the returned intent, with
 * the iGO activity, to ViewContactAddressProcesser.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;

/**
 * Searches the postal address picked in the contact picker (MailSmsContacts.pickContact).
 */
public class ContactPickerResultHandler implements IActivityResultHandler {
    public static final int PICK_CONTACT_REQUEST = 1001;
    private final IgoActivity mActivity;

    public ContactPickerResultHandler(IgoActivity activity) {
        mActivity = activity;
    }

    @Override
    public int getHandledRequestCode() {
        return PICK_CONTACT_REQUEST;
    }

    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        // A cancelled pick or a missing intent does nothing, so no search starts.
        if (resultCode == Activity.RESULT_OK && data != null) {
            new ViewContactAddressProcesser(mActivity).processIntent(data);
        }
    }
}
