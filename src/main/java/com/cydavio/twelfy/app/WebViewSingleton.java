/*
 * Lazily creates one AdvancedWebView on the application context, sized to fill its parent, and
 * hands that same view to every caller. The Context passed after the first call is ignored, and
 * isEmpty reports whether the view exists yet.
 */
package com.cydavio.twelfy.app;

import android.content.Context;
import android.widget.FrameLayout;

public class WebViewSingleton {
    private static WebViewSingleton instance;
    private final AdvancedWebView webView;
    private WebViewSingleton(Context context) {
        webView = new AdvancedWebView(context.getApplicationContext());
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    }
    public static synchronized WebViewSingleton getInstance(Context context) {
        if (instance == null)
            instance = new WebViewSingleton(context);
        return instance;
    }
    public AdvancedWebView getWebView() {
        return webView;
    }
    public static synchronized boolean isEmpty() {
        return instance == null;
    }
}
