/*
 * Hosts a web game in one WebView and links it to native Android features. onCreate keeps the
 * instance in a static field and builds the screen. When the first page finishes loading, device,
 * token and version values are written into the page's localStorage, and a remote site version
 * decides whether the web cache is cleared. The page calls back through postMessage, whose actions
 * open intents, play sounds and video, pick and crop a profile photo, or start SMS one-time-code
 * consent. Results go back to the page through evaluateJavascript calls on window functions, and
 * lifecycle callbacks pause video, stop sounds and mark the page for reload.
 */
package com.cydavio.twelfy;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.canhub.cropper.CropImageView;
import com.cydavio.twelfy.app.AdvancedWebView;
import com.cydavio.twelfy.app.AndroidUtilities;
import com.cydavio.twelfy.app.ApiUtils;
import com.cydavio.twelfy.app.ApplicationLoader;
import com.cydavio.twelfy.app.AsyncExecutor;
import com.cydavio.twelfy.app.AudioUtils;
import com.cydavio.twelfy.app.CryptUtils;
import com.cydavio.twelfy.app.FileUtils;
import com.cydavio.twelfy.app.HttpRequest;
import com.cydavio.twelfy.app.ImageCompressor;
import com.cydavio.twelfy.app.LogHelper;
import com.cydavio.twelfy.app.PermissionListener;
import com.cydavio.twelfy.app.PermissionManager;
import com.cydavio.twelfy.app.SettingControl;
import com.cydavio.twelfy.app.StaticReceiver;
import com.cydavio.twelfy.app.StorageUtils;
import com.cydavio.twelfy.app.dto.JavascriptMessage;
import com.cydavio.twelfy.app.dto.PlayStopAudioData;
import com.cydavio.twelfy.app.dto.PlayStopVideoData;
import com.cydavio.twelfy.app.dto.SendToData;
import com.cydavio.twelfy.app.dto.ShareAppData;
import com.cydavio.twelfy.app.dto.UpdateCountdownData;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate and never cleared in this class, so it holds the most recently created
     * instance.
     */
    public static MainActivity activity;
    private AdvancedWebView webView;
    /**
     * mediaPlayer holds the latest short effect and backgroundMediaPlayer holds only the id 7
     * sound, so each one can be stopped without touching the other.
     */
    private MediaPlayer mediaPlayer, backgroundMediaPlayer;
    /**
     * Each instance takes its request codes from ApplicationLoader.getUniqueId, and
     * onActivityResult compares against them to route photo picker and SMS consent results.
     */
    private final int PHOTO_PICK_REQUEST = ApplicationLoader.getUniqueId();
    private final int SMS_CONSENT_REQUEST = ApplicationLoader.getUniqueId();
    private CropImageView cropImageView;
    private final HttpRequest httpRequest = new HttpRequest();
    /**
     * Compressed copy of the picked photo; it is replaced on each pick, gives the crop button its
     * file extension, and is deleted after a 2xx upload reply.
     */
    private File image;
    private LinearLayout layoutCropImage;
    /**
     * Guards onPageFinished so that localStorage seeding and the version check run for the first
     * finished page only; later loads, such as the redirect to the auth page, skip them.
     */
    private boolean loaded = false;
    private FrameLayout layoutMain, layoutVideoPlayer, layoutLoading;
    private ImageView imageRightEye, imageLeftEye;
    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    private TextView textVideoCountdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before init, so the static reference exists even when init closes the activity for
        // lack of a connection.
        activity = this;
        init();
    }

    private void init() {
        // The connection state is stored in ApplicationLoader before the offline check below reads
        // it.
        ApplicationLoader.connectionState = StaticReceiver.ConnectivityReceiver.getConnectionState(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().getRootView().setBackgroundColor(getResources().getColor(R.color.main));

        // With no connection, finishAffinity closes the task and init returns before any view or
        // the WebView is built, so fields such as webView stay null; evaluateJavascript checks for
        // that.
        if (ApplicationLoader.connectionState == StaticReceiver.ConnectivityReceiver.ConnectionState.OFFLINE) {
            Toast.makeText(this, "Aktiv internet bağlantısı yoxdur", Toast.LENGTH_LONG).show();
            finishAffinity();
            return;
        }

        layoutMain = findViewById(R.id.layoutMain);
        // Built in code and added at index 0 of layoutMain, so it is drawn below any child that
        // layoutMain already holds from the layout.
        webView = new AdvancedWebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // addView throws if the child already has a parent, so any earlier parent is detached
        // first.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        layoutMain.addView(webView, 0);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loaded) {
                    // evaluateJavascript returns the result JSON-encoded: a missing item comes
                    // back as the four-character text null, and a stored token comes back wrapped
                    // in double quotes.
                    evaluateJavascript("window.localStorage.getItem(\"login_token\");", token -> {
                        boolean isAnonymous = "null".equals(token);
                        if (isAnonymous) {
                            // Users with no token are sent to the auth page; the site version
                            // check runs in both cases.
                            AndroidUtilities.runOnUIThread(() -> webView.loadUrl("https://view.quizapp.example/auth"));
                        }
                        checkSiteVersion(isAnonymous);
                    });

                    // The ANDROID_ID is hashed with CryptUtils.md5 before it is stored, so the
                    // page and the photo upload header see only the hash.
                    @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure.ANDROID_ID
                    );
                    evaluateJavascript(String.format("window.localStorage.setItem(\"device_id\", \"%s\");", CryptUtils.md5(deviceId)));

                    // Passed as stored; when no token has been saved, the empty default is written
                    // into localStorage.
                    String fcmToken = SettingControl.getMainSettings(MainActivity.this).getString(SettingControl.MainParameters.FCM_TOKEN.name(), "");
                    evaluateJavascript(String.format("window.localStorage.setItem(\"fcm_token\", \"%s\");", fcmToken));

                    // A gameId extra on the launching intent makes the page join that game and
                    // then start it.
                    String gameId = getIntent().getStringExtra("gameId");
                    if (gameId != null) {
                        // JSONObject.quote wraps and escapes the id, so it is passed as a
                        // JavaScript string literal: for gameId abc the script becomes
                        // window.joinGame("abc"); window.startGame("abc");.
                        String quotedGameId = JSONObject.quote(gameId);
                        evaluateJavascript(String.format("window.joinGame(%s); window.startGame(%s);", quotedGameId, quotedGameId));
                    }

                    try {
                        // Reads versionName of this app's own package and stores it for the page.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        String version = pInfo.versionName;
                        evaluateJavascript(String.format("window.localStorage.setItem(\"version\", \"%s\");", version));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Set once every script has been queued; the scripts themselves run later on
                    // the WebView's thread.
                    loaded = true;
                }
            }

            // Fetches a JSON file on the network queue and compares its integer site_version with
            // the last value saved in settings. Example: saved 3 and remote 4 saves 4, then on the
            // UI thread clears the WebView cache including disk files and reloads; a remote value
            // of 3 or lower does nothing. A null response or malformed JSON leaves everything
            // unchanged.
            private void checkSiteVersion(boolean isAnonymous) {
                AsyncExecutor.networkAndListQueue.postRunnable(() -> {
                    final String url = "https://api.quizapp.example/storage/versions.json";
                    String response = httpRequest.getHttpData(url);
                    if (response != null) {
                        try {
                            int lastSiteVersion = SettingControl.getMainSettings(MainActivity.this).getInt(SettingControl.MainParameters.LAST_SITE_VERSION.name(), 0);
                            JSONObject responseJson = new JSONObject(response);
                            int siteVersion = responseJson.getInt("site_version");
                            if (siteVersion > lastSiteVersion) {
                                // The new value is saved before the reload, so a later check that
                                // sees the same remote value does not clear the cache again.
                                SettingControl.getMainSettings(MainActivity.this).edit().putInt(SettingControl.MainParameters.LAST_SITE_VERSION.name(), siteVersion).apply();
                                AndroidUtilities.runOnUIThread(() -> {
                                    LogHelper.e("WEB_SITE_UPDATED", "Site version: " + siteVersion);
                                    webView.clearCache(true);
                                    webView.reload();
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every resource the page requests is granted on the UI thread, and the user is
                // never prompted.
                MainActivity.this.runOnUiThread(() -> request.grant(request.getResources()));
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output goes to LogHelper with the script line number; returning true
                // marks the message as handled.
                LogHelper.e("WEB_VIEW_CONSOLE", consoleMessage.message() + " at " + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // A prompt whose message contains date-picker is answered by a native date dialog
                // instead of the default text prompt.
                if (message.contains("date-picker")) {
                    showDatePicker(result);
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            // Confirms the prompt with year-month-day, adding one to the zero-based month and
            // using no zero padding: month index 2 and day 5 in year Y give Y-3-5. Cancelling the
            // dialog cancels the prompt, so the page's prompt call gets null.
            private void showDatePicker(JsPromptResult result) {
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(MainActivity.this, android.R.style.Theme_Holo_Light_Dialog, (view, year, month, day) -> result.confirm(year + "-" + (month + 1) + "-" + day), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.getDatePicker().setSpinnersShown(true);
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.setOnCancelListener(cancelled -> result.cancel());
                dialog.show();
            }
        });

        webView.setScrollBarSize(0);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.clearHistory();
        // File and content access, DOM storage and databases are turned on; the localStorage reads
        // and writes in this class need DOM storage.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page audio and video start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // A fixed text zoom of 100 percent keeps page text from following the system font scale.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Page scripts see this activity as window.Android, and only methods marked
        // @JavascriptInterface, here postMessage, can be called.
        webView.addJavascriptInterface(MainActivity.this, "Android");
        webView.loadUrl("https://view.quizapp.example");

        layoutLoading = findViewById(R.id.layoutLoading);
        imageRightEye = findViewById(R.id.imageRightEye);
        imageLeftEye = findViewById(R.id.imageLeftEye);

        AudioUtils.playSound(R.raw.sfx_intro);

        // After 50 ms both eyes spin twice in a row: the first animation's end callback starts a
        // second one that has no follow-up.
        AndroidUtilities.runOnUIThread(() -> animateEyes(() -> animateEyes(null)), 50);
        // After 3.5 seconds the loading overlay is hidden and, on API 33 and up, notification
        // permission is requested; a denial shows a long toast.
        AndroidUtilities.runOnUIThread(() -> {
            layoutLoading.setVisibility(View.GONE);

            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                com.cydavio.twelfy.app.PermissionRequest permissionRequest = new com.cydavio.twelfy.app.PermissionRequest();
                permissionRequest.addPermission(Manifest.permission.POST_NOTIFICATIONS);
                permissionRequest.setPermissionListener(new PermissionListener() {
                    @Override
                    public void onAllNotGranted(List<String> deniedList, List<String> goToSettingsList) {
                        Toast.makeText(MainActivity.this, "Oyun haqqında informasiya üçün bildirişlərə icazə verməlisiniz.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAllGranted(boolean fromDialog) {
                    }

                    @Override
                    public void onDialogNotNow() {
                    }
                });
                PermissionManager.request(permissionRequest);
            }
        }, 3500);

        layoutCropImage = findViewById(R.id.layoutCropImage);

        cropImageView = findViewById(R.id.cropImageView);
        // The crop frame is held to a square.
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);

        Button btnCancel = findViewById(R.id.btnCancel);
        // Cancel hides the crop layer and drops the image from the view; the compressed file in
        // image stays until the next pick or a successful upload.
        btnCancel.setOnClickListener(view -> {
            layoutCropImage.setVisibility(View.INVISIBLE);
            cropImageView.clearImage();
        });

        Button btnCrop = findViewById(R.id.btnCrop);
        btnCrop.setOnClickListener(view -> {
            // getCroppedImage gives null when nothing is loaded, and then the click does nothing.
            Bitmap croppedBitmap = cropImageView.getCroppedImage();
            if (croppedBitmap != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality 100 JPEG bytes are buffered in memory, then written to a new cache file
                // that carries the compressed image's extension.
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                File croppedFile = FileUtils.getCachedFile(FileUtils.getFileExtension(image.getPath()));
                // A write failure is only printed, and the upload below still runs with whatever
                // the file holds.
                try (OutputStream output = new FileOutputStream(croppedFile)) {
                    bytes.writeTo(output);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The bitmap is recycled once its bytes are buffered, so it must not be used after
                // this line.
                croppedBitmap.recycle();
                layoutCropImage.setVisibility(View.INVISIBLE);
                cropImageView.clearImage();

                final String url = "https://api.quizapp.example/api/game/set-profile-photo";
                // Reads login_token and then device_id from localStorage in two nested callbacks
                // on the UI thread, because each value only arrives through its callback; the
                // request is built in the innermost one.
                AndroidUtilities.runOnUIThread(() -> evaluateJavascript("window.localStorage.getItem(\"login_token\");", token -> evaluateJavascript("window.localStorage.getItem(\"device_id\");", deviceId -> {
                    OkHttpClient client = new OkHttpClient();

                    LogHelper.e("FINEL_LENGTH", String.valueOf(croppedFile.length()));

                    // A multipart form with a single part named image that carries the cropped
                    // file as image/jpeg.
                    RequestBody body = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("image", croppedFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), croppedFile))
                            .build();

                    // Both values come back JSON-encoded, so their quotes are removed: a stored
                    // token abc arrives as "abc" and becomes Bearer abc.
                    String authToken = "Bearer " + token.replace("\"", "");
                    deviceId = deviceId.replace("\"", "");
                    Request request = new Request.Builder()
                            .url(url)
                            .header("Authorization", authToken)
                            .header("device-key", deviceId)
                            .post(body)
                            .build();

                    // enqueue runs the call on OkHttp's own threads, so the callbacks below run
                    // off the UI thread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx reply throws here, so the logging and both file deletions
                            // below are skipped for that reply.
                            if (!response.isSuccessful()) {
                                throw new IOException("Unexpected code " + response);
                            }

                            LogHelper.e("STATUS", String.valueOf(response.code()));
                            String bodyString = response.body().string();
                            LogHelper.e("RESPONSE", bodyString);
                            // Only a 200 passes the body to window.pickImageFromPlatform, as a
                            // quoted and escaped string on the UI thread.
                            if (response.code() == HttpURLConnection.HTTP_OK) {
                                AndroidUtilities.runOnUIThread(() -> evaluateJavascript(String.format("window.pickImageFromPlatform(%s);", JSONObject.quote(bodyString))));
                            }

                            // After any 2xx reply, both the compressed source and the cropped
                            // upload file are deleted.
                            if (image.delete()) {
                                LogHelper.e("IMAGE_FILE", "Deleted");
                            }

                            if (croppedFile.delete()) {
                                LogHelper.e("CROPPED_FILE", "Deleted");
                            }
                        }
                    });
                })));
            }
        });

        layoutVideoPlayer = findViewById(R.id.layoutVideoPlayer);
        playerView = findViewById(R.id.playerView);
        textVideoCountdown = findViewById(R.id.textVideoCountdown);
        // One ExoPlayer per activity, reused by every PLAY_VIDEO message and released in
        // onDestroy.
        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);

        // Registered enabled, this callback takes every back press: it closes a visible crop layer
        // and otherwise does nothing, so back neither leaves the activity nor moves the WebView
        // back.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (layoutCropImage.getVisibility() == View.VISIBLE) {
                    layoutCropImage.setVisibility(View.INVISIBLE);
                    cropImageView.clearImage();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and page state are stored in the same bundle as the activity's
        // state.
        webView.saveState(outState);
    }

    /**
     * Starts SMS user consent with a null sender, so messages from any sender qualify, then
     * registers smsReceiver for the retrieved broadcast.
     */
    private void initAutoOtpRetriever() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        Task<Void> task = client.startSmsUserConsent(null);

        // The listener only logs completion; success and failure are treated alike.
        task.addOnCompleteListener(task1 -> LogHelper.e("SMS_CONSENT_TASK", "COMPLETED"));

        // Drop any earlier registration, then register the receiver again; only Play services,
        // which holds SEND_PERMISSION, may send to it
        try {
            unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 a receiver for broadcasts from other apps must be registered with an
                // explicit export flag, and the older overload takes none.
                registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null, RECEIVER_EXPORTED);
            } else {
                registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null);
            }
        }
    }

    /**
     * Handles the retrieved broadcast: on SUCCESS it launches the consent intent for a result
     * under SMS_CONSENT_REQUEST, and any other status code, such as a timeout, is ignored.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            // The user's answer and the message text come back in
                            // onActivityResult.
                            startActivityForResult(consentIntent, SMS_CONSENT_REQUEST);
                        } catch (ActivityNotFoundException e) {
                            // not handled
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is first offered to the AdvancedWebView and then matched against this
        // activity's own request codes.
        webView.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PHOTO_PICK_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    // The compressed file from an earlier pick is deleted before the new one is
                    // prepared.
                    if (image != null && image.exists() && image.delete()) {
                        LogHelper.i(getClass().getSimpleName(), "Cached image file has deleted");
                    }
                    // The picked content URI is copied into a cache file, and that copy is deleted
                    // once compression reports back.
                    File sourceFile = StorageUtils.getCachedFile(data.getData());
                    ImageCompressor imageCompressor = new ImageCompressor();
                    imageCompressor.setListener(compressedImage -> {
                        // image is assigned before the null check, so a failed compression leaves
                        // no earlier file referenced.
                        image = compressedImage;
                        if (sourceFile.delete()) {
                            LogHelper.e("IMAGE_FILE", "Deleted");
                        }
                        // A file that is no readable image gives no compressed file, and no crop screen
                        if (compressedImage == null) {
                            return;
                        }
                        // Shows the crop layer and loads the compressed file into the crop view
                        // asynchronously on the UI thread.
                        AndroidUtilities.runOnUIThread(() -> {
                            layoutCropImage.setVisibility(View.VISIBLE);
                            cropImageView.setImageUriAsync(FileUtils.getUri(image));
                        });
                    });
                    imageCompressor.compress(sourceFile.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == SMS_CONSENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Takes the first run of four digits in the message: for the text Code 123456 the
                // match is 1234, and a message with no four consecutive digits sends nothing to
                // the page.
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                if (!TextUtils.isEmpty(message)) {
                    Pattern pattern = Pattern.compile("\\d{4}");
                    Matcher matcher = pattern.matcher(message);
                    String otp = null;
                    if (matcher.find()) {
                        otp = matcher.group(0);
                    }
                    if (!TextUtils.isEmpty(otp)) {
                        // The code holds only digits, so single quotes around it give a valid
                        // string literal.
                        evaluateJavascript(String.format("window.autoOtp('%s');", otp));
                    }
                }
            }
        }
    }

    /**
     * Set in onStop; onStart reloads the page after a return only when a login token is stored,
     * and the flag stays set until a reload happens.
     */
    private boolean reloadPage = false;

    @Override
    protected void onStart() {
        super.onStart();

        if (reloadPage) {
            // The token check runs in a callback, so the reload happens after onStart has
            // returned.
            evaluateJavascript("window.localStorage.getItem(\"login_token\");", token -> {
                if (!"null".equals(token)) {
                    if (webView != null) {
                        webView.reload();
                        reloadPage = false;
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the player that onPause paused.
        resumeVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tells the page the app has left the foreground, stops both sounds and marks the page for
        // reload on the next start.
        evaluateJavascript("window.handleDownApp();");
        AudioUtils.stopSound(backgroundMediaPlayer);
        AudioUtils.stopSound(mediaPlayer);
        reloadPage = true;
        try {
            // Unregistering throws when the receiver is not registered, as when no OTP receiver
            // was started, so the exception is ignored.
            unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to PermissionManager, the class that sent the notification request from
        // init.
        PermissionManager.result(requestCode, permissions, grantResults);
    }

    /**
     * Entry point for page scripts: the JSON becomes a JavascriptMessage whose action picks a case
     * and whose data string is parsed again into a type for that action. It runs on a WebView
     * background thread rather than the UI thread, so most UI work below is posted through
     * AndroidUtilities.runOnUIThread. An action that matches no case has no effect.
     */
    @JavascriptInterface
    public void postMessage(String json) {
        JavascriptMessage jsonMessage = ApiUtils.jsonToObject(json, false, JavascriptMessage.class);

        switch (jsonMessage.getAction()) {
            case "DOWNLOAD_NEW_VERSION": {
                // The data string is used as the URI to view as it stands.
                final String downloadLink = jsonMessage.getData();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadLink));
                startActivity(intent);
                break;
            }

            case "SEND_TO_EMAIL": {
                SendToData data = ApiUtils.jsonToObject(jsonMessage.getData(), SendToData.class);
                if (data != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The recipient is appended after mailto:?to= without encoding.
                    intent.setData(Uri.parse("mailto:?to=" + data.getTo()));
                    startActivity(intent);
                }
                break;
            }

            case "SEND_TO_WHATSAPP": {
                SendToData data = ApiUtils.jsonToObject(jsonMessage.getData(), SendToData.class);
                if (data != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The recipient is sent as the phone query parameter of a chat link, without
                    // encoding.
                    intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + data.getTo()));
                    startActivity(intent);
                }
                break;
            }

            case "SHARE_APP": {
                ShareAppData data = ApiUtils.jsonToObject(jsonMessage.getData(), ShareAppData.class);
                if (data != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, data.getUrl());
                    // The share chooser carries the URL as plain text and is started on the UI
                    // thread.
                    AndroidUtilities.runOnUIThread(() -> startActivity(Intent.createChooser(intent, "Share link")));
                }
                break;
            }

            case "PICK_PHOTO": {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The result arrives in onActivityResult under PHOTO_PICK_REQUEST.
                AndroidUtilities.runOnUIThread(() -> startActivityForResult(Intent.createChooser(intent, "Select photo"), PHOTO_PICK_REQUEST));
                break;
            }

            case "LANGUAGE_UPDATED": {
                // The data is parsed as a JSON string and saved as the language key; a null result
                // leaves the setting unchanged.
                String key = ApiUtils.jsonToObject(jsonMessage.getData(), String.class);
                if (key != null) {
                    SettingControl.getMainSettings(this)
                            .edit()
                            .putString(SettingControl.MainParameters.LANGUAGE_KEY.name(), key)
                            .apply();
                }
                break;
            }

            case "PICK_CALENDAR_DATE": {
                // Unlike the prompt-based picker, this dialog returns its date through
                // window.onCalendarDatePicked.
                AndroidUtilities.runOnUIThread(this::showDatePickerDialog);
                break;
            }

            case "PLAY_AUDIO": {
                PlayStopAudioData data = ApiUtils.jsonToObject(jsonMessage.getData(), PlayStopAudioData.class);
                if (data != null) {
                    // Id 7 uses backgroundMediaPlayer and every other id uses mediaPlayer, so a
                    // new effect stops only the previous effect and leaves the background sound
                    // playing.
                    if (data.getId() == 7) {
                        AudioUtils.stopSound(backgroundMediaPlayer);
                    } else {
                        AudioUtils.stopSound(mediaPlayer);
                    }
                    // Ids outside 1 to 10 match no case, so they only stop the current sound in
                    // their slot.
                    switch (data.getId()) {
                        case 1:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_1_bar_button_click, data.isHighPriority());
                            break;

                        case 2:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_2_click_to_answer, data.isHighPriority());
                            break;

                        case 3:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_3_correct_answer, data.isHighPriority());
                            break;

                        case 4:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_4_donq, data.isHighPriority());
                            break;

                        case 5:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_5_during_game, data.isHighPriority());
                            break;

                        case 6:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_6_payment_received, data.isHighPriority());
                            break;

                        case 7:
                            backgroundMediaPlayer = AudioUtils.playSound(R.raw.sfx_7_background, data.isHighPriority());
                            break;

                        case 8:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_8_win, data.isHighPriority());
                            break;

                        case 9:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_9_tik_tok, data.isHighPriority());
                            break;

                        case 10:
                            mediaPlayer = AudioUtils.playSound(R.raw.sfx_10_wrong_answer, data.isHighPriority());
                            break;
                    }
                }
                break;
            }

            case "PLAY_VIDEO": {
                PlayStopVideoData data = ApiUtils.jsonToObject(jsonMessage.getData(), PlayStopVideoData.class);
                if (data != null) {
                    // The URL is loaded into the shared player and the video layer is shown.
                    playVideo(data.getUrl());
                }
                break;
            }

            case "STOP_AUDIO": {
                PlayStopAudioData data = ApiUtils.jsonToObject(jsonMessage.getData(), PlayStopAudioData.class);
                if (data != null) {
                    // Uses the same slot rule as PLAY_AUDIO: id 7 stops the background sound, and
                    // any other id stops the current effect.
                    if (data.getId() == 7) {
                        AudioUtils.stopSound(backgroundMediaPlayer);
                    } else {
                        AudioUtils.stopSound(mediaPlayer);
                    }
                }
                break;
            }

            case "STOP_VIDEO": {
                stopVideo();
                break;
            }

            case "START_OTP_RECEIVER": {
                // Registers the SMS receiver again each time, since earlier registrations are
                // dropped first and onStop unregisters it.
                initAutoOtpRetriever();
                break;
            }

            case "UPDATE_COUNTDOWN": {
                UpdateCountdownData data = ApiUtils.jsonToObject(jsonMessage.getData(), UpdateCountdownData.class);
                // The countdown number is shown with a grow-and-fade animation on the video layer.
                animateTextCountdown(data.getCountdown());
                break;
            }
        }
    }

    /**
     * Rotates both eye images from 0 to 720 degrees, two full turns, over 1600 ms, then runs
     * runnable if one is given; init uses this to chain two spins.
     */
    private void animateEyes(Runnable runnable) {
        ValueAnimator va = ValueAnimator.ofFloat(0, 360f, 720f);
        va.setDuration(1600);
        va.addUpdateListener(animation -> {
            imageRightEye.setRotation((float) animation.getAnimatedValue());
            imageLeftEye.setRotation((float) animation.getAnimatedValue());
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (runnable != null) {
                    runnable.run();
                }
            }
        });

        va.start();
    }

    /**
     * The overloads all end in the four-argument form, which posts to the WebView's thread, so
     * callers on any thread, such as postMessage, can use them.
     */
    public void evaluateJavascript(String script) {
        evaluateJavascript(script, false);
    }

    public void evaluateJavascript(String script, boolean isUrl) {
        evaluateJavascript(script, isUrl, null);
    }

    private void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluateJavascript(script, false, callback);
    }

    /**
     * With isUrl the script runs as a javascript: URL and gives no result; otherwise
     * WebView.evaluateJavascript passes the JSON-encoded result to callback, which may be null.
     * Nothing happens while webView is null, as after the offline exit in init.
     */
    private void evaluateJavascript(String script, boolean isUrl, ValueCallback<String> callback) {
        if (webView != null) {
            webView.post(() -> {
                if (isUrl) {
                    webView.loadUrl("javascript:" + script);
                } else {
                    webView.evaluateJavascript(script, callback);
                }
            });
        }
    }

    /**
     * Clears the light status bar flag so status bar icons are drawn light; the flag exists only
     * from API 23.
     */
    private void setDarkStatusBar() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * Clears the light navigation bar flag so its icons are drawn light; the flag exists only from
     * API 26.
     */
    private void setDarkNavigationBar() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    /**
     * Sends the picked date as MM/DD/YYYY with zero padding: month index 2 and day 5 in year Y
     * give 03/05/Y, passed to window.onCalendarDatePicked.
     */
    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT, (view, selectedYear, selectedMonth, selectedDay) -> {
            String selectedDate = String.format("%02d/%02d/%04d", (selectedMonth + 1), selectedDay, selectedYear);
            evaluateJavascript(String.format("window.onCalendarDatePicked('%s');", selectedDate));
        }, year, month, day);
        // Clear a non-spinner delegate of the picker through reflection
        try {
            DatePicker datePicker = datePickerDialog.getDatePicker();
            Field[] datePickerDialogFields = datePicker.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if ("mDelegate".equals(datePickerDialogField.getName())) {
                    datePickerDialogField.setAccessible(true);
                    Object delegate = datePickerDialogField.get(datePicker);
                    // A delegate that already is the spinner type is kept, and the loop stops at
                    // the first field named mDelegate; any reflection failure is printed and the
                    // dialog still shows.
                    if (!Class.forName("android.widget.DatePickerSpinnerDelegate").isInstance(delegate)) {
                        datePickerDialogField.set(datePicker, null);
                        datePicker.requestLayout();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        datePickerDialog.show();
    }

    /**
     * On the UI thread, replaces the player's item with the given URL and plays it at full volume
     * only in normal ringer mode, muted in silent or vibrate mode, then shows the video layer.
     */
    private void playVideo(String url) {
        AndroidUtilities.runOnUIThread(() -> {
            final Uri uri = Uri.parse(url);
            MediaItem mediaItem = MediaItem.fromUri(uri);
            exoPlayer.setMediaItem(mediaItem);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            exoPlayer.setVolume(
                    am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? 1f : 0f
            );
            exoPlayer.prepare();
            exoPlayer.play();

            layoutVideoPlayer.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Stops playback and hides the video layer; the player itself is kept for the next PLAY_VIDEO.
     */
    private void stopVideo() {
        AndroidUtilities.runOnUIThread(() -> {
            try {
                if (exoPlayer != null) {
                    exoPlayer.stop();
                }
            } catch (Exception ignore) {
            }
            layoutVideoPlayer.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Runs on each onResume, whether or not a video was playing.
     */
    private void resumeVideo() {
        AndroidUtilities.runOnUIThread(() -> {
            try {
                if (exoPlayer != null) {
                    exoPlayer.play();
                }
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Pauses without clearing the media item, so onResume can continue from the same position.
     */
    private void pauseVideo() {
        AndroidUtilities.runOnUIThread(() -> {
            try {
                if (exoPlayer != null) {
                    exoPlayer.pause();
                }
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Sets the number, then over one second scales the text to twice its size while fading it out;
     * each call restarts from scale 1 and alpha 1, so a new number appears fully visible before
     * fading.
     */
    private void animateTextCountdown(int countdown) {
        AndroidUtilities.runOnUIThread(() -> {
            try {
                textVideoCountdown.setText(String.valueOf(countdown));
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(textVideoCountdown, "scaleX", 1f, 2f);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(textVideoCountdown, "scaleY", 1f, 2f);
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(textVideoCountdown, "alpha", 1f, 0f);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);

                animatorSet.setDuration(1000);

                animatorSet.start();
            } catch (Exception ignore) {
            }
        });
    }
}
