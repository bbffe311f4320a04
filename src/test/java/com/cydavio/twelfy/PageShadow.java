/*
 * Takes over WebView.evaluateJavascript under Robolectric so tests can watch and answer page
 * scripts. Each script is recorded in order. A localStorage setItem with quoted literal arguments
 * is kept in a map. A getItem answers its callback the way a browser would. Tests can seed
 * localStorage before the app reads it.
 */
package com.cydavio.twelfy;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game's page, played on Robolectric's web view: it keeps localStorage, answers getItem as a
 * page would (a JSON string, or "null") and records every script the app runs.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * The whole script must match. The greedy value group runs to the last quote, so a value with
     * escaped quotes is stored as written, without unescaping.
     */
    private static final Pattern SET_ITEM = Pattern.compile("window\\.localStorage\\.setItem\\(\"(\\w+)\", \"(.*)\"\\);");
    private static final Pattern GET_ITEM = Pattern.compile("window\\.localStorage\\.getItem\\(\"(\\w+)\"\\);");
    public final Map<String, String> localStorage = new HashMap<>();
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super keeps Robolectric's own record of the last evaluated script.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        Matcher set = SET_ITEM.matcher(script);
        Matcher get = GET_ITEM.matcher(script);
        if (set.matches()) {
            localStorage.put(set.group(1), set.group(2));
        } else if (get.matches() && callback != null) {
            String value = localStorage.get(get.group(1));
            // A missing key answers the text "null". A stored value comes back JSON-quoted, so abc
            // answers "abc" with its quotes, which the app has to unquote.
            callback.onReceiveValue(value == null ? "null" : JSONObject.quote(value));
        }
    }
}
