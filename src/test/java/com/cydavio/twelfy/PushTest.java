/*
 * Delivers push messages to GcmService with the RECEIVE action and reads the notification it posts
 * under id 1. A message carries a game id and a JSON list of per-language texts, and the stored
 * language setting picks the text shown. One test follows a tap through LaunchActivity into
 * MainActivity until the page is told to join and start the game. Another checks that a new push
 * token reaches both the settings and the live page.
 */
package com.cydavio.twelfy;

import static com.cydavio.twelfy.Driver.idle;
import static com.cydavio.twelfy.Driver.page;
import static com.cydavio.twelfy.Driver.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydavio.twelfy.app.AndroidUtilities;
import com.cydavio.twelfy.app.SettingControl;
import com.cydavio.twelfy.app.service.GcmService;
import com.cydavio.twelfy.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push notifications and new push tokens, delivered to the service as Firebase does. */
@RunWith(HostRunner.class)
@Config(shadows = PageShadow.class)
public class PushTest {
    /**
     * Entries are keyed by l, the language code, with t shown as the title and b as the text.
     */
    private static final String TRANSLATIONS = "[{\"l\":\"az\",\"t\":\"Oyun\",\"b\":\"Başlayır\"},{\"l\":\"en\",\"t\":\"Game\",\"b\":\"Starting\"}]";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification deliver(Intent message) {
        // The RECEIVE action is what makes handleIntent treat the intent as an incoming message
        // whose extras are its data.
        Robolectric.setupService(GcmService.class).handleIntent(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void pushShowsTheStoredLanguagesTextAndTappingJoinsTheGame() {
        // With "en" stored, the second entry is chosen.
        SettingControl.getMainSettings(app).edit().putString(SettingControl.MainParameters.LANGUAGE_KEY.name(), "en").apply();
        Notification notification = deliver(new Intent().putExtra("game_id", "42").putExtra("translations", TRANSLATIONS));

        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starting", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_twelfy, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.main), notification.color);
        // The intro sound is checked on the notification's channel.
        assertEquals(AndroidUtilities.getResourceUri(R.raw.sfx_intro), notifications.getNotificationChannel(notification.getChannelId()).getSound());

        // The tap intent carries the game id under "gameId", not under the push key "game_id".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("42", tap.getStringExtra("gameId"));
        // Scripts only run once loading finishes, so onPageFinished is called by hand and the
        // looper is idled.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
        MainActivity activity = startMain(shadowOf(launcher).getNextStartedActivity()).get();
        page(activity).getWebViewClient().onPageFinished(Driver.webView(activity), "https://view.quizapp.example");
        idle();
        // Join and start are sent together, in that order, as a single script.
        assertTrue(page(activity).scripts.contains("window.joinGame(\"42\"); window.startGame(\"42\");"));
    }

    @Test
    public void languageDefaultsToAzAndAPushWithoutDataOrMatchIsBlankAndCarriesNoEarlierGame() {
        // With no language stored, "az" is used, so the title is "Oyun".
        assertEquals("Oyun", deliver(new Intent().putExtra("game_id", "7").putExtra("translations", TRANSLATIONS)).extras.getString(Notification.EXTRA_TITLE));

        SettingControl.getMainSettings(app).edit().putString(SettingControl.MainParameters.LANGUAGE_KEY.name(), "ru").apply();
        // A stored language with no matching entry, or a push with no data, gives an empty title.
        // The tap intent then holds no gameId, even though an earlier push in this test carried
        // one.
        assertEquals("", deliver(new Intent().putExtra("translations", TRANSLATIONS)).extras.getString(Notification.EXTRA_TITLE));
        Notification blank = deliver(new Intent());
        assertEquals("", blank.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, shadowOf(blank.contentIntent).getSavedIntent().getStringExtra("gameId"));
    }

    @Test
    public void newTokenIsStoredAndGivenToTheLivePage() {
        MainActivity activity = startMain(new Intent()).get();
        // The new token is kept in settings and written into the page's localStorage under
        // fcm_token. Idling runs the work posted to the main thread.
        Robolectric.setupService(GcmService.class).onNewToken("fcm-2");
        idle();
        assertEquals("fcm-2", SettingControl.getMainSettings(app).getString(SettingControl.MainParameters.FCM_TOKEN.name(), null));
        assertEquals("fcm-2", page(activity).localStorage.get("fcm_token"));
    }
}
