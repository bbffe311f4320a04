/*
 * Runs app code that calls the game's HTTP endpoints against answers set with Driver.serve.
 * Background work is waited out with drainNetwork or await before the results are checked. It
 * covers the site version check when a page finishes loading, language data sync, the resumable
 * file downloader and its listener, and the connectivity receiver with its internet probe.
 */
package com.cydavio.twelfy;

import static com.cydavio.twelfy.Driver.await;
import static com.cydavio.twelfy.Driver.drainNetwork;
import static com.cydavio.twelfy.Driver.idle;
import static com.cydavio.twelfy.Driver.page;
import static com.cydavio.twelfy.Driver.serve;
import static com.cydavio.twelfy.Driver.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cydavio.twelfy.app.ApplicationLoader;
import com.cydavio.twelfy.app.FileDownloader;
import com.cydavio.twelfy.app.LanguageSync;
import com.cydavio.twelfy.app.SettingControl;
import com.cydavio.twelfy.app.StaticReceiver;
import com.cydavio.twelfy.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What talks to the game's servers, answered by the stand-in. */
@RunWith(HostRunner.class)
@Config(shadows = PageShadow.class)
public class ServerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app code reads, so tests can seed stored versions and read back
     * what was saved.
     */
    private final SharedPreferences settings = SettingControl.getMainSettings(app);

    @Test
    public void aHigherSiteVersionIsStoredAndReloadsThePageAnEqualOneDoesNothing() throws Exception {
        serve("PUT", "https://api.quizapp.example/storage/versions.json", "{\"site_version\": 7}");
        // The stored version 6 is below the served 7.
        settings.edit().putInt(SettingControl.MainParameters.LAST_SITE_VERSION.name(), 6).apply();
        MainActivity activity = startMain(new Intent()).get();
        PageShadow page = page(activity);
        // Both pages get the same login token, so the stored version is the only difference
        // between the two runs.
        page.localStorage.put("login_token", "token-1");

        // The check starts when loading finishes. drainNetwork waits until its network work is
        // done.
        page.getWebViewClient().onPageFinished(Driver.webView(activity), "https://view.quizapp.example");
        drainNetwork();
        // Since 7 is greater than 6, 7 is stored, the cache is cleared and the page reloads once.
        // The second activity then finds 7 equal to 7 and does neither.
        assertEquals(7, settings.getInt(SettingControl.MainParameters.LAST_SITE_VERSION.name(), 0));
        assertTrue(page.wasClearCacheCalled());
        assertEquals(1, page.getReloadInvocations());

        MainActivity second = startMain(new Intent()).get();
        page(second).localStorage.put("login_token", "token-1");
        page(second).getWebViewClient().onPageFinished(Driver.webView(second), "https://view.quizapp.example");
        drainNetwork();
        assertFalse(page(second).wasClearCacheCalled());
        assertEquals(0, page(second).getReloadInvocations());
    }

    @Test
    public void languageSyncDownloadsANewerVersionAndOtherwiseHandsBackTheStoredOne() throws Exception {
        serve("PUT", "https://lang-sync.example/api/lang-version.json", "{\"version\": 3}");
        serve("PUT", "https://lang-sync.example/api/translations", "{\"az\": {\"play\": \"Oyna\"}}");
        List<String> heard = new CopyOnWriteArrayList<>();
        LanguageSync languageSync = new LanguageSync(app);

        // With nothing stored, version 3 counts as newer. The callback gets the downloaded data
        // with true, and that data is saved under LAST_LANGUAGE_DATA.
        languageSync.syncLanguages((data, hasNewVersion) -> heard.add(hasNewVersion + " " + data));
        await(() -> heard.size() == 1);
        assertEquals("true {\"az\": {\"play\": \"Oyna\"}}", heard.get(0));
        assertEquals("{\"az\": {\"play\": \"Oyna\"}}", settings.getString(LanguageSync.MainParameters.LAST_LANGUAGE_DATA.name(), null));

        // The translations change but the version stays 3. The callback gets false and the stored
        // data, not "{}", so translations are only fetched when the version rises.
        serve("PUT", "https://lang-sync.example/api/translations", "{}");
        languageSync.syncLanguages((data, hasNewVersion) -> heard.add(hasNewVersion + " " + data));
        await(() -> heard.size() == 2);
        assertEquals("false {\"az\": {\"play\": \"Oyna\"}}", heard.get(1));
    }

    @Test
    public void fileDownloaderWritesResumesFailsAndCancelsReportingOnTheUiThread() throws Exception {
        // A 10-byte body, so a full download reports 10/10.
        serve("PUT", "https://api.quizapp.example/files/a.bin", "0123456789");
        startMain(new Intent());
        File file = new File(app.getCacheDir(), "a.bin");
        List<String> heard = new CopyOnWriteArrayList<>();
        FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
            public void onProgressChanged(long current, long totalLength) {
                // Progress off the main looper gets a marker, which would break the exact list
                // comparisons below.
                heard.add(current + "/" + totalLength + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
            }

            public void onDownloadFinished(FileDownloader.Status status, String errorMessage) {
                heard.add(status.name());
            }
        };
        FileDownloader downloader = new FileDownloader("https://api.quizapp.example/files/a.bin", file.getPath());
        downloader.setDownloadListener(listener);
        downloader.download();
        await(() -> heard.contains("SUCCESS"));
        assertEquals("[10/10, SUCCESS]", heard.toString());
        assertEquals("0123456789", Files.readString(file.toPath()));

        // The file is cut to 4 bytes and the download resumes from offset 4. The total is still 10
        // and the file ends complete, so only bytes 4 to 9 were added.
        Files.writeString(file.toPath(), "0123");
        heard.clear();
        downloader.download(4);
        await(() -> heard.contains("SUCCESS"));
        assertEquals("[10/10, SUCCESS]", heard.toString());
        assertEquals("0123456789", Files.readString(file.toPath()));

        heard.clear();
        // A missing file reports FAILURE alone, with no progress call before it.
        FileDownloader missing = new FileDownloader("https://api.quizapp.example/files/missing.bin", file.getPath());
        missing.setDownloadListener(listener);
        missing.download();
        await(() -> heard.size() == 1);
        assertEquals("FAILURE", heard.get(0));

        heard.clear();
        // 16 << 20 is 16,777,216 bytes, enough for the download to still be running when the first
        // progress arrives and cancel is called.
        serve("PUT", "https://api.quizapp.example/files/big.bin", "0".repeat(16 << 20));
        FileDownloader big = new FileDownloader("https://api.quizapp.example/files/big.bin", file.getPath());
        big.setDownloadListener(listener);
        big.download();
        await(() -> !heard.isEmpty());
        big.cancel();
        // The sleep gives the worker time to see the cancel, and idle delivers the listener calls
        // posted to the main thread. Progress entries vary in number and are dropped, leaving
        // CANCELLED as the only status.
        Thread.sleep(500);
        idle();
        heard.removeIf(entry -> entry.contains("/"));
        assertEquals("[CANCELLED]", heard.toString());
    }

    @Test
    public void connectivityReceiverUpdatesTheStateAndInternetNeedsA2xx() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<Object> heard = new CopyOnWriteArrayList<>();
        // No network info for the mobile type counts as offline. That state is stored on
        // ApplicationLoader and passed to the receiver's callback.
        app.registerReceiver(new StaticReceiver.ConnectivityReceiver(heard::add), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(StaticReceiver.ConnectivityReceiver.ConnectionState.OFFLINE, ApplicationLoader.connectionState);
        assertEquals(List.of(StaticReceiver.ConnectivityReceiver.ConnectionState.OFFLINE), heard);

        heard.clear();
        // The probe answers true while its address is served and false once the answer is removed.
        // The answer is then put back with an empty body.
        StaticReceiver.ConnectivityReceiver.hasInternetConnection(heard::add);
        await(() -> heard.size() == 1);
        serve("DELETE", "https://google.com/", null);
        StaticReceiver.ConnectivityReceiver.hasInternetConnection(heard::add);
        await(() -> heard.size() == 2);
        serve("PUT", "https://google.com/", "");
        assertEquals(List.of(true, false), heard);
    }
}
