/*
 * Runs the start-up of the Google Play entry activity: it asks for all critical and optional
 * permissions, then either starts the data install when a phone number is stored or opens
 * LoginActivity. The data install runs the application-side permission step on a worker thread,
 * then hops to the UI thread to register intent processors and activity-result handlers, start the
 * loader and set init_done. init_done decides what the resume logic given to ResumeHandler
 * reports, and resumed lets an install that finishes while the activity is in the foreground pass
 * on the resume. onRestart repeats the phone-number check until init_done is set.
 */
package com.cyvotor.igo.primo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.Encryptor;
import com.cyvotor.igo.javaclient.IExternalResumeLogic;
import com.cyvotor.igo.javaclient.ResumeHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.ContactPickerResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.PicturePickerResultHandler;
import com.cyvotor.igo.javaclient.functors.MailSmsContacts;
import com.cyvotor.igo.javaclient.googleplay.IgoActivityGooglePlay;
import com.cyvotor.igo.javaclient.intentprocessers.HTCContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.OldFormatContactAddressProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.ViewContactAddressProcesser;
import com.cyvotor.igo.javaclient.login.LoginActivity;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrimoActivityGooglePlay extends IgoActivityGooglePlay {
    private static final String logname = PrimoActivityGooglePlay.class.getSimpleName();

    private SharedPreferences preferences;
    /**
     * Set only on the UI thread, after the data install's activity-side steps; until then the
     * resume and pause logic report false and onRestart keeps re-checking the stored number.
     */
    private boolean init_done = false;
    /**
     * True between onResume and onPause, so the install's completion step knows whether a resume
     * has to be delivered.
     */
    private boolean resumed = false;
    /**
     * PrimoServiceGooglePlay reads the same file and key as literal strings, so a change to either
     * name must be made there too.
     */
    private final String SHARED_PREFERENCES_NAME = "PrimoServiceSharedPreferences";
    private final String PHONE_NUMBER = "phoneNumber";

    @Override
    protected byte[] getXorKey() {
        // Seed bytes are transformed into the actual key
        byte[] b = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        for (int i = 0; i < 16; i++) {
            b[i] = (byte)(b[i] * 5 + 4);
        }
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLogger.D4(logname, "onCreate");

        super.onCreate(savedInstanceState);

        // resumeIgo and pauseIgo report false until the data install has finished and true after
        // it; handleScreenOn always reports true.
        ResumeHandler.INSTANCE.setExternalLogic(new IExternalResumeLogic() {
            @Override
            public boolean resumeIgo() {
                return init_done;
            }

            @Override
            public boolean pauseIgo() {
                return init_done;
            }

            @Override
            public boolean handleScreenOn() {
                return true;
            }
        });
    }

    /**
     * A missing entry is read as "" and passed to decrypt; the number counts as saved only when
     * decryption gives a non-null, non-empty string.
     */
    private boolean isPhoneNumberSaved() {
        preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        String decrypted = Encryptor.decrypt(preferences.getString(PHONE_NUMBER, ""));
        return decrypted != null && !decrypted.isEmpty();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void startDataInstall() {
        // The application-side step runs on this worker thread, while the load animation shows,
        // and the activity-side steps that follow are posted to the UI thread.
        Thread t = new Thread("DataInstallerThread"){
            public void run() {
                // Call application internal stuff
                Application.anApplication.onPermissionsGranted();

                PrimoActivityGooglePlay.this.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                PrimoActivityGooglePlay.this.onPermissionsGranted();
                                PrimoActivityGooglePlay.this.init_done = true;

                                // When the activity came to the foreground before the install
                                // finished, that resume happened while init_done was still false,
                                // so ResumeHandler is told of it here.
                                if (resumed) {
                                    ResumeHandler.INSTANCE.resumeCalled();
                                }
                            }
                        }
                );
            }
        };
        t.start();

        showLoadAnimation();
    }

    @Override
    public void requestPermissions() {
        // Both lists go out in one request; the critical list is kept apart so that denials can be
        // sorted in the callback.
        final List<String> criticalPermissions = PermissionHandler.get().getCriticalPermissions();
        final List<String> optionalPermissions = PermissionHandler.get().getOptionalPermissions();
        final List<String> permissions = new ArrayList<String>(criticalPermissions);
        permissions.addAll(optionalPermissions);

        PermissionHandler.get().requestPermissions(PrimoActivityGooglePlay.this, permissions, new PermissionHandler.CallbackForMultiple(){
            @Override
            public void onAllPermissionsGranted() {
                // Same branch as onRestart: a stored number leads into the data install, otherwise
                // the user is sent to log in first.
                if (isPhoneNumberSaved()) {
                    startDataInstall();
                } else {
                    startLoginActivity();
                }
            }

            @Override
            public void onSomePermissionsDenied(Map<String, Integer> permissionsResult) {
                for (Map.Entry<String, Integer> entry : permissionsResult.entrySet()) {
                    DebugLogger.D3(logname, entry.getKey() + (entry.getValue() == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
                    // For example, with one critical and one optional permission, denying the
                    // critical one exits at once, even if other entries were still to be logged.
                    if(criticalPermissions.contains(entry.getKey()) && entry.getValue() != PackageManager.PERMISSION_GRANTED) {
                        DebugLogger.D3(logname, "critical permission is denied: Application.exit(true)");
                        Application.exit(true);
                        return;
                    }
                }
                // Only optional permissions were denied: the start goes on.
                onAllPermissionsGranted();
            }
        });
    }

    @Override
    public void onPermissionsGranted() {
        super.onPermissionsGranted();

        // The activity may have been closed while the install ran; then nothing is registered and
        // the loader is not started.
        if (isFinishing()){
            return;
        }

        addIntentProcesser(new ViewContactAddressProcesser(this));
        addIntentProcesser(new OldFormatContactAddressProcesser(this));
        addIntentProcesser(new HTCContactAddressProcesser());

        addActivityResultHandler(new ContactPickerResultHandler(this));
        addActivityResultHandler(new EditContactResultHandler(MailSmsContacts.INSTANCE));
        addActivityResultHandler(new PicturePickerResultHandler());

        startLoaderThread();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The check runs again on every restart until the start has been done, so a number saved
        // in the meantime leads into the data install on return.
        if (init_done) {
            return;
        }
        // onRestart only runs after the activity was stopped, for instance behind LoginActivity.
        if (isPhoneNumberSaved()) {
            startDataInstall();
        } else {
            startLoginActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLogger.D4(logname, "onResume called");
        // Read by the install's UI-thread step; onPause resets it.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLogger.D4(logname, "onPause called");
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onLoadingFinished(boolean result) {
        super.onLoadingFinished(result);
    }
}
