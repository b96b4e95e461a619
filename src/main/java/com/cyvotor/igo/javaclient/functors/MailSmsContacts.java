/*
 * Lets the engine open the mail and SMS composers, pick a contact's postal address and edit a
 * contact, all as functors of one enum singleton. Each method builds an intent and goes through
 * IntentFunctor.start. The picker and editor pass request codes, so their results come back to
 * ContactPickerResultHandler and EditContactResultHandler; the latter calls onContactEdited.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Functors that open the mail and SMS apps and the contact picker and editor. Each answers whether
 * the activity was started.
 */
public enum MailSmsContacts implements IFunctorCollection {
    INSTANCE;

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.sendMail", this, "sendMail");
        androidGo.registerFunctor("android.sendSms", this, "sendSms");
        androidGo.registerFunctor("android.pickContact", this, "pickContact");
        androidGo.registerFunctor("android.editContact", this, "editContact");
    }

    public boolean sendMail(String address, String subject, String body) {
        // ACTION_SENDTO with a mailto URI targets apps that send mail, and the address becomes the
        // URI's scheme-specific part.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return IntentFunctor.start(intent, -1);
    }

    public boolean sendSms(String number, String text) {
        // The smsto scheme works the same way for messaging apps, with the number in the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        intent.putExtra("sms_body", text);
        return IntentFunctor.start(intent, -1);
    }

    /** The picked address reaches the engine through ContactPickerResultHandler. */
    public boolean pickContact() {
        // Picking from StructuredPostal rows returns a postal address row rather than a whole
        // contact.
        return IntentFunctor.start(new Intent(Intent.ACTION_PICK, StructuredPostal.CONTENT_URI),
                ContactPickerResultHandler.PICK_CONTACT_REQUEST);
    }

    /** The outcome reaches the UI through EditContactResultHandler and onContactEdited. */
    public boolean editContact(String contactUri) {
        // contactUri is parsed as given, and the editor's result code decides what onContactEdited
        // reports.
        return IntentFunctor.start(new Intent(Intent.ACTION_EDIT, Uri.parse(contactUri)),
                EditContactResultHandler.EDIT_CONTACT_REQUEST);
    }

    public void onContactEdited(boolean ok) {
        // ok is true only for RESULT_OK, and the UI script receives it through
        // sc_on_contact_edited.
        AndroidGo.getInstance().callUI("sc_on_contact_edited", null, ok);
    }
}
