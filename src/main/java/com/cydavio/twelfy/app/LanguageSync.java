package com.cydavio.twelfy.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// this class might make 2 requests to server: check language version -> send new request (if new version) for get new language data
public class LanguageSync extends ContextWrapper {
    public LanguageSync(Context context) {
        super(context);
    }

    /**
     * The listener is called on the network queue thread. It is never called when the version
     * request gets a non-200 response or none at all.
     */
    public void syncLanguages(Listener listener) {
        AsyncExecutor.networkAndListQueue.postRunnable(() -> {
            // this block is running on the network queue ===================================================================
            String response = getHttpData("https://lang-sync.example/api/lang-version.json");
            if (response != null) {
                // compare last language version
                try {
                    // The stored version defaults to 0, so on first run any server version above 0
                    // triggers a download.
                    int version = getMainSettings().getInt(MainParameters.LAST_LANGUAGE_VERSION.name(), 0);
                    JSONObject json = new JSONObject(response);
                    int newVersion = json.getInt("version");
                    if (newVersion > version) {
                        // this block is running on the network queue ===================================================================
                        AsyncExecutor.networkAndListQueue.postRunnable(() -> {
                            String languageData = getHttpData("https://lang-sync.example/api/translations");
                            // A failed download stores nothing, so the saved translations and
                            // their version stay.
                            if (languageData != null)
                                getMainSettings().edit().putString(MainParameters.LAST_LANGUAGE_DATA.name(), languageData)
                                        .putInt(MainParameters.LAST_LANGUAGE_VERSION.name(), newVersion).apply();
                            if (listener != null)
                                listener.onLanguageDownloaded(languageData, true);
                        });
                    } else {
                        // load from storage
                        String languageData = getMainSettings().getString(MainParameters.LAST_LANGUAGE_DATA.name(), null);
                        // languageData is null when nothing has been saved yet.
                        if (listener != null)
                            listener.onLanguageDownloaded(languageData, false);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    // main settings =======================================================================================================================================================================================================
    private SharedPreferences getMainSettings() {
        // This is the same "MAIN" file SettingControl uses, so key names from both enums share one
        // namespace.
        return getSharedPreferences("MAIN", Context.MODE_PRIVATE);
    }

    private String getHttpData(String url) {
        // setFollowRedirects is static and affects every HttpURLConnection in the process. A 3xx
        // response then yields null.
        HttpURLConnection.setFollowRedirects(false);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
            String responseData = null;
            int responsecode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns null; so does an IO
            // error, such as no connection.
            if (responsecode == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = connection.getInputStream();
                if (responseStream != null)
                    responseData = readStream(responseStream);
            }
            connection.disconnect();
            return responseData;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String readStream(InputStream inputStream) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder response = new StringBuilder();
            String currentLine;
            // readLine drops line breaks, so a multi-line body is joined with no separator.
            while ((currentLine = in.readLine()) != null)
                response.append(currentLine);
            return response.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Constant names are the preference keys through name(); renaming one orphans its stored
     * value.
     */
    public enum MainParameters {
        LAST_LANGUAGE_VERSION, LAST_LANGUAGE_DATA
    }

    public interface Listener {
        // hasNewVersion: true when the data was downloaded, false when it was loaded from storage
        void onLanguageDownloaded(String responseData, boolean hasNewVersion);
    }
}
