package com.ralnevia.android.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links inside the web view (the WebViewClient default) and hands page starts and ends to
 * the web event listener.
 */
public class RemarkWebViewClient extends WebViewClient {
    private final WebEventListener listener;

    /**
     * The listener must not be null, because both page callbacks call it without a check.
     */
    public RemarkWebViewClient(WebEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Super runs before the listener, as in RemarkChromeClient.
        super.onPageStarted(view, url, favicon);
        listener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onPageFinished(view, url);
    }
}
