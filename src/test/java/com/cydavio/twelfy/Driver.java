package com.cydavio.twelfy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydavio.twelfy.app.AsyncExecutor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: MainActivity as the launcher opens it, the page's side of the bridge, the
 * app's queues run out, and the stand-in server's documents.
 */
public class Driver {
    /** Every MediaPlayer the app makes; each one's media is 200 ms long. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    /** The device's ANDROID_ID, which Robolectric leaves unset. */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    public static ActivityController<MainActivity> startMain(Intent intent) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.layoutMain)).getChildAt(0);
    }

    public static PageShadow page(MainActivity activity) {
        return Shadow.extract(webView(activity));
    }

    /** Calls Android.postMessage as the page does, on the web view's bridge thread. */
    public static void bridge(MainActivity activity, String action, String data) throws Exception {
        String json = new JSONObject().put("action", action).put("data", data).toString();
        Object android = page(activity).getJavascriptInterface("Android");
        Thread thread = new Thread(() -> ((MainActivity) android).postMessage(json), "JavaBridge");
        thread.start();
        thread.join();
        idle();
    }

    /** The system's answer to the activity's pending permission request, delivered as Android does. */
    public static void answerPermissions(Activity activity, int... results) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] permissions = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread's work, waits for what that left on the network queue, then runs its answer. */
    public static void drainNetwork() throws InterruptedException {
        idle();
        CountDownLatch latch = new CountDownLatch(1);
        AsyncExecutor.networkAndListQueue.postRunnable(latch::countDown);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        idle();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last player that took this raw sound, or null. */
    public static MediaPlayer player(int rawId) {
        DataSource sound = DataSource.toDataSource("android.resource://com.cydavio.twelfy/" + rawId);
        MediaPlayer last = null;
        for (MediaPlayer player : players) {
            if (sound.equals(shadowOf(player).getDataSource())) {
                last = player;
            }
        }
        return last;
    }

    /** A request to the stand-in server; returns the body. */
    public static String serve(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
