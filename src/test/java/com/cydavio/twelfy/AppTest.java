/*
 * Robolectric tests of the app's start-up and lifecycle, run with HostRunner and with PageShadow
 * on the web view. Each test opens MainActivity through Driver.startMain and drives it through the
 * page's shadow, which exposes loaded URLs, run scripts, localStorage and clients. The tests then
 * check what the app left behind: started intents, toasts, dialogs, media player states and stored
 * values. Driver.idle follows each lifecycle step or callback, so work the app queued on the main
 * looper has run before the asserts.
 */
package com.cydavio.twelfy;

import static com.cydavio.twelfy.Driver.bridge;
import static com.cydavio.twelfy.Driver.idle;
import static com.cydavio.twelfy.Driver.page;
import static com.cydavio.twelfy.Driver.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.cydavio.twelfy.app.AdvancedWebView;
import com.cydavio.twelfy.app.ApplicationLoader;
import com.cydavio.twelfy.app.CryptUtils;
import com.cydavio.twelfy.app.PermissionManager;
import com.cydavio.twelfy.app.SettingControl;
import com.cydavio.twelfy.app.StaticReceiver;
import com.cydavio.twelfy.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Launch, offline start, main screen, first page load, leave and return. */
@RunWith(HostRunner.class)
@Config(shadows = PageShadow.class)
public class AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // The flag is static and keeps its value across tests in one JVM, so each test resets it
        // to false, as a new process would start.
        PermissionManager.hasRequested = false;
    }

    @Test
    public void launchOpensMainActivityWithTheGameId() throws Exception {
        // The launch intent carries gameId "42". LaunchActivity copies every extra into the
        // MainActivity intent, so the same value must come out on the started intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("gameId", "42");
        // setup runs create through resume. LaunchActivity starts MainActivity and finishes inside
        // onCreate, so both effects are visible as soon as this returns.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();

        // Robolectric records started intents instead of launching them; this pops the one
        // LaunchActivity sent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("gameId"));
        assertTrue(launcher.isFinishing());
        // Building the activity also creates the Application, whose static fields are checked
        // here. They are the context, a main handler, a background handler whose looper runs on
        // another thread than the test's, and a connection state of MOBILE_DATA, Robolectric's
        // default active network.
        assertEquals(app, ApplicationLoader.context);
        assertNotNull(ApplicationLoader.applicationHandler);
        assertFalse(ApplicationLoader.applicationBgHandler.getLooper().isCurrentThread());
        assertEquals(StaticReceiver.ConnectivityReceiver.ConnectionState.MOBILE_DATA, ApplicationLoader.connectionState);
        // FirebaseMessaging queues the topic operation it was asked for.
        Driver.await(() -> app.getSharedPreferences("com.google.android.gms.appid", 0)
                .getString("topic_operation_queue", "").contains("S!global"));
    }

    @Test
    public void offlineStartToastsAndFinishes() {
        // Clearing the mobile network's info leaves the activity offline at create. During setup
        // it shows the toast below and finishes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MainActivity activity = startMain(new Intent()).get();

        assertEquals("Aktiv internet bağlantısı yoxdur", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenLoadsThePageHidesTheLoadingLayerAndAsksForNotifications() {
        // No time has passed yet, so the loading layer is still visible and the intro sound is
        // playing.
        MainActivity activity = startMain(new Intent()).get();
        PageShadow page = page(activity);
        assertTrue(Driver.webView(activity) instanceof AdvancedWebView);
        // The first load goes to the view host. The activity itself is registered as the Android
        // interface, and JavaScript and DOM storage are on, which the bridge and the localStorage
        // reads need.
        assertEquals("https://view.quizapp.example", page.getLastLoadedUrl());
        assertEquals(activity, page.getJavascriptInterface("Android"));
        assertTrue(Driver.webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(Driver.webView(activity).getSettings().getDomStorageEnabled());
        View loading = activity.findViewById(R.id.layoutLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Driver.player(R.raw.sfx_intro)).getState());

        // Advancing the main looper by 3.5 s runs the delayed step that hides the loading layer
        // and then requests POST_NOTIFICATIONS. This only shows that the delay is under 3500 ms,
        // not its exact length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, loading.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Denying the permission makes the app show both a toast and an alert dialog.
        Driver.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Oyun haqqında informasiya üçün bildirişlərə icazə verməlisiniz.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void firstPageLoadSendsAnAnonymousPageToAuthAndFillsLocalStorage() {
        // The token must be stored before start so that onPageFinished can copy it into the page's
        // localStorage.
        SettingControl.getMainSettings(app).edit().putString(SettingControl.MainParameters.FCM_TOKEN.name(), "fcm-1").apply();
        MainActivity activity = startMain(new Intent().putExtra("gameId", "42")).get();
        PageShadow page = page(activity);

        // The test calls the client's onPageFinished for the root page itself, and idle runs what
        // that posted. The page moves to /auth and gets the MD5 of ANDROID_ID, the FCM token and
        // the version. joinGame and startGame then run with the gameId from the launch intent.
        page.getWebViewClient().onPageFinished(Driver.webView(activity), "https://view.quizapp.example");
        idle();
        assertEquals("https://view.quizapp.example/auth", page.getLastLoadedUrl());
        assertEquals(CryptUtils.md5(Driver.ANDROID_ID), page.localStorage.get("device_id"));
        assertEquals("fcm-1", page.localStorage.get("fcm_token"));
        assertEquals("1.0", page.localStorage.get("version"));
        assertTrue(page.scripts.contains("window.joinGame(\"42\"); window.startGame(\"42\");"));

        // A second finish, on the /auth page, must run no further scripts. The count taken before
        // it proves nothing was added.
        int scripts = page.scripts.size();
        page.getWebViewClient().onPageFinished(Driver.webView(activity), "https://view.quizapp.example/auth");
        idle();
        assertEquals(scripts, page.scripts.size());
    }

    @Test
    public void leavingTellsThePageAndStopsSoundsAndALoggedInPageReloadsOnReturn() throws Exception {
        // The controller is kept so that the test can pause, stop and restart the same activity.
        ActivityController<MainActivity> controller = startMain(new Intent());
        MainActivity activity = controller.get();
        PageShadow page = page(activity);
        // Sound 7 is played so that leaving has a background player to end.
        bridge(activity, "PLAY_AUDIO", "{\"id\":7}");
        MediaPlayer background = Driver.player(R.raw.sfx_7_background);

        // Pause and stop tell the page handleDownApp and release the background player; a shadow
        // state of END means release was called.
        controller.pause().stop();
        idle();
        assertTrue(page.scripts.contains("window.handleDownApp();"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(background).getState());
        // With no login_token in localStorage, coming back does not reload the page.
        controller.start();
        idle();
        assertEquals(0, page.getReloadInvocations());

        // Once the page holds a login_token, exactly one stop/start cycle gives exactly one
        // reload.
        page.localStorage.put("login_token", "token-1");
        controller.stop().start();
        idle();
        assertEquals(1, page.getReloadInvocations());

        // The app takes back presses itself, so the activity is not finishing afterwards.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        // This chrome client is the wrapper that AdvancedWebView set, which passes permission
        // requests on to the app's client. After idle, that client has granted video capture for
        // the page's origin.
        WebChromeClient chrome = page.getWebChromeClient();
        String[] granted = new String[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://view.quizapp.example"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources[0]; }
            public void deny() { }
        });
        idle();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        chrome.onConsoleMessage(new ConsoleMessage("ready", "main.js", 7, ConsoleMessage.MessageLevel.LOG));
        assertEquals("ready at 7", ShadowLog.getLogsForTag("WEB_VIEW_CONSOLE").get(0).msg);
    }
}
