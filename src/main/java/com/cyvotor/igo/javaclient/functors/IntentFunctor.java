package com.cyvotor.igo.javaclient.functors;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.activityresulthandler.PicturePickerResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Functors that start an activity for an intent, or the picture picker whose result
 * PicturePickerResultHandler passes to the UI. Each answers whether the activity was started.
 */
public class IntentFunctor implements IFunctorCollection {
    private static final String logname = "IntentFunctor";

    @Override
    public void registerFunctors() {
        AndroidGo androidGo = AndroidGo.getInstance();
        androidGo.registerFunctor("android.startIntent", this, "startIntent");
        androidGo.registerFunctor("android.pickPicture", this, "pickPicture");
    }

    /** An empty or null uri starts the action without data. */
    public boolean startIntent(String action, String uri) {
        return start(new Intent(action, uri == null || uri.isEmpty() ? null : Uri.parse(uri)), -1);
    }

    public boolean pickPicture() {
        return start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PicturePickerResultHandler.PICK_PICTURE_REQUEST);
    }

    /**
     * Starts the intent on the iGO activity, for a result when requestCode is not negative; false
     * when there is no activity or nothing handles the intent.
     */
    static boolean start(Intent intent, int requestCode) {
        IgoActivity activity = Application.getIgoActivity();
        if (activity == null) {
            DebugLogger.D2(logname, "no activity to start " + intent);
            return false;
        }
        try {
            if (requestCode < 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            DebugLogger.D2(logname, "no activity for " + intent, e);
            return false;
        }
    }
}
