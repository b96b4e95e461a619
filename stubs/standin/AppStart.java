/*
 * THE HOST's start: Robolectric stands in for Android here. This starts the app as Android does,
 * with the stand-ins running: the launcher intent of the manifest, each permission request granted
 * as a user grants it, each activity and service the app starts created from the manifest, the
 * main looper turning. It prints what the screen shows and writes a screenshot.
 * Run: mvn -q test -Dtest=AppStart [-Dphone=0912345678]; with a phone, the app starts as a
 * returning user (phone and token stored as a login stores them).
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.Encryptor;
import com.cyvotor.program.ProgramPhases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private ActivityController<? extends Activity> top;
    private ShadowActivity.PermissionsRequest answered;
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Engine.reset();
        LoginServer server = LoginServer.start();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The device's identity and mounted storage, which Robolectric leaves out; the app's own
        // log goes to a file.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File("target/app.log").getAbsoluteFile();
        System.setErr(new PrintStream(new FileOutputStream(log), true));
        ShadowLog.stream = System.err;
        // The setting that points the login API at the stand-in server on this machine.
        new File(Config.serverFolder).mkdirs();
        try (FileWriter w = new FileWriter(Config.serverFolder + "sys.txt")) {
            w.write("[login]\napi_url=" + server.url() + "\n");
        }
        Config.reload(Config.SOURCE_PACKAGED | Config.SOURCE_SERVER_FOLDER);
        String phone = System.getProperty("phone", "");
        if (!phone.isEmpty()) {
            SharedPreferences prefs = app.getSharedPreferences("PrimoServiceSharedPreferences", 0);
            prefs.edit().putString("phoneNumber", Encryptor.encrypt(phone))
                    .putString("token", Encryptor.encrypt(UUID.randomUUID().toString())).commit();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName()
                + (phone.isEmpty() ? " (nothing stored)" : " (returning user " + phone + ")"));
        startActivity(launch);
        ShadowApplication host = shadowOf(app);
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            ShadowActivity.PermissionsRequest request = shadowOf(top.get()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // Every requested permission is granted at once, where on Android the user may
                // deny some.
                host.grantPermissions(request.requestedPermissions);
                System.out.println("Granted " + Arrays.toString(request.requestedPermissions));
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                busy = true;
            }
            Intent next = host.getNextStartedActivity();
            // The permission dialog's intent: the request is answered above.
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                startActivity(next);
                busy = true;
            }
            Intent service = host.getNextStartedService();
            if (service != null) {
                ResolveInfo info = app.getPackageManager().resolveService(service, 0);
                Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                // Each start builds a new service instance with start ID 1. On Android, a start
                // that reaches a running service goes to that instance's onStartCommand with a
                // rising start ID.
                services.put(info.serviceInfo.name, Robolectric.buildService(cls, service).create().startCommand(0, 1));
                System.out.println("Started service " + cls.getSimpleName());
                busy = true;
            }
            Intent stopped = host.getNextStoppedService();
            if (stopped != null) {
                ServiceController<?> running = services.remove(
                        app.getPackageManager().resolveService(stopped, 0).serviceInfo.name);
                if (running != null) {
                    running.destroy();
                    System.out.println("Stopped service " + running.get().getClass().getSimpleName());
                }
                busy = true;
            }
            if (top.get().isFinishing()) {
                // As Android does with a finished activity.
                top.pause().stop().destroy();
                System.out.println("The app closed itself.");
                break;
            }
            boolean mapShown = Engine.isRunning()
                    && ProgramPhases.getInstance().getPhase() == ProgramPhases.Phase.RUNNING;
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (mapShown || System.currentTimeMillis() - quietSince > 3000) {
                break;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Engine stand-in: " + (Engine.isRunning() ? "started, phase "
                + ProgramPhases.getInstance().getPhase() : "not started") + ", "
                + Engine.functors().size() + " functors registered");
        printScreen(top.get());
        System.out.println("App log: " + log);
        server.stop();
    }

    /** Starts the activity an intent names, resolved through the manifest (aliases included). */
    private void startActivity(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("No activity on this device handles " + intent);
            return;
        }
        Class<? extends Activity> cls = Class.forName(info.activityInfo.targetActivity != null
                ? info.activityInfo.targetActivity : info.activityInfo.name).asSubclass(Activity.class);
        // Reuses the top instance for any start of its own class whatever the launch mode, where
        // on Android a standard-mode activity gets a new instance.
        if (top != null && top.get().getClass() == cls && !top.get().isFinishing()) {
            top.newIntent(intent);
            return;
        }
        if (top != null) {
            // The covered activity is only paused and stopped, never destroyed or resumed again.
            top.pause().stop();
        }
        System.out.println("Started activity " + cls.getSimpleName());
        top = Robolectric.buildActivity(cls, intent).setup();
    }

    private static void printScreen(Activity activity) throws Exception {
        System.out.println("---- screen: " + activity.getClass().getSimpleName() + " ----");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            printTexts(dialog.getWindow().getDecorView());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("[toast] " + toast);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv instanceof EditText && tv.getHint() != null ? "(" + tv.getHint() + ")" : "";
            if (!text.isEmpty()) {
                String kind = tv instanceof Button ? "[button" + (tv.isEnabled() ? "] " : ", disabled] ")
                        : tv instanceof EditText ? "[input] " : "";
                System.out.println(kind + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
