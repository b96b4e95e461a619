/*
 * Shared Robolectric setup for the client tests. fresh() wipes the app's static state by
 * reflection, clears what Engine and ShadowCReaderHL hold, and gives the device a fixed id and
 * mounted storage. startToMap() then chains the smaller steps: it stores a login, writes a licence
 * file, launches from the launcher intent with permissions granted, creates the requested service
 * and waits until the engine phase is RUNNING and the map view fills the activity. idle() and
 * idleUntil() turn the main looper so that posted work and other threads can finish before tests
 * assert.
 */
package com.cyvotor.igo.javaclient;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;
import com.cyvotor.igo.primo.PrimoServiceGooglePlay;
import com.cyvotor.program.ProgramPhases;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Engine;
import standin.ShadowCReaderHL;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a test: a fresh process (Robolectric keeps the app's statics between tests),
 * the device's identity and storage, and the app started as Android starts it.
 */
public final class TestApp {
    public static final String ANDROID_ID = "5f3a9c1e7b2d4a60";

    /** Call first in each test: forgets the statics a previous test left. */
    public static Application fresh() {
        set(IgoActivity.class, "INSTANCE", null);
        // Lists are cleared in place rather than replaced, so any code already holding one of them
        // sees it empty.
        ReflectionHelpers.<List<?>>getStaticField(IgoActivity.class, "mOnRecreatedListeners").clear();
        set(Application.class, "sIgoActivity", null);
        set(Application.class, "sIgoActivityReady", false);
        ReflectionHelpers.<List<?>>getStaticField(Application.class, "sActivityCommands").clear();
        set(Application.class, "sSDNotification", false);
        set(Application.class, "sTTSSpeaker", null);
        set(com.cyvotor.igo.javaclient.tts.prilaren.TTSPrilaren.class, "sEngine", 0L);
        Application.NNG_FullyLoaded = false;
        Application.exitOnDestroy = false;
        // The parameter array is zeroed in place and keeps its length.
        Arrays.fill(NNG.intParams, 0);
        set(com.cyvotor.igo.javaclient.androidgo.AndroidGo.class, "sInstance", null);
        set(ProgramPhases.class, "sInstance", null);
        set(ServerRunner.class, "sRunning", false);
        set(ServerRunner.class, "sStarting", false);
        ReflectionHelpers.<List<?>>getStaticField(ServerRunner.class, "sStoppedCallbacks").clear();
        // A player thread left by the previous test is interrupted before its instance is dropped,
        // so it is asked to end instead of running on into the next test.
        Sound sound = ReflectionHelpers.getStaticField(Sound.class, "instance");
        if (sound != null) {
            ReflectionHelpers.<Thread>getField(sound, "mPlayerThread").interrupt();
            set(Sound.class, "instance", null);
        }
        // ResumeHandler is reached through its INSTANCE field, so its fields are reset one by one
        // instead of the instance being replaced.
        ReflectionHelpers.setField(ResumeHandler.INSTANCE, "mActivity", null);
        ReflectionHelpers.setField(ResumeHandler.INSTANCE, "mExternalLogic", null);
        ReflectionHelpers.setField(ResumeHandler.INSTANCE, "mActivityResumed", false);
        ReflectionHelpers.setField(ResumeHandler.INSTANCE, "mIgoResumed", false);
        set(com.cyvotor.igo.javaclient.login.api.LoginApi.class, "instance", null);
        set(com.cyvotor.igo.javaclient.permission.PermissionHandler.class, "sInstance", null);
        set(com.cyvotor.igo.javaclient.locking.ManufacturerIDProvider.class, "sInstance", null);
        set(com.cyvotor.igo.javaclient.browser.InAppBrowser.class, "sInstance", null);
        set(LocationListenerImpl.class, "sListener", null);
        set(NmeaListenerImpl.class, "nmeaListener", null);
        set(NmeaListenerImpl.class, "locationListener", null);
        set(NmeaListenerImpl.class, "nmeaListener_registered", false);
        set(VietmapAudioTrackAdapter.class, "mStreamType", 3);
        // Running with -Dapplog prints the app's log output to standard output.
        if (System.getProperty("applog") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Engine.reset();
        ShadowCReaderHL.reset();

        Application app = (Application) RuntimeEnvironment.getApplication();
        // Every test sees the same device id and mounted external storage.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    private static void set(Class<?> c, String field, Object value) {
        ReflectionHelpers.setStaticField(c, field, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The condition is checked after each idle pass, with a 20 ms sleep between passes so
        // threads off the main looper can progress; the deadline is checked only after a failed
        // check, so a condition that holds on the first pass returns even if it is late.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the wait becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Stores phone and token as LoginActivity.onLoginSuccess stores them. */
    public static void storeLogin(String phone, String token) {
        // Mode 0 is a private preferences file, and commit writes synchronously, so a launch that
        // follows reads the values.
        RuntimeEnvironment.getApplication().getSharedPreferences("PrimoServiceSharedPreferences", 0).edit()
                .putString("phoneNumber", Encryptor.encrypt(phone)).putString("token", Encryptor.encrypt(token)).commit();
    }

    /**
     * Tests begin behind the app's licence-folder check: the folder holds a file of the licence
     * extension, as on a licensed device. The app itself ships none.
     */
    public static void licensedDevice() throws IOException {
        File dir = new File(Config.sdcardDir + "license");
        dir.mkdirs();
        // The file name takes the first entry of the licence extension list.
        try (FileWriter w = new FileWriter(new File(dir, "device" + Config.extlist_license[0]))) {
            w.write("licence of this test device");
        }
    }

    /** The launcher started from its launcher intent, with every permission request granted. */
    public static ActivityController<PrimoActivityGooglePlay> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the permission request made during startup is already recorded.
        ActivityController<PrimoActivityGooglePlay> c = Robolectric.buildActivity(PrimoActivityGooglePlay.class, launch).setup();
        grantRequestedPermissions(c.get());
        return c;
    }

    public static void grantRequestedPermissions(android.app.Activity activity) {
        // Only the most recent request is answered; when none was made, nothing is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Permissions are granted in the shadow before the callback, so permission checks made
        // inside the callback report them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Creates the service the app asked for, as Android would. */
    public static ServiceController<PrimoServiceGooglePlay> startService() {
        // Taking the next started service consumes it, so a second call needs a second start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("the app started no service", intent != null);
        // startCommand gets flags 0 and start id 1.
        return Robolectric.buildService(PrimoServiceGooglePlay.class, intent).create().startCommand(0, 1);
    }

    /**
     * A returning user on a licensed device: launched, data installed, service running, engine
     * stand-in started and synced to RUNNING, the map view on screen.
     */
    public static ActivityController<PrimoActivityGooglePlay> startToMap() throws IOException {
        storeLogin("0912345678", "token-1");
        licensedDevice();
        ActivityController<PrimoActivityGooglePlay> c = launch();
        startService();
        // The content view is looked up again on each pass because it may be absent early; its
        // first child is compared by identity with the view that createMapView() answers.
        idleUntil(() -> ProgramPhases.getInstance().getPhase() == ProgramPhases.Phase.RUNNING
                && c.get().findViewById(android.R.id.content) != null
                && ((android.view.ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0)
                    == Application.anApplication.createMapView().asView());
        return c;
    }
}
