/*
 * Runs each job of an app through its main activity, which Host.launch reaches from the manifest's
 * launcher activity, and invokes the game-facing methods by name with Host.call. Results are read
 * in order from two logs: what the game received and what reached the channel SDK. The update
 * tests serve a version XML from a loopback HttpServer whose URL is written before launch, then
 * poll hasCheckFinish by reflection. tearDown turns the SDK's exit dialog back on and stops the
 * server, so one test's settings do not reach the next.
 */
package sgtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sgtest.Host.call;
import static sgtest.Host.click;
import static sgtest.Host.dialog;
import static sgtest.Host.idle;
import static sgtest.Host.received;
import static sgtest.Host.sdk;
import static sgtest.Host.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of one app, through its MainUnityPlayerActivity as the app starts it, with the channel
 * SDK and Unity stand-ins. A subclass in the base's package names the channel and calls the
 * base's protected ExecuteHttpRequest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobsTest {
    private static final String DESC = "Version 2 is out";
    /**
     * Pay reads rolelevel, viplevel, productname and productcount from this JSON; they appear in
     * the SDK line as gameUserLevel=12, vipLevel=2, goodsName=Gems and count=1.
     */
    private static final String EXPEND =
            "{\"rolelevel\":\"12\",\"viplevel\":\"2\",\"productname\":\"Gems\",\"productcount\":\"1\"}";

    /**
     * The name that the subclass expects GetSDKChannel to return.
     */
    private final String channel;
    private HttpServer server;

    protected AppJobsTest(String channel) {
        this.channel = channel;
    }

    protected abstract void executeHttpRequest(Activity activity, HttpUriRequest request,
            Object userData, BiConsumer<HttpResponse, Object> listener) throws Exception;

    @After
    public void tearDown() {
        QuickSDK.getInstance().setShowExitDialog(true);
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The pair of messages the game receives, in this order, each time init finishes.
     */
    private static List<String> initMessages() {
        return Arrays.asList("Game.SdkFuncCallBack {\"loginWndLogout\":true}", "Game.InitFinishCallBack");
    }

    @Test
    public void initRunsOnceThePermissionsAreGrantedAndWhenTheGameAsks() throws Exception {
        Activity main = Host.launch(true);
        // launch(true) answered a permission request, so one was made, and init then ran.
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(initMessages(), received());

        call(main, "InitSDK");
        // A second InitSDK logs the same pair again, which makes four lines.
        waitFor("init again", () -> received().size() == 4);
        assertEquals(initMessages(), received().subList(2, 4));
    }

    @Test
    public void initAsksNothingWhenAllIsGranted() throws Exception {
        // With all nine permissions already granted, the activity asks for none and still
        // initialises.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCOUNT_MANAGER, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = Host.launch(true);
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(initMessages(), received());
    }

    @Test
    public void refusingThePermissionsOrAnEmptyAnswerEndsTheApp() throws Exception {
        final Activity main = Host.launch(false);
        // launch(false) leaves the request unanswered, so the test answers it itself with request
        // code 1.
        final String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        final int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Refusing every permission ends the app, and so does a result with no grants at all; in
        // neither case does anything reach the SDK.
        Host.assertExits(() -> main.onRequestPermissionsResult(1, asked, refused));
        Host.assertExits(() -> main.onRequestPermissionsResult(1, asked, new int[0]));
        assertTrue(sdk().isEmpty());
    }

    @Test
    public void theChannelNameIsTheApps() throws Exception {
        assertEquals(channel, call(Host.launch(false), "GetSDKChannel"));
    }

    @Test
    public void loginSignsInWithTheTypedAccountAndCancelOpensItAgain() throws Exception {
        Activity main = Host.launch(true);
        call(main, "SdkLogin");
        idle();
        // Signing in with an empty account sends the game nothing beyond the init messages.
        Host.signIn("");
        assertEquals(initMessages(), received());

        call(main, "SdkLogin");
        idle();
        AlertDialog first = dialog();
        click(first, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(first.isShowing());
        // Cancel closes the login dialog, and a new one opens in its place.
        assertTrue(dialog() != first && dialog().isShowing());

        Host.signIn("alice");
        // The typed account becomes both uid and nickName; index 2 follows the two init messages.
        assertEquals("Game.LoginSuccessCallBack {\"uid\":\"alice\",\"nickName\":\"alice\"}",
                received().get(2));
    }

    @Test
    public void beforeInitLoginInitsFirstWhileRegisterAndPayFail() throws Exception {
        Activity main = Host.launch(false);
        call(main, "SdkUserRegister");
        call(main, "PayWithAmount", "6", "bill-1", "Gems", "role-7", "zone-3", "gem60", EXPEND);
        // Before init, register and pay fail at once.
        assertEquals(Arrays.asList("Game.LoginFailCallBack", "Game.PayFailCallBack"), received());

        call(main, "SdkLogin");
        Thread.sleep(1500); // init is still waiting on the main thread when login tries again
        waitFor("the login dialog", () -> dialog() != null);
        assertEquals("Login", shadowOf(dialog()).getTitle());
        // Login before init starts init instead of failing, and once init is done the login dialog
        // opens; the init messages follow the two failures.
        assertEquals(initMessages(), received().subList(2, received().size()));
    }

    @Test
    public void anotherAccountSwitchesAndTheSdksLogoutReachesTheGame() throws Exception {
        Activity main = Host.launch(true);
        call(main, "SdkLogin");
        idle();
        Host.signIn("alice");
        call(main, "SdkLogin");
        idle();
        Host.signIn("bob");
        // Signing in again with a different account adds "otherUser":"1"; index 3 follows the two
        // init messages and alice's login.
        assertEquals("Game.LoginSuccessCallBack {\"uid\":\"bob\",\"nickName\":\"bob\",\"otherUser\":\"1\"}",
                received().get(3));

        // A logout started on the SDK side reaches the game as LogoutCallBack.
        User.getInstance().logout(main);
        assertEquals("Game.LogoutCallBack", received().get(4));
    }

    @Test
    public void payBuildsTheOrderAndRoleFromItsArguments() throws Exception {
        Activity main = Host.launch(true);
        call(main, "PayWithAmount", "6", "bill-1", "60 gems", "role-7", "zone-3", "gem60", EXPEND);
        idle();
        // The order takes its amount as 6.0 from "6" and its goodsName from EXPEND's productname
        // rather than from the bill title. The bill number serves as both cpOrderID and
        // extrasParams. The role uses zone-3 for both server fields and role-7 for both role
        // fields. Index 1 follows the single SDK line from launch.
        assertTrue(sdk().get(1), sdk().get(1).startsWith("pay {cpOrderID=bill-1, goodsName=Gems, count=1,"
                + " amount=6.0, goodsID=gem60, extrasParams=bill-1} role {serverID=zone-3, serverName=zone-3,"
                + " gameRoleName=role-7, gameRoleID=role-7, gameUserLevel=12, vipLevel=2,"));
        // The SDK fails this first order, and the game is told.
        assertEquals("Game.PayFailCallBack", received().get(2));

        // payNextOrder makes the SDK accept the next order, which the game receives as
        // PaySuccessCallBack.
        Payment.getInstance().payNextOrder();
        call(main, "PayWithAmount", "6", "bill-2", "60 gems", "role-7", "zone-3", "gem60", EXPEND);
        idle();
        assertEquals("Game.PaySuccessCallBack", received().get(3));

        call(main, "PayWithAmount", "6", "bill-3", "60 gems", "role-7", "zone-3", "gem60", "gems");
        idle();
        // An expend that is not JSON stops the pay before the SDK: its log stays at three lines,
        // launch plus two orders, and the game gets PayFailCallBack.
        assertEquals(3, sdk().size());
        assertEquals("Game.PayFailCallBack", received().get(4));
    }

    @Test
    public void roleMessagesReportTheRoleAndAMissingKeyReportsNothing() throws Exception {
        Activity main = Host.launch(true);
        // zoneId maps to serverID, zoneName to serverName, roleName to gameRoleName and roleId to
        // gameRoleID; cTime becomes roleCreateTime.
        String role = "\"zoneId\":\"z1\",\"zoneName\":\"North\",\"roleName\":\"Hero\",\"roleId\":\"r1\","
                + "\"roleLevel\":\"5\",\"vipLevel\":\"1\"";
        for (String msg : new String[] {"Login", "CreateRole", "UserInfo"}) {
            call(main, "SdkMsgHandle", "{\"msg\":\"" + msg + "\"," + role + ",\"cTime\":\"1388080333\"}");
            idle();
            String reported = sdk().get(sdk().size() - 1);
            assertTrue(reported, reported.startsWith("setGameRoleInfo {serverID=z1, serverName=North,"
                    + " gameRoleName=Hero, gameRoleID=r1, gameUserLevel=5, vipLevel=1,"));
            assertTrue(reported, reported.contains("roleCreateTime=1388080333"));
            // newRole is true only for the CreateRole message.
            assertTrue(reported, reported.endsWith("newRole=" + msg.equals("CreateRole")));
        }
        call(main, "SdkMsgHandle", "{\"msg\":\"Login\"," + role + "}");
        idle();
        // Without cTime nothing is reported, so the SDK log stays at the launch line plus the
        // three role reports.
        assertEquals(4, sdk().size());
    }

    @Test
    public void backFromTheGameShowsTheQuitMenu() throws Exception {
        Host.assertQuitMenu(Host.launch(true), "是否退出游戏?", "确定", "取消");
    }

    @Test
    public void theBackKeyQuitsThroughTheSdkOrTheGamesOwnDialog() throws Exception {
        final Activity main = Host.launch(true);
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the SDK's exit dialog off, the back key is left unhandled and the game's own
        // confirm dialog shows; its positive button ends the app.
        QuickSDK.getInstance().setShowExitDialog(false);
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        final AlertDialog own = dialog();
        assertEquals("是否退出游戏?", shadowOf(own).getMessage());
        Host.assertExits(() -> click(own, AlertDialog.BUTTON_POSITIVE));

        QuickSDK.getInstance().setShowExitDialog(true);
        // With the exit dialog on, the back key ends the app at once and no new dialog appears, so
        // the latest dialog is still the game's own.
        Host.assertExits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertSame(own, dialog());
    }

    /**
     * Serves the XML before launch so the launch's update check is pointed at this server; the
     * gate decides when the server answers.
     */
    private Activity launchWithUpdate(String packageName, String version, boolean force,
            CountDownLatch gate) throws Exception {
        server = Host.serve(Host.updateXml(packageName, version, force, DESC), gate);
        return Host.launch(true, Host.url(server, "/APKCheckUpdate.xml"));
    }

    /**
     * Serves this app's own package with an immediate answer and waits until the check has run.
     */
    private Activity launchWithUpdate(String version, boolean force) throws Exception {
        Activity main = launchWithUpdate(RuntimeEnvironment.getApplication().getPackageName(), version,
                force, new CountDownLatch(0));
        waitFor("the update check", () -> Host.checkFinished(main));
        return main;
    }

    @Test
    public void anUpdateShowsAtLoginAndCancelLetsTheNextLoginGoOn() throws Exception {
        Activity main = launchWithUpdate("1.0", false);
        call(main, "SdkLogin");
        idle();
        // Login brings up the update first; after Cancel, the next login opens the SDK's login
        // dialog.
        AlertDialog update = dialog();
        assertEquals(DESC, shadowOf(update).getMessage());
        click(update, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(update.isShowing());

        call(main, "SdkLogin");
        idle();
        assertEquals("Login", shadowOf(dialog()).getTitle());
    }

    @Test
    public void aForcedUpdateTakesLoginsPlaceAndBackDoesNotDismissIt() throws Exception {
        Activity main = launchWithUpdate("1.0", true);
        call(main, "SdkLogin");
        idle();
        AlertDialog update = dialog();
        assertEquals(DESC, shadowOf(update).getMessage());
        Host.assertForcedUpdate(main, update);
    }

    @Test
    public void anUpdateShowsAsSoonAsTheCheckFinishesAfterLogin() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        Activity main = launchWithUpdate(RuntimeEnvironment.getApplication().getPackageName(), "1.0", false,
                gate);
        // With the answer held back, login goes through first; once the gate opens, the update
        // appears without another login.
        call(main, "SdkLogin");
        idle();
        Host.signIn("alice");
        gate.countDown();
        waitFor("the update dialog", () -> DESC.equals(shadowOf(dialog()).getMessage()));
    }

    @Test
    public void noUpdateForAnotherPackageOrAnotherVersion() throws Exception {
        Activity main = launchWithUpdate("2.0", true);
        call(main, "SdkLogin");
        idle();
        // This package served at version 2.0 offers no update, so login opens the login dialog.
        assertEquals("Login", shadowOf(dialog()).getTitle());

        // Another package served at 1.0 offers no update either.
        Activity other = launchWithUpdate("com.example.other", "1.0", true, new CountDownLatch(0));
        waitFor("the update check", () -> Host.checkFinished(other));
        call(other, "SdkLogin");
        idle();
        assertEquals("Login", shadowOf(dialog()).getTitle());
    }

    @Test
    public void theSplashShowsItsImagesInTurnThenProgressAndHides() throws Exception {
        Activity main = Host.launch(true);
        call(main, "Game_ShowSplashScreen");
        idle();
        final ViewGroup content = main.findViewById(android.R.id.content);
        final ProgressBar bar = content.findViewWithTag("djsg_progressbar");
        // The bar stays hidden while the three splash images play.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        for (int i = 0; i < 3; i++) {
            final View image = content.findViewWithTag("djsg_imageview" + i);
            waitFor("image " + i, () -> image.getAnimation() != null);
            if (i < 2) {
                // Each image starts its animation only after the one before it; the next image has
                // none yet.
                assertNull(content.findViewWithTag("djsg_imageview" + (i + 1)).getAnimation());
            }
        }
        // The bar becomes visible only after the images have run.
        waitFor("the progress bar", () -> bar.getVisibility() == View.VISIBLE);
        call(main, "Game_SplahScreenProgress", 0.5f);
        idle();
        // 0.5 reads as 500 on the bar.
        assertEquals(500, bar.getProgress());

        call(main, "Game_HideSplashScreen");
        idle();
        assertNull(content.findViewWithTag("djsg_progressbar"));
        // Hiding removes the bar and tells the game, with Game.SplashShowFinish as the last
        // message.
        assertEquals("Game.SplashShowFinish", received().get(received().size() - 1));
    }

    @Test
    public void anHttpRequestAnswersOnTheMainThreadWithItsUserData() throws Exception {
        final Activity main = Host.launch(false);
        Host.assertHttpRequestAnswers((request, userData, listener) ->
                executeHttpRequest(main, request, userData, listener));
    }

    @Test
    public void aFileFromTheServerIsWrittenToUpdateApk() throws Exception {
        Activity main = Host.launch(false);
        // The activity's own class is passed, and getMethod also finds a public static
        // getFileFromServer inherited from the base.
        Host.assertFileFromServer(main, main.getClass());
    }

    @Test
    public void manifestMetaIsReadAsTextOrEmpty() throws Exception {
        Activity main = Host.launch(false);
        java.lang.reflect.Method meta = main.getClass().getMethod("getManifestMeta",
                android.content.Context.class, String.class);
        // getManifestMeta is public and static, so it is invoked with a null target; an absent key
        // gives an empty string.
        assertEquals("", meta.invoke(null, main, "QUICK_CHANNEL"));
        Bundle data = new Bundle();
        data.putInt("QUICK_CHANNEL", 123);
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
                .applicationInfo.metaData = data;
        // An int stored under the key comes back as its text.
        assertEquals("123", meta.invoke(null, main, "QUICK_CHANNEL"));
    }

    @Test
    public void payItemInfoAndLogoutReachTheGame() throws Exception {
        Activity main = Host.launch(false);
        call(main, "OnPayItemInfoBack", "[\"gem60\"]");
        call(main, "NotifyLogoutSuccess");
        // No init messages were logged, so these two lines are the whole log; the item list passes
        // through unchanged.
        assertEquals(Arrays.asList("Game.PayItemInfoBack [\"gem60\"]", "Game.LogoutCallBack"), received());
    }
}
