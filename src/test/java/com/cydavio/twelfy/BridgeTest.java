/*
 * Robolectric tests of what MainActivity does when the page posts bridge messages, plus the page's
 * file input. Driver.bridge sends each message as a JSON action and data string on a thread named
 * JavaBridge, then idles the main looper. Results are read from intents the shadow activity
 * recorded, views, dialogs, media player shadows, settings and the scripts the page received.
 * Native graphics mode lets the photo test encode and decode real bitmaps. Work that ends on other
 * threads, such as image decoding or upload, is waited on with Driver.await, which polls and idles
 * until a condition holds or about 20 s pass.
 */
package com.cydavio.twelfy;

import static com.cydavio.twelfy.Driver.await;
import static com.cydavio.twelfy.Driver.bridge;
import static com.cydavio.twelfy.Driver.idle;
import static com.cydavio.twelfy.Driver.page;
import static com.cydavio.twelfy.Driver.player;
import static com.cydavio.twelfy.Driver.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.canhub.cropper.CropImageView;
import com.cydavio.twelfy.app.SettingControl;
import com.cydavio.twelfy.host.HostRunner;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The page's calls on the bridge, and its file input. */
@RunWith(HostRunner.class)
@Config(shadows = PageShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each call pops the next started intent that has not been read yet, so the calls must come in
     * the order the actions ran.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksAndSharingOpenTheirIntents() throws Exception {
        MainActivity activity = startMain(new Intent()).get();
        // DOWNLOAD_NEW_VERSION takes a bare URL as its data, not JSON, and opens it with
        // ACTION_VIEW.
        bridge(activity, "DOWNLOAD_NEW_VERSION", "https://quizapp.example/twelfy.apk");
        Intent download = next(activity);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://quizapp.example/twelfy.apk", download.getDataString());
        // Email and chat actions take JSON with a to field. Email becomes a mailto Uri with to as
        // a query parameter; chat becomes a send link with the number as the phone parameter.
        bridge(activity, "SEND_TO_EMAIL", "{\"to\":\"help@quizapp.example\"}");
        assertEquals("mailto:?to=help@quizapp.example", next(activity).getDataString());
        bridge(activity, "SEND_TO_WHATSAPP", "{\"to\":\"994500000000\"}");
        assertEquals("https://api.whatsapp.com/send?phone=994500000000", next(activity).getDataString());
        // SHARE_APP wraps an intent in a chooser, and the shared URL is that wrapped intent's
        // EXTRA_TEXT.
        bridge(activity, "SHARE_APP", "{\"url\":\"https://quizapp.example/share\"}");
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://quizapp.example/share", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pickedPhotoIsCompressedCroppedAndUploaded() throws Exception {
        MainActivity activity = startMain(new Intent()).get();
        PageShadow page = page(activity);
        // The page's localStorage holds a login token and a device id before the pick, as a
        // logged-in page's would.
        page.localStorage.put("login_token", "token-1");
        page.localStorage.put("device_id", "device-1");
        bridge(activity, "PICK_PHOTO", "");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        // The test builds a 1600 × 800 red JPEG and then tags it ROTATE_90. The tag is written
        // after compress, because compress writes no orientation of its own.
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream output = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Returning the file Uri as the pick's result makes the app load the image into the crop
        // view. That finishes off the test thread, so await waits until the view has an image
        // rectangle.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImageView cropImageView = activity.findViewById(R.id.cropImageView);
        await(() -> cropImageView.getWholeImageRect() != null);
        // After the 90° turn the image is 800 × 1600. Fitting the long side into 1024 scales it by
        // 0.64, which gives 512 × 1024.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutCropImage).getVisibility());
        // Turned by its EXIF orientation, then fitted into 1024.
        assertEquals(new Rect(0, 0, 512, 1024), cropImageView.getWholeImageRect());

        // Crop hides the layer at once, as INVISIBLE rather than GONE. The crop result is then
        // uploaded in the background.
        activity.findViewById(R.id.btnCrop).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutCropImage).getVisibility());
        // A successful upload shows up as a pickImageFromPlatform call whose argument is the
        // file's address in double quotes.
        await(() -> page.scripts.stream().anyMatch(script -> script.startsWith("window.pickImageFromPlatform(")));
        String script = page.scripts.stream().filter(s -> s.startsWith("window.pickImageFromPlatform(")).findFirst().get();
        // With one quoted value in the script, the regex keeps only its content. The escaped
        // slashes are then undone so that the address can be opened.
        String address = script.replaceAll(".*\"(.*)\".*", "$1").replace("\\/", "/");
        // The address must lie under the API's photo storage path.
        assertTrue(address.startsWith("https://api.quizapp.example/storage/photos/"));
        // Reading the upload back shows that it decodes as an image and is square.
        try (InputStream input = new URL(address).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(input);
            assertEquals(uploaded.getWidth(), uploaded.getHeight());
        }
        // The app deletes its .jpg cache files after the upload. await gives that background step
        // time, and fails if any remain.
        await(() -> app.getCacheDir().listFiles((dir, name) -> name.endsWith(".jpg")).length == 0);
    }

    @Test
    public void cancelAndBackCloseTheCropScreen() {
        MainActivity activity = startMain(new Intent()).get();
        View crop = activity.findViewById(R.id.layoutCropImage);
        crop.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.INVISIBLE, crop.getVisibility());
        crop.setVisibility(View.VISIBLE);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.INVISIBLE, crop.getVisibility());
    }

    @Test
    public void languageUpdateIsStored() throws Exception {
        MainActivity activity = startMain(new Intent()).get();
        // LANGUAGE_UPDATED stores its plain data string under LANGUAGE_KEY in the main settings.
        bridge(activity, "LANGUAGE_UPDATED", "en");
        assertEquals("en", SettingControl.getMainSettings(app).getString(SettingControl.MainParameters.LANGUAGE_KEY.name(), null));
    }

    @Test
    public void datePickersAnswerThePage() throws Exception {
        MainActivity activity = startMain(new Intent()).get();
        // PICK_CALENDAR_DATE shows a DatePickerDialog. DatePicker months count from 0, so
        // confirming month index 2, day 5 of 2024 gives the page '03/05/2024', month first.
        bridge(activity, "PICK_CALENDAR_DATE", "");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page(activity).scripts.contains("window.onCalendarDatePicked('03/05/2024');"));

        // A JS prompt whose message is date-picker is a second path: onJsPrompt returns true to
        // take it and shows a picker. The confirmed date fills the JsPromptResult as
        // year-month-day, so month index 11, day 31 gives 2024-12-31.
        JsPromptResult result = new JsPromptResult(answered -> { });
        assertTrue(page(activity).getWebChromeClient().onJsPrompt(Driver.webView(activity), "https://view.quizapp.example", "date-picker", "", result));
        DatePickerDialog prompt = (DatePickerDialog) ShadowDialog.getLatestDialog();
        prompt.updateDate(2024, 11, 31);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-12-31", result.getStringResult());
    }

    @Test
    public void soundsPlayTheirRawFileAndStopAndARingerSilenceNeedsHighPriority() throws Exception {
        MainActivity activity = startMain(new Intent()).get();
        // Sound ids 1 to 10 map in order to these raw files, so index id − 1 picks the expected
        // one.
        int[] sounds = {R.raw.sfx_1_bar_button_click, R.raw.sfx_2_click_to_answer, R.raw.sfx_3_correct_answer, R.raw.sfx_4_donq,
                R.raw.sfx_5_during_game, R.raw.sfx_6_payment_received, R.raw.sfx_7_background, R.raw.sfx_8_win,
                R.raw.sfx_9_tik_tok, R.raw.sfx_10_wrong_answer};
        // After each PLAY_AUDIO, the newest player for that sound must be started.
        for (int id = 1; id <= 10; id++) {
            bridge(activity, "PLAY_AUDIO", "{\"id\":" + id + "}");
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(sounds[id - 1])).getState());
        }
        // 7 plays on its own player, so stopping the other one leaves it playing.
        bridge(activity, "STOP_AUDIO", "{\"id\":3}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.sfx_10_wrong_answer)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(R.raw.sfx_7_background)).getState());
        // Id 7 ends the background player as well.
        bridge(activity, "STOP_AUDIO", "{\"id\":7}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.sfx_7_background)).getState());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent, the last player for sound 8 is ended rather than started after a
        // normal request. The same request with highPriority true starts it.
        bridge(activity, "PLAY_AUDIO", "{\"id\":8}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.sfx_8_win)).getState());
        bridge(activity, "PLAY_AUDIO", "{\"id\":8,\"highPriority\":true}");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(R.raw.sfx_8_win)).getState());
    }

    @Test
    public void videoPlaysStopsPlaysAgainFollowsPauseAndShowsTheCountdown() throws Exception {
        ActivityController<MainActivity> controller = startMain(new Intent());
        MainActivity activity = controller.get();
        View layer = activity.findViewById(R.id.layoutVideoPlayer);
        // PLAY_VIDEO shows the video layer and gives the URL to the PlayerView's player, which is
        // set to play when ready at full volume.
        bridge(activity, "PLAY_VIDEO", "{\"url\":\"https://cdn.quizapp.example/q1.mp4\"}");
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals("https://cdn.quizapp.example/q1.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertEquals(1f, player.getVolume(), 0);

        // STOP_VIDEO hides the layer and leaves the player idle.
        bridge(activity, "STOP_VIDEO", "");
        assertEquals(View.INVISIBLE, layer.getVisibility());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent, the next video still shows and loads, but its volume is 0.
        bridge(activity, "PLAY_VIDEO", "{\"url\":\"https://cdn.quizapp.example/q2.mp4\"}");
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals("https://cdn.quizapp.example/q2.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(0f, player.getVolume(), 0);

        // Pausing the activity turns playWhenReady off, and resuming turns it back on; each change
        // is checked after idle runs the posted work.
        controller.pause();
        idle();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        idle();
        assertTrue(player.getPlayWhenReady());

        // UPDATE_COUNTDOWN writes the number as text into the countdown view, so 5 becomes "5".
        bridge(activity, "UPDATE_COUNTDOWN", "{\"countdown\":5}");
        assertEquals("5", ((TextView) activity.findViewById(R.id.textVideoCountdown)).getText().toString());
    }

    @Test
    public void smsConsentGivesThePageTheFirstFourDigits() throws Exception {
        MainActivity activity = startMain(new Intent()).get();
        // START_OTP_RECEIVER registers for the SMS-retrieved broadcast. A success status with a
        // consent intent inside is what the app acts on.
        bridge(activity, "START_OTP_RECEIVER", "");
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        // Heard only from a sender with Play services' permission.
        activity.sendBroadcast(retrieved);
        idle();
        // The broadcast without the permission starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Once the app holds the send permission, the same broadcast gets through, and the app
        // starts the consent intent for a result.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(retrieved);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), started.intent.getAction());

        // The app takes the first four digits that stand in a row in the message. In "Kod 12 48213
        // 7777", 12 is too short, so 4821 from 48213 goes to the page.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Kod 12 48213 7777"));
        idle();
        assertTrue(page(activity).scripts.contains("window.autoOtp('4821');"));
        int scripts = page(activity).scripts.size();
        // "123" has only three digits in a row, so nothing is sent and the script count stays the
        // same.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Kod yoxdur 123"));
        idle();
        assertEquals(scripts, page(activity).scripts.size());
    }

    @Test
    public void webFileInputGetsThePickedFileOrNull() {
        MainActivity activity = startMain(new Intent()).get();
        WebChromeClient chrome = page(activity).getWebChromeClient();
        Uri[][] given = new Uri[2][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The wrapper stores the page's callback, starts a chooser for a result and returns true.
        // The picked Uri then reaches the callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(Driver.webView(activity), uris -> given[0] = uris, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, given[0]);

        // given[1] starts non-null, so the null checked after the cancel must have come from the
        // callback.
        given[1] = new Uri[0];
        chrome.onShowFileChooser(Driver.webView(activity), uris -> given[1] = uris, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data gives the callback null instead of an array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(given[1]);
    }
}
