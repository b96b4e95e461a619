/*
 * Drives the activity from launch to a running map under Robolectric and checks, through the
 * recorded engine calls, what the start sends to the engine. Each test stores a login and a
 * licensed device, launches the activity with a geo intent and grants its permissions. toMap then
 * starts the service, creates the map view and idles until the program phase is RUNNING and the
 * view is attached to the activity window. The tests cover a failed load through a shadow of
 * NNG.Init, geo intents, server-folder settings, lifecycle and configuration events, the resume
 * that waits for an interactive screen, and the NNGThread helpers.
 */
package com.cyvotor.igo.javaclient;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;
import com.cyvotor.program.ProgramPhases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    private Application app;
    private ActivityController<PrimoActivityGooglePlay> c;

    @Before
    public void setUp() throws Exception {
        app = TestApp.fresh();
        TestApp.storeLogin("0912345678", "token-1");
        TestApp.licensedDevice();
    }

    /**
     * Makes NNG.Init report failure so the start takes its exit path. It applies only to a test
     * that names it in its Config annotation.
     */
    @Implements(NNG.class)
    public static class FailingInit {
        @Implementation
        protected static boolean Init(String serverFolder, int[] intParams) {
            return false;
        }
    }

    private void launch(String sys) throws Exception {
        if (sys != null) {
            // Data installed before: the install then keeps the server folder's sys.txt.
            new java.io.File(Config.sdcardDir + "content").mkdirs();
            // Storing the current version code as data_version, next to an existing content
            // folder, is what counts as an earlier install.
            app.getSharedPreferences("ApplicationPreferences", 0).edit()
                    .putInt("data_version", com.cyvotor.igo.javaclient.refprod.BuildConfig.VERSION_CODE).commit();
            try (FileWriter w = new FileWriter(Config.serverFolder + "sys.txt")) {
                w.write(sys);
            }
        }
        // setup takes the activity through create, start and resume. The q part of the geo URI
        // reaches search_address as "1 Main St" once the map starts.
        c = Robolectric.buildActivity(PrimoActivityGooglePlay.class, geo("0,0?q=1+Main+St")).setup();
        TestApp.grantRequestedPermissions(c.get());
    }

    private View toMap() {
        TestApp.startService();
        View map = app.createMapView().asView();
        // Both conditions are awaited, so layout and engine-call checks run only after the start
        // has finished and the map view sits in this activity's window.
        TestApp.idleUntil(() -> ProgramPhases.getInstance().getPhase() == ProgramPhases.Phase.RUNNING
                && map.getRootView() == c.get().getWindow().getDecorView());
        return map;
    }

    private static Intent geo(String where) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + where));
    }

    private static List<Object> args(String name) {
        List<Engine.Call> calls = Engine.calls(name);
        return calls.isEmpty() ? null : Arrays.asList(calls.get(calls.size() - 1).args);
    }

    private Object notification() {
        // Reads notification id 1 from the notification manager shadow; null means no such
        // notification is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void engineLoadsStartsAndShowsTheMap() throws Exception {
        launch(null);
        View map = toMap();
        assertSame(map, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0));
        String seq = Engine.calls().toString();
        // The (?s) flag lets . match line breaks, so the regex checks only the order: Init, then
        // StartEngine, then set_orientation, then search_address.
        assertTrue(seq, seq.matches("(?s).* Init .* StartEngine .*set_orientation.*search_address.*"));
        assertEquals(Arrays.asList("1 Main St"), args("android.search_address"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A geo intent with coordinates becomes a route call with 21.5 and 105.25. The ;u=9 and
        // ?z=3 parts do not change them.
        c.newIntent(geo("21.5,105.25;u=9?z=3"));
        assertEquals(Arrays.asList(21.5f, 105.25f, true), args("android.calculate_route_to_position"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = FailingInit.class)
    public void failedLoadHidesTheAnimationAndExits() throws Exception {
        launch(null);
        // When Init fails, the activity finishes, the loading dialog is hidden and exitOnDestroy
        // is set.
        TestApp.idleUntil(() -> c.get().isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Application.exitOnDestroy);
    }

    @Test
    public void intentHandledByOnNewIntentIsNotProcessedAgain() throws Exception {
        launch(null);
        // Once onNewIntent has replaced the launch intent before the map starts, the start makes
        // no address search for either address.
        c.newIntent(geo("0,0?q=2+Side+St"));
        toMap();
        assertNull(args("android.search_address"));
    }

    @Test
    public void serverFolderSettingsShapeTheStart() throws Exception {
        // In this sys.txt, screen size and padding shape the map layout, use_default_location
        // sends a zero location, geo intents and the background notification are turned off, and
        // audio_mode=3 is applied to the AudioManager.
        launch("[rawdisplay]\nscreen_x=600\nscreen_y=400\n"
                + "padding_left=11\npadding_top=22\npadding_right=33\npadding_bottom=44\n[gps]\nuse_default_location=1\n"
                + "[android]\nenable_geo_intents=0\nshow_background_notification=0\n[sound]\naudio_mode=3\n");
        View map = toMap();
        LinearLayout box = (LinearLayout) map.getParent();
        assertEquals(Arrays.asList(11, 22, 33, 44, 600, 400), Arrays.asList(box.getPaddingLeft(), box.getPaddingTop(),
                box.getPaddingRight(), box.getPaddingBottom(), map.getLayoutParams().width, map.getLayoutParams().height));
        assertEquals(Arrays.asList(false, 0.0, 0.0, 0.0f, 0L), args("android.on_location_changed"));
        assertEquals(3, app.getSystemService(android.media.AudioManager.class).getMode());
        c.newIntent(geo("21.5,105.25"));
        assertNull(args("android.calculate_route_to_position"));
        c.pause();
        assertNull(notification());
    }

    @Test
    public void resumePauseAndDeviceEventsReachTheEngine() throws Exception {
        launch(null);
        View map = toMap();
        c.pause();
        assertNotNull(args("android.on_pause"));
        assertNotNull(notification());
        c.resume();
        // Two on_resume calls are recorded: one from the start and one from this resume. Resuming
        // also removes the background notification that the pause showed.
        assertEquals(2, Engine.calls("android.on_resume").size());
        assertNull(notification());
        assertNull(shadowOf(app).getNextStartedService());
        c.get().onLowMemory();
        assertNotNull(args("android.on_low_memory"));
        Configuration conf = new Configuration(app.getResources().getConfiguration());
        conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(conf);
        assertEquals(Arrays.asList(Configuration.ORIENTATION_LANDSCAPE), args("android.set_orientation"));
        conf = new Configuration(conf);
        conf.setLocale(Locale.FRANCE);
        c.configurationChange(conf);
        assertEquals(Arrays.asList("fr"), args("android.on_locale_changed"));
        // After the configuration changes, the test waits until the map view is back in the
        // activity's window.
        TestApp.idleUntil(() -> map.getRootView() == c.get().getWindow().getDecorView());
    }

    @Test
    public void resumeWaitsForTheDataInstallAndAUsableScreen() throws Exception {
        launch(null);
        // Before the install and map start have finished, the resume from setup sends nothing to
        // the engine.
        assertNull(args("android.on_resume"));
        toMap();
        assertEquals(1, Engine.calls("android.on_resume").size());
        c.pause();
        // While the screen is not interactive, resume sends nothing. The later SCREEN_ON broadcast
        // delivers the held-back resume, which brings the count to 2.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        c.resume();
        assertEquals(1, Engine.calls("android.on_resume").size());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestApp.idle();
        assertEquals(2, Engine.calls("android.on_resume").size());
    }

    @Test
    public void engineThreadRunsTheCallbackAtItsPriority() throws Exception {
        NNGThread t = new NNGThread(0);
        t.setName("nav worker");
        t.setThreadPriority(-8);
        // start(7) hands 7 to callFunctor on the new thread, and start(0) makes no call, so
        // exactly one call is recorded.
        t.start(7);
        t.join();
        NNGThread none = new NNGThread(0);
        none.start(0);
        none.join();
        Thread thread = ReflectionHelpers.getField(t, "mThread");
        assertEquals("nav worker", thread.getName());
        // The name and priority set before start carry over to the thread, while the test thread's
        // own priority stays 0.
        assertTrue(thread.isDaemon());
        assertEquals(1, Engine.calls("callFunctor").size());
        assertEquals(Arrays.asList(7L), args("callFunctor"));
        assertEquals(-8, Process.getThreadPriority((int) thread.getId()));
        assertEquals(0, Process.getThreadPriority(Process.myTid()));
    }

    @Test
    public void framePointersOfLiveThreadsOnly() throws Exception {
        // framePointers is static, so it is cleared first to keep entries from earlier tests out.
        NNGThread.framePointers.clear();
        Thread gone = new Thread(() -> NNGThread.SaveFramePointer(0x1234));
        gone.start();
        gone.join();
        NNGThread.SaveFramePointer(0x5678);
        // The entry of the finished thread is dropped. The result is a flat array of thread id and
        // pointer pairs.
        assertArrayEquals(new long[] {Thread.currentThread().getId(), 0x5678}, NNGThread.GetFramePointers());
        // Saving 0 removes the current thread's entry, which leaves an empty array.
        NNGThread.SaveFramePointer(0);
        assertEquals(0, NNGThread.GetFramePointers().length);
    }
}
