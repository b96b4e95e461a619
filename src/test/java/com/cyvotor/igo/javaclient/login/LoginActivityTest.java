/*
 * Drives the login screen against a local login server and checks the phone page, the six-digit
 * code page with its two-minute countdown, the error and block panels, and what a successful login
 * stores. setUp starts the server and points the app at it by writing the server's URL into the
 * config file; a test can point the app elsewhere the same way. The helpers share the current
 * activity in a: open builds it, request and code fill an input and tap, and answer waits until
 * the progress panel hides. wait advances the main looper clock, and that clock drives the
 * countdown.
 */
package com.cyvotor.igo.javaclient.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.Encryptor;
import com.cyvotor.igo.javaclient.TestApp;
import com.cyvotor.igo.javaclient.login.api.LoginApi;
import com.cyvotor.igo.primo.PrimoActivityGooglePlay;
import com.sun.net.httpserver.HttpServer;
import com.vietmap.S2OBU.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Engine;
import standin.LoginServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Ten digits; with only nine the continue button stays disabled.
     */
    private static final String PHONE = "0912345678";
    private LoginServer server;
    private LoginActivity a;

    @Before
    public void setUp() throws IOException {
        TestApp.fresh();
        server = LoginServer.start();
        api(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates Config.serverFolder, writes a [login] section with api_url into its sys.txt, then
     * reloads the config so that the next request goes to that URL.
     */
    private static void api(String url) throws IOException {
        new File(Config.serverFolder).mkdirs();
        try (FileWriter w = new FileWriter(Config.serverFolder + "sys.txt")) {
            w.write("[login]\napi_url=" + url + "\n");
        }
        Config.reload(3);
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle afterwards
        // runs any work it posted.
        a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TestApp.idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void tap(int id) {
        v(id).performClick();
        TestApp.idle();
    }

    private void answer() {
        // The progress panel hides once the request has been answered, whether the answer moved to
        // the next page or opened an error panel, so results can be checked from this point on.
        TestApp.idleUntil(() -> v(R.id.pc_progressContainer).getVisibility() != View.VISIBLE);
    }

    private void request(String phone) {
        ((EditText) v(R.id.phoneInput)).setText(phone);
        tap(R.id.continueButton);
        answer();
    }

    private void openVerifyPage() {
        open(null);
        request(PHONE);
        assertEquals(1, ((ViewPager2) v(R.id.pager)).getCurrentItem());
    }

    private void code(String code) {
        // Empties the code field one character at a time from the end and types the new code one
        // character at a time, so the field gets single-character edits as it does during typing;
        // then it sends and waits for the answer.
        android.text.Editable e = ((EditText) v(R.id.testInput)).getText();
        while (e.length() > 0) e.delete(e.length() - 1, e.length());
        for (char c : code.toCharArray()) e.append(c);
        tap(R.id.sendButton);
        answer();
    }

    /**
     * Checks one of the six code slots: the digit it shows (an empty slot shows 0) and whether the
     * cursor image is on it.
     */
    private void slot(int i, String shown, boolean cursor) {
        View item = a.findViewById(new int[]{R.id.codeItem_0, R.id.codeItem_1, R.id.codeItem_2,
                R.id.codeItem_3, R.id.codeItem_4, R.id.codeItem_5}[i]);
        assertEquals(shown, ((TextView) item.findViewById(R.id.ci_tvCode)).getText().toString());
        assertEquals(cursor, item.findViewById(R.id.ci_ivCursor).getVisibility() == View.VISIBLE);
    }

    /**
     * Server-reported errors show their message with retry disabled; closing the panel leaves the
     * page ready for the next attempt.
     */
    private void error(int message) {
        assertEquals(View.VISIBLE, v(R.id.pc_errorContainer).getVisibility());
        assertEquals(a.getString(message), text(R.id.pc_errorText));
        assertFalse(v(R.id.pc_retryButton).isEnabled());
        tap(R.id.pc_closeButton);
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * During the countdown the back button stays visible and is only dimmed, so full alpha is what
     * marks it as usable.
     */
    private boolean backEnabled() {
        return v(R.id.tb_ibBack).getAlpha() == 1;
    }

    @Test
    public void phonePageRequestsACodeAndOpensTheVerifyPage() {
        open(null);
        EditText input = v(R.id.phoneInput);
        input.setText("091234567");
        assertFalse(v(R.id.continueButton).isEnabled());
        input.append("8");
        assertTrue(v(R.id.continueButton).isEnabled());
        tap(R.id.clearButton);
        assertEquals("", input.getText().toString());
        assertFalse(v(R.id.continueButton).isEnabled());

        input.setText(PHONE);
        // The click is made without idling, so the progress panel can be seen while the request is
        // still pending.
        v(R.id.continueButton).performClick();
        assertEquals(View.VISIBLE, v(R.id.pc_progressContainer).getVisibility());
        answer();
        assertNotNull(server.lastCode(PHONE));
        assertEquals(1, ((ViewPager2) v(R.id.pager)).getCurrentItem());
        assertEquals(a.getString(R.string.vm_verifyPhoneNumber), text(R.id.tb_tvTitle));
        Spanned desc = (Spanned) ((TextView) v(R.id.descText)).getText();
        int at = desc.toString().indexOf("+84" + PHONE);
        // Thirteen characters cover +84 plus the ten-digit number, and exactly one bold span must
        // lie over them.
        StyleSpan[] bold = desc.getSpans(at, at + 13, StyleSpan.class);
        assertTrue(at >= 0 && bold.length == 1 && bold[0].getStyle() == Typeface.BOLD);
        // The countdown starts at 02:00, and one second of looper time later it reads 01:59.
        assertTrue(text(R.id.messageText).endsWith("02:00"));
        wait(1);
        assertTrue(text(R.id.messageText).endsWith("01:59"));
        assertEquals(View.VISIBLE, v(R.id.tb_ibBack).getVisibility());
        assertFalse(backEnabled());
    }

    @Test
    public void rightCodeStoresTheLoginAndTheLauncherGoesOnToTheDataInstall() throws Exception {
        // With no stored login the launcher starts the login activity. The test takes that intent,
        // clears the record and stops the launcher, so the login screen opens as it does in the
        // app.
        ActivityController<PrimoActivityGooglePlay> launcher = TestApp.launch();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        launcher.pause().stop();
        open(login);
        request(PHONE);

        EditText input = v(R.id.testInput);
        String right = server.lastCode(PHONE);
        input.append(right.substring(0, 3));
        // After three digits the third slot shows the third digit, and the cursor sits on the
        // fourth slot, which shows 0.
        slot(2, right.substring(2, 3), false);
        slot(3, "0", true);
        // Deleting the third digit moves the cursor back to slot 2 and resets that slot to 0.
        input.getText().delete(2, 3);
        slot(2, "0", true);
        slot(3, "0", false);
        input.append(right.substring(2, 5));
        // Five digits are not enough to send; the sixth enables the button.
        assertFalse(v(R.id.sendButton).isEnabled());
        input.append(right.substring(5));
        slot(5, right.substring(5), false);
        assertTrue(v(R.id.sendButton).isEnabled());
        tap(R.id.sendButton);
        TestApp.idleUntil(a::isFinishing);

        android.content.SharedPreferences prefs = a.getSharedPreferences("PrimoServiceSharedPreferences", 0);
        // The phone is stored encrypted: the raw value differs from the number but decrypts to it,
        // and the token decrypts to 32 lowercase hex digits.
        assertNotEquals(PHONE, prefs.getString("phoneNumber", ""));
        assertEquals(PHONE, Encryptor.decrypt(prefs.getString("phoneNumber", "")));
        assertTrue(Encryptor.decrypt(prefs.getString("token", "")).matches("[0-9a-f]{32}"));
        // The engine's manufacturer id joins the device's Android id and the phone number with a
        // plus sign.
        assertEquals(TestApp.ANDROID_ID + "+" + PHONE, Engine.invoke("android.getManufacturerID"));

        // Back in the launcher, no login screen is started again. The progress dialog shows while
        // data installs, and by the time the screen is kept on, the data file exists.
        launcher.restart().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        TestApp.idleUntil(() -> (launcher.get().getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(new File(Config.serverFolder + "icudt64l.dat").exists());
    }

    @Test
    public void rightCodeAfterTheCountdownEndedStillLogsIn() {
        openVerifyPage();
        // Running 120 seconds takes the 02:00 countdown to its end, yet the server's code is still
        // accepted.
        wait(120);
        code(server.lastCode(PHONE));
        assertTrue(a.isFinishing());
    }

    @Test
    public void anAnswerAfterTheLoginScreenClosedIsDropped() {
        // Continue is clicked and the activity is destroyed before the answer can run. Waiting for
        // the login API's counter to start shows that the answer still arrived, and the test only
        // needs this to finish without an exception.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        a = login.get();
        ((EditText) v(R.id.phoneInput)).setText(PHONE);
        v(R.id.continueButton).performClick();
        login.pause().stop().destroy();
        TestApp.idleUntil(LoginApi.getInstance().counter::isRunning);
    }

    @Test
    public void lostConnectionAndUnreadableAnswerOfferARetryThatRepeatsTheRequest() throws Exception {
        // With the server stopped the request cannot connect, and the no-internet message appears.
        server.stop();
        open(null);
        request(PHONE);
        assertEquals(a.getString(R.string.vm_noInternet), text(R.id.pc_errorText));

        List<String> got = new CopyOnWriteArrayList<>();
        // A bare HTTP server on a free loopback port records each request's Apikey header and
        // body. It answers every request with an empty JSON object, whose length is 2, and the app
        // cannot use that answer.
        HttpServer raw = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        raw.createContext("/v3/user/RequestOtp", ex -> {
            got.add(ex.getRequestHeaders().getFirst("Apikey") + "\n" + new String(ex.getRequestBody().readAllBytes()));
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        raw.start();
        try {
            api("http://127.0.0.1:" + raw.getAddress().getPort());
            for (int i = 1; i <= 2; i++) {
                // Unlike server-reported errors, these failures keep retry enabled, and each tap
                // sends one more request, so the recorded count goes to 1 and then to 2.
                assertTrue(v(R.id.pc_retryButton).isEnabled());
                tap(R.id.pc_retryButton);
                answer();
                assertEquals(i, got.size());
                assertEquals(a.getString(R.string.vm_otherError), text(R.id.pc_errorText));
            }
        } finally {
            raw.stop(0);
        }
        // Splits the first recorded request at its first newline into the header value and the
        // JSON body.
        String[] sent = got.get(0).split("\n", 2);
        assertFalse(sent[0].isEmpty());
        JSONObject body = new JSONObject(sent[1]);
        assertEquals(PHONE, body.getString("phone"));
        assertEquals("281488", body.getString("appVer"));
        // unique_id has the same Android-id-plus-phone form as the manufacturer id.
        assertEquals(TestApp.ANDROID_ID + "+" + PHONE, body.getString("unique_id"));
        assertEquals(Build.MODEL, body.getString("model"));
        assertEquals(Build.VERSION.RELEASE, body.getString("os_ver"));
        for (String k : new String[]{"product", "brand", "hardware", "fw_ver"}) assertTrue(body.has(k));
    }

    @Test
    public void serverErrorsShowTheirMessageWithRetryDisabled() {
        open(null);
        // The server rejects a number containing letters before any code is sent.
        request("09123456ab");
        error(R.string.vm_invalidPhoneNumber);
        request(PHONE);
        String right = server.lastCode(PHONE);
        // Only the first digit changes, so the code is wrong but well formed: 9 wraps to 0 and any
        // other digit goes up by one, for example 381204 becomes 481204.
        String wrong = right.charAt(0) == '9' ? "0" + right.substring(1) : (char) (right.charAt(0) + 1) + right.substring(1);
        for (int i = 0; i < 4; i++) {
            code(wrong);
            error(R.string.vm_verifierNumberInvalid);
        }
        // The fifth wrong code in a row gets a different error, too many wrong codes.
        code(wrong);
        error(R.string.vm_verifierWrongNumberTooManyTimes);

        // Once the countdown has ended, tapping the message text asks for a new code; the server
        // then marks that code expired before it is sent.
        wait(120);
        tap(R.id.messageText);
        answer();
        server.expire(PHONE);
        code(server.lastCode(PHONE));
        error(R.string.vm_verifierNumberExpired);

        wait(120);
        tap(R.id.messageText);
        answer();
        // The third resend in this test is refused as too many requests for this phone.
        wait(120);
        tap(R.id.messageText);
        answer();
        error(R.string.vm_verifierPhoneNumberTooManyTimes);
    }

    @Test
    public void blockedAccountShowsTheBlockPanelWhoseButtonExits() {
        openVerifyPage();
        server.block(PHONE);
        code(server.lastCode(PHONE));
        assertEquals(View.VISIBLE, v(R.id.pc_blockContainer).getVisibility());
        // A blocked account gets its own panel and the error panel stays hidden; the panel's
        // button finishes the activity and sets the application to exit when destroyed.
        assertEquals(View.INVISIBLE, v(R.id.pc_errorContainer).getVisibility());
        assertEquals(a.getString(R.string.vm_accountsBlocked), text(R.id.pc_blockText));
        tap(R.id.pc_blockButton);
        assertTrue(a.isFinishing());
        assertTrue(Application.exitOnDestroy);
    }

    @Test
    public void countdownEndClearsTheCodeAndOffersAResend() {
        openVerifyPage();
        String first = server.lastCode(PHONE);
        ((EditText) v(R.id.testInput)).append("123456");
        assertTrue(v(R.id.sendButton).isEnabled());
        // At 119 seconds the countdown is still running, so back is still dimmed; the next second
        // ends it.
        wait(119);
        assertFalse(backEnabled());
        wait(1);
        assertEquals(a.getString(R.string.vm_resendVerifierCode), text(R.id.messageText));
        // The end of the countdown clears the code: the field is empty, every slot shows 0, the
        // cursor goes back to the first slot and send is disabled.
        assertEquals("", text(R.id.testInput));
        slot(0, "0", true);
        slot(2, "0", false);
        assertFalse(v(R.id.sendButton).isEnabled());
        assertTrue(backEnabled());

        tap(R.id.messageText);
        answer();
        // The resend gets a new code from the server and restarts the countdown at 02:00, which
        // dims back again.
        assertNotEquals(first, server.lastCode(PHONE));
        assertTrue(text(R.id.messageText).endsWith("02:00"));
        assertFalse(backEnabled());
    }

    @Test
    public void backReturnsFromTheVerifyPageAndExitsFromThePhonePage() {
        openVerifyPage();
        // System back on the code page does nothing while the countdown is running.
        a.onBackPressed();
        assertEquals(1, ((ViewPager2) v(R.id.pager)).getCurrentItem());
        wait(120);
        // After the countdown, the toolbar back button returns to the phone page, which has its
        // own title and hides the back button.
        tap(R.id.tb_ibBack);
        assertEquals(0, ((ViewPager2) v(R.id.pager)).getCurrentItem());
        assertEquals(a.getString(R.string.vm_loginSDTPlaceHolder), text(R.id.tb_tvTitle));
        assertEquals(View.INVISIBLE, v(R.id.tb_ibBack).getVisibility());
        assertFalse(a.isFinishing());
        // System back on the phone page finishes the activity and sets the application to exit
        // when destroyed.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(Application.exitOnDestroy);
    }
}
