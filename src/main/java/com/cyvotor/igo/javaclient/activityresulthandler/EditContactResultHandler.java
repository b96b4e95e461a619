/*
 * Handles the result for EDIT_CONTACT_REQUEST by telling MailSmsContacts whether the editor
 * returned RESULT_OK.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.functors.MailSmsContacts;

/**
 * Tells MailSmsContacts whether the contact editor it started saved the contact.
 */
public class EditContactResultHandler implements IActivityResultHandler {
    public static final int EDIT_CONTACT_REQUEST = 1002;
    private final MailSmsContacts mMailSmsContacts;

    public EditContactResultHandler(MailSmsContacts mailSmsContacts) {
        mMailSmsContacts = mailSmsContacts;
    }

    @Override
    public int getHandledRequestCode() {
        return EDIT_CONTACT_REQUEST;
    }

    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        // Any other result code, a cancel included, reports false, and the returned intent is
        // ignored.
        mMailSmsContacts.onContactEdited(resultCode == Activity.RESULT_OK);
    }
}
