package sgtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part for the tests: starts the app as Android and Unity do, reads what the game
 * and the SDK stand-in were told, and traps the app's System.exit.
 */
public final class Host {
    /** No server listens here: the update check fails at once. */
    public static final String NO_SERVER = "http://127.0.0.1:1/APKCheckUpdate.xml";

    private Host() {
    }

    /** What the game received through UnitySendMessage, in order. */
    public static List<String> received() {
        return log("Unity");
    }

    /** What reached the channel SDK stand-in. */
    public static List<String> sdk() {
        return log("QuickSDK");
    }

    private static List<String> log(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg.trim());
        }
        return lines;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in step with real time, until done. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 12000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; the game received " + received());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the app as the launcher does: the manifest's launcher activity, then the activity it
     * hands over to. With grant, the permissions asked for are granted and init is awaited.
     */
    public static Activity launch(boolean grant) throws Exception {
        return launch(grant, NO_SERVER);
    }

    /** The same, with the update check pointed at updateUrl. */
    public static Activity launch(boolean grant, String updateUrl) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> mainClass = activityClass(next);
        pointUpdateCheck(mainClass, updateUrl);
        final int inits = inits();
        Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
        Log.i("Host", splash.getClass().getSimpleName() + " started " + mainClass.getSimpleName());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (grant) {
            if (request != null) {
                main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            waitForInitAfter(inits);
        }
        return main;
    }

    /** How many times init has finished so far. */
    public static int inits() {
        return Collections.frequency(received(), "Game.InitFinishCallBack");
    }

    /** Waits until init has finished once more than the given count. */
    public static void waitForInitAfter(int inits) {
        waitFor("init", () -> inits() > inits);
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Points the base's own update_check_url, found above the given class, at url. */
    public static void pointUpdateCheck(Class<?> type, String url) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("update_check_url");
                field.setAccessible(true);
                field.set(null, url);
                return;
            } catch (NoSuchFieldException e) {
                // look higher
            }
        }
        fail("no update_check_url above " + type);
    }

    /** Where the served update points. */
    public static final String UPDATE_APK = "http://127.0.0.1/update/new.apk";

    /** The version XML of the update check: one package, an older version and the given one. */
    public static String updateXml(String packageName, String version, boolean force, String desc) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<apks>\n  <apk package=\"" + packageName
                + "\" url=\"" + UPDATE_APK + "\" desc=\"" + desc + "\">\n"
                + "    <version name=\"0.9\" force=\"false\"/>\n"
                + "    <version name=\"" + version + "\" force=\"" + force + "\"/>\n  </apk>\n</apks>\n";
    }

    public static boolean checkFinished(Activity activity) {
        try {
            return activity.getClass().getField("hasCheckFinish").getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A forced update has no Cancel and stays on Back; Download opens its URL and ends the game. */
    public static void assertForcedUpdate(Activity activity, AlertDialog update) {
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        update.onBackPressed();
        idle();
        assertTrue(update.isShowing());

        click(update, DialogInterface.BUTTON_POSITIVE);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(UPDATE_APK, download.getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * The game's back key shows the base's quit menu with the given texts: cancel leaves the game
     * running, confirm ends it.
     */
    public static void assertQuitMenu(Activity activity, String message, String ok, String cancel)
            throws Exception {
        for (boolean quit : new boolean[] {false, true}) {
            call(activity, "SdkMsgHandle", "{\"msg\":\"keyPressed\",\"key\":\"back\"}");
            idle();
            final AlertDialog menu = dialog();
            assertEquals(message, shadowOf(menu).getMessage());
            assertEquals(ok, menu.getButton(DialogInterface.BUTTON_POSITIVE).getText());
            assertEquals(cancel, menu.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
            if (quit) {
                assertExits(() -> click(menu, DialogInterface.BUTTON_POSITIVE));
            } else {
                click(menu, DialogInterface.BUTTON_NEGATIVE);
                assertFalse(activity.isFinishing());
            }
        }
        assertTrue(activity.isFinishing());
    }

    /** Calls one of the public methods that the game calls on the activity. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Signs in with the account typed into the SDK's login dialog. */
    public static void signIn(String account) {
        AlertDialog login = dialog();
        assertEquals("Login", shadowOf(login).getTitle());
        ((EditText) shadowOf(login).getView()).setText(account);
        click(login, DialogInterface.BUTTON_POSITIVE);
    }

    /** Serves body at every path on loopback; a closed gate holds the answer until opened. */
    public static HttpServer serve(final String body, final CountDownLatch gate) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Calls a base's ExecuteHttpRequest. */
    public interface HttpExecutor {
        void execute(HttpUriRequest request, Object userData, BiConsumer<HttpResponse, Object> listener)
                throws Exception;
    }

    /** A request through ExecuteHttpRequest answers, on the main thread, with its user data. */
    public static void assertHttpRequestAnswers(HttpExecutor executor) throws Exception {
        HttpServer server = serve("pong", new CountDownLatch(0));
        try {
            final Object[] answer = new Object[3];
            executor.execute(new HttpGet(url(server, "/ping")), "order-1", (response, userData) -> {
                answer[0] = response;
                answer[1] = userData;
                answer[2] = Looper.myLooper() == Looper.getMainLooper();
            });
            waitFor("the answer", () -> answer[0] != null);
            assertEquals("pong", EntityUtils.toString(((HttpResponse) answer[0]).getEntity()));
            assertEquals("order-1", answer[1]);
            assertEquals(true, answer[2]);
        } finally {
            server.stop(0);
        }
    }

    /** The base's getFileFromServer writes update.apk to external storage and moves the progress. */
    public static void assertFileFromServer(Activity activity, Class<?> base) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String body = "apk".repeat(1000);
        HttpServer server = serve(body, new CountDownLatch(0));
        try {
            ProgressDialog progress = new ProgressDialog(activity);
            base.getMethod("getFileFromServer", String.class, ProgressDialog.class)
                    .invoke(null, url(server, "/update.apk"), progress);
            File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
            assertArrayEquals(body.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(apk.toPath()));
            assertEquals(3000, progress.getMax());
            assertEquals(3000, progress.getProgress());
        } finally {
            server.stop(0);
        }
    }

    /** Fails unless action ends the process. */
    public static void assertExits(ThrowingRunnable action) throws Exception {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
        } catch (ExitTrapped expected) {
            return;
        } finally {
            System.setSecurityManager(previous);
        }
        fail("the app did not end");
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static final class ExitTrapped extends SecurityException {
    }
}
