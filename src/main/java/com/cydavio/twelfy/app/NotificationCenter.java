/*
 * Keeps one lazily created shared instance and builds PendingIntent flags: always FLAG_ONE_SHOT,
 * plus FLAG_MUTABLE or FLAG_IMMUTABLE only from Android S on. The no-argument form picks
 * immutable.
 */
package com.cydavio.twelfy.app;

import android.app.PendingIntent;
import android.os.Build;

public class NotificationCenter {
    private static NotificationCenter shared = null;

    public static NotificationCenter getInstance() {
        if (shared == null) {
            shared = new NotificationCenter();
        }
        return shared;
    }

    private int getContentPendingIntentFlag() {
        return getContentPendingIntentFlag(false);
    }

    private int getContentPendingIntentFlag(boolean mutable) {
        return PendingIntent.FLAG_ONE_SHOT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE) : 0);
    }
}
