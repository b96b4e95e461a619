/*
 * Checks the launcher's start sequence: a single permission request, a login check that opens the
 * login screen when no phone is stored, a data install behind a progress dialog, license and
 * storage checks that stop the app with a toast, and engine start-up. start builds the activity
 * from the package's launch intent and returns the permission request it made. settle waits, by
 * thread name, for the install and loader threads to end. The tests read recorded engine calls to
 * see whether Init ran and what was passed on.
 */
package com.cyvotor.igo.primo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.TestApp;
import com.cyvotor.igo.javaclient.login.LoginActivity;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.program.ProgramPhases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrimoActivityGooglePlayTest {
    private ActivityController<PrimoActivityGooglePlay> c;

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    private ShadowActivity.PermissionsRequest start() {
        // Uses the launch intent that the package manager gives for this package, so the activity
        // starts the way it does from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        c = Robolectric.buildActivity(PrimoActivityGooglePlay.class, launch).setup();
        return shadowOf(c.get()).getLastRequestedPermission();
    }

    private static boolean alive(String name) {
        // Scans the names of all live threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
    }

    /** Waits until the install and loader threads are done and their UI work has run. */
    private static void settle() {
        TestApp.idleUntil(() -> !alive("DataInstallerThread") && !alive("LoaderThread"));
        TestApp.idle();
    }

    /**
     * A stop shows the given toast, finishes the activity and never calls the engine's Init.
     */
    private void assertStopped(String toast) {
        settle();
        assertTrue(c.get().isFinishing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(Engine.calls("Init").isEmpty());
    }

    @Test
    public void grantedLaunchInstallsDataThenStartsTheEngineAndReplaysTheResume() throws Exception {
        TestApp.storeLogin("0912345678", "token-1");
        TestApp.licensedDevice();
        ShadowActivity.PermissionsRequest request = start();
        List<String> all = new ArrayList<>(PermissionHandler.get().getCriticalPermissions());
        all.addAll(PermissionHandler.get().getOptionalPermissions());
        // All permissions are asked for in one request, critical ones first and optional ones
        // after, in the handler's order.
        assertEquals(all, Arrays.asList(request.requestedPermissions));

        TestApp.grantRequestedPermissions(c.get());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Granting starts the install behind the dialog, but the engine has not started, so no
        // resume has been passed on yet.
        assertTrue(Engine.calls("android.on_resume").isEmpty());

        TestApp.startService();
        // The engine runs only once the service has started; the resume that happened earlier is
        // then sent exactly once.
        TestApp.idleUntil(() -> ProgramPhases.getInstance().getPhase() == ProgramPhases.Phase.RUNNING);
        settle();
        assertTrue(new File(Config.serverFolder, "sys.txt").length() > 0);
        assertFalse(dialog.isShowing());
        assertEquals(1, Engine.calls("android.on_resume").size());

        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=1+Main+St")));
        // The geo query reaches the engine with + decoded to a space.
        assertEquals("1 Main St", Engine.calls("android.search_address").get(0).args[0]);

        assertEquals(true, Engine.invoke("android.pickPicture"));
        Intent picked = new Intent().setData(Uri.parse("content://media/1"));
        // pickPicture starts an activity for a result; feeding back an OK result that holds a
        // content URI passes that URI to sc_on_picture_picked.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals("content://media/1", Engine.calls("sc_on_picture_picked").get(0).args[0]);

        // Coming back to the started app starts nothing again.
        c.pause().stop().restart().start().resume();
        settle();
        // Init still counts one after a full pause-to-resume cycle.
        assertEquals(1, Engine.calls("Init").size());
    }

    @Test
    public void withNoStoredPhoneTheLoginOpensAndTheReturnAfterItInstalls() {
        start();
        TestApp.grantRequestedPermissions(c.get());
        settle();
        // Without a stored phone, only the login activity is started: no sys.txt is written and no
        // dialog is shown.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(Config.serverFolder, "sys.txt").exists());
        assertNull(ShadowDialog.getLatestDialog());

        TestApp.storeLogin("0912345678", "token-1");
        // Once a login is stored, returning to the launcher shows the dialog and runs the install.
        c.pause().stop().restart().start().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertTrue(new File(Config.serverFolder, "sys.txt").exists());
    }

    @Test
    public void aDeniedCriticalPermissionExits() {
        TestApp.storeLogin("0912345678", "token-1");
        ShadowActivity.PermissionsRequest request = start();
        // Result values default to 0, which is PERMISSION_GRANTED, so only the first permission is
        // denied; the application also records the other permissions as granted.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Arrays.copyOfRange(request.requestedPermissions, 1, results.length));
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        // A single denied critical permission finishes the activity before any install.
        assertTrue(c.get().isFinishing());
        assertFalse(new File(Config.serverFolder, "sys.txt").exists());
    }

    @Test
    public void anUnlicensedDeviceIsStoppedAfterTheInstall() {
        TestApp.storeLogin("0912345678", "token-1");
        start();
        TestApp.grantRequestedPermissions(c.get());
        // Without licensedDevice, the app stops with a toast that names the license path under
        // Config.serverFolder.
        assertStopped(c.get().getString(R.string.improper_content, Config.serverFolder + "license"));
    }

    @Test
    public void withoutStorageTheCardIsAskedForAndTheAppExits() throws Exception {
        TestApp.storeLogin("0912345678", "token-1");
        TestApp.licensedDevice();
        // With external storage reported as removed, the app asks for a card, exits and writes no
        // sys.txt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        TestApp.grantRequestedPermissions(c.get());
        assertStopped(c.get().getString(R.string.insert_sdcard));
        assertFalse(new File(Config.serverFolder, "sys.txt").exists());
    }
}
