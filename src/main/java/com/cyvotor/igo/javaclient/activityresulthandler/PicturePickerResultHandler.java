package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Intent;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Tells the UI the URI of the picture picked through IntentFunctor.pickPicture, or "" when none was.
 */
public class PicturePickerResultHandler implements IActivityResultHandler {
    public static final int PICK_PICTURE_REQUEST = 1003;

    @Override
    public int getHandledRequestCode() {
        return PICK_PICTURE_REQUEST;
    }

    @Override
    public void handleActivityResult(int resultCode, Intent data) {
        boolean picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null;
        AndroidGo.getInstance().callUI("sc_on_picture_picked", null, picked ? data.getData().toString() : "");
    }
}
