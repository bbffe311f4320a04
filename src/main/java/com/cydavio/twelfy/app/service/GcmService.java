/*
 * Receives Firebase Cloud Messaging pushes, turns each one into a single system notification and
 * records refreshed registration tokens. onMessageReceived reads the data payload and picks the
 * translation whose language matches the stored language setting (default "az"). It passes the
 * title, body and optional game_id to showNotification, which builds a tap intent for
 * LaunchActivity and posts it under one fixed id, so a newer push replaces the one on screen.
 * onNewToken writes the token into the web page's localStorage when MainActivity.activity is set,
 * and always saves it in the main settings.
 */
package com.cydavio.twelfy.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.cydavio.twelfy.LaunchActivity;
import com.cydavio.twelfy.MainActivity;
import com.cydavio.twelfy.R;
import com.cydavio.twelfy.app.AndroidUtilities;
import com.cydavio.twelfy.app.ApiUtils;
import com.cydavio.twelfy.app.SettingControl;
import com.cydavio.twelfy.app.dto.Translation;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class GcmService extends FirebaseMessagingService {

    /**
     * The builder and the channel created on Android O and later both use this id, so
     * notifications land in the channel that showNotification creates or updates just before
     * posting.
     */
    private final String notificationChannelId = "com.cydavio.twelfy.notification";
    /**
     * This value is both the notify id and the PendingIntent request code, so each push replaces
     * the previous notification and its tap intent instead of stacking.
     */
    private final int notificationId = 1;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();

            // A push with no data still posts a notification, with empty title and text. The null
            // checks in showNotification only replace null, not "", so these stay empty.
            if (!data.isEmpty()) {
                String gameId = remoteMessage.getData().get("game_id");

                String message = "";
                String title = "";
                // The "translations" entry holds a JSON array, parsed into Translation objects.
                // When the list is empty, title and message stay "".
                List<Translation> translations = ApiUtils.jsonToList(
                        data.get("translations"), false, Translation[].class);
                if (translations.size() > 0) {
                    String key = SettingControl.MainParameters.LANGUAGE_KEY.name();
                    String language = SettingControl.getMainSettings(this).getString(key, "az");
                    // The loop never breaks, so the last match wins. For example, with entries for
                    // az, en and az and the language set to az, the third entry is shown. With no
                    // match, both strings stay empty.
                    for (Translation translation :
                            translations) {
                        if (translation.getL().equals(language)) {
                            title = translation.getT();
                            message = translation.getB();
                        }
                    }
                }
                showNotification(getApplicationContext(), title, message, gameId);
            } else {
                showNotification(getApplicationContext(), "", "", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.e("NEW_FCM_TOKEN", "FCM token refreshed");
        // The page only receives the token while the activity reference exists. The saved
        // preference below keeps it for cases where it does not.
        if (MainActivity.activity != null) {
            MainActivity.activity.evaluateJavascript(String.format("window.localStorage.setItem(\"fcm_token\", \"%s\");", token));
        }
        SettingControl.getMainSettings(this).edit().putString(SettingControl.MainParameters.FCM_TOKEN.name(), token).apply();
    }

    private String getOrDefault(RemoteMessage message, String key, String defaultValue) {
        if (message != null) {
            String v = message.getData().get(key);
            return v != null ? v : defaultValue;
        } else {
            return defaultValue;
        }
    }

    private void showNotification(@NonNull Context context, String title, String message, String gameId) {
        Intent authIntent = new Intent(context, LaunchActivity.class);
        // The extra is added only for pushes that carry game_id, so LaunchActivity finds no
        // "gameId" after an empty push.
        if (gameId != null)
            authIntent.putExtra("gameId", gameId);

        authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is notificationId, so each notification reuses the same PendingIntent
        // slot; CANCEL_CURRENT replaces it, so the tap carries this push's extras only.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, authIntent, getContentPendingIntentFlag());

        Notification notification;
        // From Android O, a notification needs a channel and takes its sound and importance from
        // that channel. Only this branch creates one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, notificationChannelId)
                    .setSmallIcon(getNotificationIcon())
                    .setContentText(message != null ? message : " ")
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.main))
                    .setGroup("key")
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setWhen(System.currentTimeMillis())
                    .setSound(AndroidUtilities.getResourceUri(R.raw.sfx_intro))
                    .setContentTitle(title != null ? title : " ")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message != null ? message : " "))
                    .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel's visible name is the current push's title. Creating a channel whose id
            // already exists updates its name, but its sound and importance stay as first created.
            NotificationChannel channel = new NotificationChannel(notificationChannelId, title != null ? title : " ", NotificationManager.IMPORTANCE_HIGH);
            // The sound is set on the channel because on O and later the builder's setSound is not
            // used for the alert sound.
            channel.setSound(AndroidUtilities.getResourceUri(R.raw.sfx_intro), null);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(notificationId, notification);

        } else {
            // Before O there are no channels, so the sound and high priority set on the builder
            // itself decide how the notification alerts.
            notification = new NotificationCompat.Builder(context, notificationChannelId)
                    .setSmallIcon(getNotificationIcon())
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.main))
                    .setGroup("key")
                    .setContentText(message != null ? message : " ")
                    .setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(AndroidUtilities.getResourceUri(R.raw.sfx_intro))
                    .setContentTitle(title != null ? title : " ")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message != null ? message : " "))
                    .build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
    }

    private int getNotificationIcon() {
        return R.drawable.ic_twelfy;
    }

    private int getContentPendingIntentFlag() {
        return getContentPendingIntentFlag(false);
    }

    /**
     * Android 12 (S) and later require every PendingIntent to state its mutability, and the
     * content intent asks for immutable. FLAG_ONE_SHOT lets the intent be sent once, so a second
     * tap on the same notification does not relaunch.
     */
    private int getContentPendingIntentFlag(boolean mutable) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        }
        flags |= PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT;
        return flags;
    }

}
