/*
 * Tests the channel base by handing it a minimal Channel whose hooks record what reaches them,
 * then calling the methods a game calls and checking both the recorded calls and the game's
 * messages, which Host reads back from the "Unity" log tag. Each test builds a fresh activity
 * through start, which writes the base's static update-check URL before the activity exists.
 * NO_SERVER makes that check fail at once, while startWithUpdate serves a version XML from a
 * loopback HttpServer. tearDown stops the server and restores logoutMode.
 */
package com.evbeto.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sgtest.Host.click;
import static sgtest.Host.dialog;
import static sgtest.Host.idle;
import static sgtest.Host.received;
import static sgtest.Host.waitFor;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sgtest.Host;

/**
 * The library base for channel code, through a minimal channel that the test hands in as a
 * channel's caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelBaseTest {
    private static final String DESC = "Version 2 is out";
    /**
     * Static because Robolectric builds the Channel itself, so CreateSdkConfig cannot be handed
     * anything. A test sets it before start, and tearDown puts CALL_BACK back so the change does
     * not reach later tests.
     */
    private static SGSdkBaseActivity.SdkLogoutMethodMode logoutMode = SGSdkBaseActivity.SdkLogoutMethodMode.CALL_BACK;

    /** A minimal channel: it reports what reaches its hooks. */
    public static class Channel extends SGSdkBaseActivity {
        /**
         * Hook calls in arrival order, as "login", "back", or "pay" followed by the seven pay
         * arguments.
         */
        final List<String> calls = new ArrayList<String>();

        /**
         * useDefaultQuitMenu is set so the back-key test sees the base's quit menu; the logout
         * mode comes from the static field.
         */
        @Override
        protected SdkConfig CreateSdkConfig() {
            SdkConfig config = new SdkConfig();
            config.sdkLogoutMethodMode = logoutMode;
            config.useDefaultQuitMenu = true;
            return config;
        }

        @Override
        protected String onGetSdkChannel() {
            return "test";
        }

        @Override
        protected void onSdkInit() {
            // Reports success straight from the hook, so init finishes with no further input and
            // the game gets its init messages.
            NotifyInitSuccess(true);
        }

        @Override
        protected void onSdkLogin() {
            calls.add("login");
        }

        @Override
        protected void onSdkPay(String price, String billNo, String billTitle, String roleId, String zoneId,
                String itemID, String expend) {
            // Joins with single spaces, so the pay test's arguments give "pay 6 bill-1 Gems role-7
            // zone-3 gem60 {}".
            calls.add(String.join(" ", "pay", price, billNo, billTitle, roleId, zoneId, itemID, expend));
        }

        /**
         * The switch-user and logout hooks record nothing; the logout test drives
         * NotifyLogoutSuccess directly instead.
         */
        @Override
        protected void onSdkSwitchUser() {
        }

        @Override
        protected void onSdkLogout() {
        }

        @Override
        protected void onBackKeyPressed() {
            calls.add("back");
        }
    }

    private HttpServer server;

    @After
    public void tearDown() {
        logoutMode = SGSdkBaseActivity.SdkLogoutMethodMode.CALL_BACK;
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * setup() takes the activity through create, start and resume. With init false the base is
     * left uninitialised, which the tests use to check calls made before init.
     */
    private static Channel start(String updateUrl, boolean init) throws Exception {
        Host.pointUpdateCheck(SGSdkBaseActivity.class, updateUrl);
        Channel channel = Robolectric.buildActivity(Channel.class).setup().get();
        if (init) {
            init(channel);
        }
        return channel;
    }

    /**
     * The finish count is taken before InitSDK so the wait is for a new Game.InitFinishCallBack,
     * not one already logged; from a count of 1 it waits until there are 2.
     */
    private static void init(Channel channel) {
        int inits = Host.inits();
        channel.InitSDK();
        Host.waitForInitAfter(inits);
    }

    /**
     * The gate holds the server's answer until it is counted down, so a test can finish login
     * before the check does; a latch of 0 answers at once.
     */
    private Channel startWithUpdate(String packageName, String version, boolean force, CountDownLatch gate)
            throws Exception {
        server = Host.serve(Host.updateXml(packageName, version, force, DESC), gate);
        return start(Host.url(server, "/APKCheckUpdate.xml"), true);
    }

    @Test
    public void initTellsTheGame() throws Exception {
        start(Host.NO_SERVER, true);
        assertEquals(Arrays.asList("Game.SdkFuncCallBack {\"loginWndLogout\":true}", "Game.InitFinishCallBack"),
                received());
    }

    @Test
    public void loginAndPayReachTheChannelAndTheirResultsTheGame() throws Exception {
        Channel channel = start(Host.NO_SERVER, false);
        channel.SdkUserRegister();
        channel.PayWithAmount("6", "bill-1", "Gems", "role-7", "zone-3", "gem60", "{}");
        // Before init, register and pay fail straight back to the game, and the calls list below
        // shows that neither reached a hook.
        assertEquals(Arrays.asList("Game.LoginFailCallBack", "Game.PayFailCallBack"), received());

        init(channel);
        channel.SdkLogin();
        channel.PayWithAmount("6", "bill-1", "Gems", "role-7", "zone-3", "gem60", "{}");
        // idle drains the main looper, so any hook the base posted there has run before calls is
        // read.
        idle();
        assertEquals(Arrays.asList("login", "pay 6 bill-1 Gems role-7 zone-3 gem60 {}"), channel.calls);

        channel.NotifyLoginResult(SGSdkBaseActivity.TaskResultType.SUCCESS, channel.new SGUserInfo("u1", "Nick"));
        // A success with null user info is reported as a login failure, the same as a cancel.
        channel.NotifyLoginResult(SGSdkBaseActivity.TaskResultType.SUCCESS, null);
        channel.NotifyLoginResult(SGSdkBaseActivity.TaskResultType.CANCEL, null);
        channel.NotifyPayResult(SGSdkBaseActivity.TaskResultType.SUCCESS);
        channel.NotifyPayResult(SGSdkBaseActivity.TaskResultType.FAIL);
        // Index 4 skips the two failures and the two init messages logged earlier, which leaves
        // the five results in order.
        assertEquals(Arrays.asList("Game.LoginSuccessCallBack {\"uid\":\"u1\",\"nickName\":\"Nick\"}",
                "Game.LoginFailCallBack", "Game.LoginFailCallBack", "Game.PaySuccessCallBack",
                "Game.PayFailCallBack"), received().subList(4, 9));
    }

    @Test
    public void logoutReachesTheGameOnlyInCallBackMode() throws Exception {
        start(Host.NO_SERVER, false).NotifyLogoutSuccess();
        assertEquals(Arrays.asList("Game.LogoutCallBack"), received());
        logoutMode = SGSdkBaseActivity.SdkLogoutMethodMode.INSTANT_RETURN;
        // In INSTANT_RETURN mode the second activity's logout adds nothing, so the log still holds
        // the one line from the first.
        start(Host.NO_SERVER, false).NotifyLogoutSuccess();
        assertEquals(1, received().size());
    }

    @Test
    public void backShowsItsOwnQuitMenu() throws Exception {
        Channel channel = start(Host.NO_SERVER, false);
        // Host sends the game's back-key message twice, cancelling and then confirming, and each
        // reaches onBackKeyPressed; that gives two "back" entries.
        Host.assertQuitMenu(channel, "是否要退出?", "退出", "取消");
        assertEquals(Arrays.asList("back", "back"), channel.calls);
    }

    @Test
    public void theSplashShowsOneImageAndProgressGoneOnHide() throws Exception {
        Channel channel = start(Host.NO_SERVER, false);
        channel.Game_ShowSplashScreen();
        idle();
        ViewGroup content = channel.findViewById(android.R.id.content);
        View image = content.findViewWithTag("djsg_imageview");
        View bar = content.findViewWithTag("djsg_progressbar");
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        channel.Game_SplahScreenProgress(0.5f);
        idle();
        // The progress fraction is scaled so that 0.5 reads as 500 on the bar.
        assertEquals(500, ((android.widget.ProgressBar) bar).getProgress());

        channel.Game_HideSplashScreen();
        idle();
        // The views are held from before the hide because the image is removed from the content
        // and can no longer be found by its tag.
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(content.findViewWithTag("djsg_imageview"));
        // Showing, moving and hiding the splash send nothing to the game.
        assertTrue(received().isEmpty());
    }

    @Test
    public void anUpdateShowsOnceLoginAndTheCheckHaveFinishedAndCancelLetsLoginGoOn() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        Channel channel = startWithUpdate(RuntimeEnvironment.getApplication().getPackageName(), "1.0", false,
                gate);
        channel.SdkLogin();
        idle();
        channel.NotifyLoginResult(SGSdkBaseActivity.TaskResultType.SUCCESS, channel.new SGUserInfo("u1", "Nick"));
        // Login has succeeded, but the gate still holds the check's answer, so no update is shown
        // yet.
        assertNull(dialog());
        gate.countDown();
        // Opening the gate lets the check finish, and the update then shows without another login.
        waitFor("the update dialog", () -> dialog() != null);
        AlertDialog update = dialog();
        assertEquals(DESC, shadowOf(update).getMessage());
        click(update, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(update.isShowing());

        // Cancel did not block login: the next SdkLogin reaches the hook again.
        channel.SdkLogin();
        idle();
        assertEquals(Arrays.asList("login", "login"), channel.calls);
    }

    @Test
    public void anUpdateShowsAtLoginOnceTheCheckHasFinished() throws Exception {
        Channel channel = startWithUpdate(RuntimeEnvironment.getApplication().getPackageName(), "1.0", false,
                new CountDownLatch(0));
        // hasCheckFinish is a public field of the base; it is polled until the check has run.
        waitFor("the update check", () -> channel.hasCheckFinish);
        // With the check already done, the login result itself brings up the update.
        channel.NotifyLoginResult(SGSdkBaseActivity.TaskResultType.SUCCESS, channel.new SGUserInfo("u1", "Nick"));
        assertEquals(DESC, shadowOf(dialog()).getMessage());
    }

    @Test
    public void aForcedUpdateTakesLoginsPlaceAndDownloadOpensItsUrl() throws Exception {
        Channel channel = startWithUpdate(RuntimeEnvironment.getApplication().getPackageName(), "1.0", true,
                new CountDownLatch(0));
        waitFor("the update check", () -> channel.hasCheckFinish);
        channel.SdkLogin();
        idle();
        // The forced update shows in place of login, so the hook never runs.
        assertTrue(channel.calls.isEmpty());
        Host.assertForcedUpdate(channel, dialog());
    }

    @Test
    public void noUpdateForAnotherPackageOrAnotherVersion() throws Exception {
        // One case serves another package at 1.0, the other serves this app's own package at 2.0;
        // neither should offer an update.
        for (String[] entry : new String[][] {{"com.example.other", "1.0"},
                {RuntimeEnvironment.getApplication().getPackageName(), "2.0"}}) {
            Channel channel = startWithUpdate(entry[0], entry[1], true, new CountDownLatch(0));
            waitFor("the update check", () -> channel.hasCheckFinish);
            channel.SdkLogin();
            idle();
            channel.NotifyLoginResult(SGSdkBaseActivity.TaskResultType.SUCCESS, channel.new SGUserInfo("u", "n"));
            assertEquals(Arrays.asList("login"), channel.calls);
            assertNull(dialog());
            // Stopped on each round so the next startWithUpdate can put a new server in the field.
            server.stop(0);
        }
    }

    @Test
    public void anHttpRequestAnswersOnTheMainThreadWithItsUserData() throws Exception {
        final Channel channel = start(Host.NO_SERVER, false);
        // listener::accept adapts the test's BiConsumer to the base's listener type.
        Host.assertHttpRequestAnswers((request, userData, listener) -> channel.ExecuteHttpRequest(request,
                SGSdkBaseActivity.SdkHttpRequestMode.http, listener::accept, userData));
    }

    @Test
    public void aFileFromTheServerIsWrittenToUpdateApk() throws Exception {
        // SGSdkBaseActivity.class is passed because Host looks up getFileFromServer as a static
        // method on that class.
        Host.assertFileFromServer(start(Host.NO_SERVER, false), SGSdkBaseActivity.class);
    }
}
