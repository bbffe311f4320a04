/*
 * Opens the private preferences file "MAIN", the same file LanguageSync reads, and names keys for
 * it.
 */
package com.cydavio.twelfy.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingControl {
    public static SharedPreferences getMainSettings(Context context) {
        return context.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
    }

    public enum MainParameters {
        LAST_SITE_VERSION, FCM_TOKEN, LANGUAGE_KEY
    }
}
