package com.cyvotor.igo.javaclient;

import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.time.Duration;

import standin.Engine;

import static android.content.pm.ActivityInfo.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Installs ManagedDialogs for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ActivityEngineCallsTest.ManagedDialogs.class)
public class ActivityEngineCallsTest {
    /** Android's showDialog calls onCreateDialog(int, Bundle); Robolectric's does not. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // directlyOn bypasses this shadow and runs Activity's own showDialog code.
            return Shadow.directlyOn(real, Activity.class, "showDialog", from(int.class, id), from(Bundle.class, args));
        }
    }

    private ActivityController<PrimoActivityGooglePlay> c;
    private PrimoActivityGooglePlay a;
    /**
     * Return values of MessageBox calls made on worker threads, one slot per thread started by
     * box.
     */
    private final int[] answers = new int[2];
    /**
     * The data row URI that the fake contacts cursor is installed for and that the contact pick
     * replies with.
     */
    private static final String CONTACT = "content://com.android.contacts/data/7";

    @Before
    public void setUp() throws IOException {
        TestApp.fresh();
        c = TestApp.startToMap();
        a = c.get();
    }

    /**
     * Runs the functor on a new thread, waits for it, then idles the main looper so work it posted
     * runs, and returns the functor's result.
     */
    private static Object engine(String functor, Object... args) throws InterruptedException {
        Object[] r = new Object[1];
        Thread t = new Thread(() -> r[0] = Engine.invoke(functor, args));
        t.start();
        t.join();
        TestApp.idle();
        return r[0];
    }

    private static void menu(String op, Object... args) throws InterruptedException {
        engine("android.optionsMenu." + op, args);
    }

    /**
     * First argument of the i-th recorded call to name, counting from 0.
     */
    private static Object told(String name, int i) {
        return Engine.calls(name).get(i).args[0];
    }

    /**
     * Replaces the content of sys.txt in the server folder and reloads the configuration, so later
     * steps see the new settings.
     */
    private static void sys(String text) throws IOException {
        try (FileWriter w = new FileWriter(Config.serverFolder + "sys.txt")) {
            w.write(text);
        }
        Config.reload(3);
    }

    /**
     * Counts the views of the activity's window manager; an open options menu adds one window to
     * the activity's own.
     */
    private int windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews().size();
    }

    @Test
    public void optionsMenuBuiltShownAndAnswered() throws Exception {
        try (FileOutputStream out = new FileOutputStream(Config.serverFolder + "ic.png")) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        menu("addItem", "Old", "");
        // clear drops the item added before it, so only the three later items remain.
        menu("clear");
        menu("addItem", "Map", "ic.png");
        menu("addItem", "Route", "");
        menu("addItem", "Quit", "");
        // As the assertions show, the arguments are index, enabled and visible: item 1 ends
        // disabled but visible, item 2 enabled but hidden.
        menu("setItemProperties", 1, 0, 1);
        menu("setItemProperties", 2, 1, 0);
        assertEquals(3, a.mMenu.size());
        // Only the item given ic.png gets an icon; an empty icon name leaves it null.
        assertTrue(a.mMenu.getItem(0).getIcon() != null && a.mMenu.getItem(1).getIcon() == null);
        assertTrue(!a.mMenu.getItem(1).isEnabled() && a.mMenu.getItem(1).isVisible());
        assertTrue(a.mMenu.getItem(2).isEnabled() && !a.mMenu.getItem(2).isVisible());
        menu("show");
        assertEquals(2, windows());
        // Choosing item 0 reports index 0 and also closes the menu, and the engine is told of the
        // close once.
        a.mMenu.performIdentifierAction(0, 0);
        TestApp.idle();
        assertEquals(0, told("sc_on_options_menu_item_selected", 0));
        assertEquals(1, Engine.calls("sc_on_options_menu_closed").size());
        menu("show");
        // Hiding removes the menu's window and reports a second close.
        menu("hide");
        assertEquals(1, windows());
        assertEquals(2, Engine.calls("sc_on_options_menu_closed").size());
    }

    @Test
    public void activityAnswersTheEngine() throws Exception {
        engine("android.activity.setTitle", "Route");
        assertEquals("Route", a.getSupportActionBar().getTitle());
        // Without any configuration change, the test device reports portrait.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, engine("android.getCurrentOrientation"));
        for (boolean sleep : new boolean[] {true, false}) {
            // SetSleepMode(true) clears FLAG_KEEP_SCREEN_ON, and false sets it.
            a.SetSleepMode(sleep);
            TestApp.idle();
            assertEquals(sleep, (a.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) == 0);
        }
        for (String functor : new String[] {"android.go_to_background", "android.move_task_to_back"}) {
            // The shadow's flag is reset so that each functor has to move the task back on its
            // own.
            ReflectionHelpers.setField(shadowOf(a), "isTaskMovedToBack", false);
            engine(functor);
            assertTrue(functor, shadowOf(a).isTaskMovedToBack());
        }
        engine("android.goToHomeScreen");
        // goToHomeScreen starts an intent in the home category.
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // A failure thrown on the worker thread would not reach this call, so the expected
        // exception has to come from work run while the main looper idles.
        try {
            engine("android.throwshutdownreasonexception", "<resolutionnotsupported>");
            fail("no crash");
        } catch (RuntimeException e) {
            assertEquals("<Resolution not supported: [320x470] [0x0]>", e.getMessage());
        }
    }

    @Test
    public void orientationRequestsWaitForTheLockAndOutOfRangeRefused() throws Exception {
        // While orientation is fixed, a request is held back and SENSOR_PORTRAIT stays.
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        a.requestOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        // Releasing applies the held request, LANDSCAPE.
        a.releaseFixedOrientation();
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // Values above FULL_SENSOR or below UNSPECIFIED are refused and leave LANDSCAPE in place.
        a.requestOrientation(SCREEN_ORIENTATION_FULL_SENSOR + 1);
        a.requestOrientation(SCREEN_ORIENTATION_UNSPECIFIED - 1);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the configuration turns to landscape, getCurrentOrientation reports LANDSCAPE.
        c.configurationChange(land);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, engine("android.getCurrentOrientation"));
        // n counts the set_orientation calls so far, so told(..., n) reads the one this request
        // causes.
        int n = Engine.calls("android.set_orientation").size();
        a.requestOrientation(SCREEN_ORIENTATION_SENSOR);
        assertEquals(SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        // A SENSOR request tells the engine the current landscape orientation, not SENSOR.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, told("android.set_orientation", n));
        a.lockCurrentOrientation();
        // Locking while in landscape turns the request into SENSOR_LANDSCAPE.
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void fixedOrientationFromRawdisplayIgnoresRequests() throws Exception {
        // Each case holds the rawdisplay orientation, screen_x, screen_y and the expected
        // requested orientation; with orientation -1 the screen size decides, so 800x480 gives 6
        // and 480x800 gives 7.
        int[][] cases = {{0, 0, 0, 6}, {1, 0, 0, 7}, {5, 0, 0, 4}, {-1, 800, 480, 6}, {-1, 480, 800, 7}};
        for (int[] k : cases) {
            sys("[rawdisplay]\nfixed_orientation=1\norientation=" + k[0] + "\nscreen_x=" + k[1] + "\nscreen_y=" + k[2]);
            // Called by reflection so that the rewritten rawdisplay settings are applied.
            ReflectionHelpers.callInstanceMethod(a, "setScreenSizes");
            assertEquals(k[3], a.getRequestedOrientation());
        }
        // fixed_orientation is still on from the last case, so releasing, requesting and locking
        // all leave SENSOR_PORTRAIT in place.
        a.releaseFixedOrientation();
        a.requestOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        a.lockCurrentOrientation();
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void taskStaysWhenRegisterFunctorsIsOff() throws Exception {
        // With register_functors=0 written to sys.txt, neither background functor moves the task.
        sys("[android]\nregister_functors=0");
        engine("android.go_to_background");
        engine("android.move_task_to_back");
        assertFalse(shadowOf(a).isTaskMovedToBack());
    }

    /**
     * Starts MessageBox on a worker thread and polls until the thread waits, as it does for an
     * answer, or has already ended.
     */
    private Thread box(int slot, int opts) throws InterruptedException {
        Thread t = new Thread(() -> answers[slot] = a.MessageBox("GPS lost", null, opts));
        t.start();
        while (t.isAlive() && t.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return t;
    }

    /**
     * Opens a box with opts and answers it: button 0 means back, and any other value clicks that
     * AlertDialog button; returns what MessageBox returned.
     */
    private int press(int opts, int button) throws InterruptedException {
        Thread t = box(0, opts);
        TestApp.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (button == 0) {
            d.onBackPressed();
        } else {
            d.getButton(button).performClick();
        }
        TestApp.idleUntil(() -> !t.isAlive());
        return answers[0];
    }

    @Test
    public void messageBoxFromAWorkerReturnsThePressedButton() throws Exception {
        // With opts 1, the negative button returns 2.
        assertEquals(2, press(1, AlertDialog.BUTTON_NEGATIVE));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS lost", shadowOf(d).getMessage().toString());
        assertEquals(a.getString(R.string.app_name), shadowOf(d).getTitle().toString());
    }

    @Test
    public void messageBoxByOptionsBackAndWhenNobodyCanAnswer() throws Exception {
        // From these cases, opts 0 gives 1 for positive and 2 for back, opts 1 gives 2 for back,
        // and opts 3 gives 3, 4 and 5 for negative, neutral and positive, and 5 for back.
        assertEquals(1, press(0, AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, press(0, 0));
        assertEquals(2, press(1, 0));
        assertEquals(3, press(3, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(4, press(3, AlertDialog.BUTTON_NEUTRAL));
        assertEquals(5, press(3, AlertDialog.BUTTON_POSITIVE));
        assertEquals(5, press(3, 0));
        // A direct call with opts 4 returns 3 without any button being pressed.
        assertEquals(3, a.MessageBox("x", null, 4));
        Thread late = box(0, 0);
        // Pausing answers a waiting box with 5, and a box asked for while paused returns 5 at
        // once.
        c.pause();
        TestApp.idleUntil(() -> !late.isAlive());
        assertEquals(5, answers[0]);
        assertEquals(5, a.MessageBox("x", null, 0));
        c.resume();
        Thread t0 = box(0, 0);
        Thread t1 = box(1, 1);
        TestApp.idle();
        // Destroying the activity releases both waiting boxes with 0 each, which the sum of both
        // slots checks.
        c.pause().stop().destroy();
        TestApp.idleUntil(() -> !t0.isAlive() && !t1.isAlive());
        assertEquals(0, answers[0] + answers[1]);
    }

    @Test
    public void startInForegroundBringsAppUpAndLetsKeyguardGo() throws Exception {
        // The keyguard is locked before the activity cycles and unlocked only after the new intent
        // arrives.
        ShadowKeyguardManager keyguard = shadowOf(a.getSystemService(KeyguardManager.class));
        keyguard.setKeyguardLocked(true);
        c.pause().resume();
        // Baseline count of on_resume calls; the final wait needs one more.
        int resumes = Engine.calls("android.on_resume").size();
        ShadowApplication app = shadowOf(Application.anApplication);
        app.clearNextStartedActivities();
        IgoActivity.startInForeground(10);
        // The start happens later, so the test idles until an activity start is recorded.
        TestApp.idleUntil(() -> app.peekNextStartedActivity() != null);
        Intent i = app.getNextStartedActivity();
        // The intent resolves to an activity alias whose target is PrimoActivityGooglePlay.
        assertEquals(PrimoActivityGooglePlay.class.getName(),
                a.getPackageManager().resolveActivity(i, 0).activityInfo.targetActivity);
        assertTrue(i.getBooleanExtra(IgoActivity.INTENT_STARTLOCKS, false));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock was taken once and has already been released.
        assertTrue(shadowOf(lock).getTimesHeld() == 1 && !lock.isHeld());
        c.newIntent(i);
        keyguard.setKeyguardLocked(false);
        // Each pass advances the main looper by 500 ms of fake time, until the engine hears
        // another on_resume after the keyguard goes.
        TestApp.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return Engine.calls("android.on_resume").size() > resumes;
        });
    }

    /**
     * Answers the activity's latest startActivityForResult with result, attaching uri as data when
     * one is given.
     */
    private void reply(int result, String uri) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, result,
                uri == null ? null : new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void activityResultsReachTheirHandler() throws Exception {
        // Any query on the contact URI gets a cursor whose first row exists and whose every column
        // reads the same fixed address.
        shadowOf(a.getContentResolver()).setCursor(Uri.parse(CONTACT), new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "12 Tran Phu"; }
            public void close() { }
        });
        engine("android.pickContact");
        reply(Activity.RESULT_OK, CONTACT);
        // The picked contact's address reaches the engine as android.search_address.
        assertEquals("12 Tran Phu", told("android.search_address", 0));
        engine("android.editContact", CONTACT);
        reply(Activity.RESULT_OK, null);
        assertEquals(true, told("sc_on_contact_edited", 0));
        engine("android.pickPicture");
        reply(Activity.RESULT_OK, "content://media/3");
        assertEquals("content://media/3", told("sc_on_picture_picked", 0));
        // A result for request code 7, started by the test itself, must not reach the engine, so
        // the call count stays the same.
        int calls = Engine.calls().size();
        a.startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
        reply(Activity.RESULT_OK, CONTACT);
        assertEquals(calls, Engine.calls().size());
    }

    @Test
    public void cancelledResultsTellNothingWasChosen() throws Exception {
        engine("android.pickContact");
        reply(Activity.RESULT_CANCELED, null);
        engine("android.editContact", CONTACT);
        reply(Activity.RESULT_CANCELED, null);
        engine("android.pickPicture");
        reply(Activity.RESULT_CANCELED, null);
        // Cancelling sends no address search, false for the contact edit and an empty string for
        // the picture.
        assertTrue(Engine.calls("android.search_address").isEmpty());
        assertEquals(false, told("sc_on_contact_edited", 0));
        assertEquals("", told("sc_on_picture_picked", 0));
    }
}
