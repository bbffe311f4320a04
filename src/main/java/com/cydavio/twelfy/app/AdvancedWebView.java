package com.cydavio.twelfy.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The app's web view. A page's file input opens a chooser from the activity holding the view, and
 * the activity hands every result to onActivityResult, which gives the page the picked file.
 */
public class AdvancedWebView extends WebView {
    private final int FILE_CHOOSER_REQUEST = ApplicationLoader.getUniqueId();
    private ValueCallback<Uri[]> filePathCallback;

    public AdvancedWebView(Context context) {
        super(context);
    }

    /**
     * Wraps the client so that file inputs reach this view; the calls the client handles are passed
     * on to it.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                client.onPermissionRequest(request);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return client.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return client.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                ((Activity) getContext()).startActivityForResult(Intent.createChooser(params.createIntent(), null), FILE_CHOOSER_REQUEST);
                return true;
            }
        });
    }

    /**
     * Results of other requests are not this view's; a cancelled chooser gives the page null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        filePathCallback = null;
    }
}
