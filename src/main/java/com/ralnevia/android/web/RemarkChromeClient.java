/*
 * Forwards WebView page progress, title and favicon events to one WebEventListener, calling the
 * WebChromeClient default first each time.
 */
package com.ralnevia.android.web;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands the page's progress, title and icon to the web event listener.
 */
public class RemarkChromeClient extends WebChromeClient {
    /**
     * Must not be null, since every callback calls it without a check.
     */
    private final WebEventListener listener;

    public RemarkChromeClient(WebEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // newProgress runs from 0 to 100, as WebChromeClient reports it.
        listener.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        listener.onTitleReceived(view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        listener.onFaviconReceived(view, icon);
    }
}
