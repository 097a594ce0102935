package com.ralnevia.android.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Web event listener.
 */
public interface WebEventListener {

    /**
     * On page started
     * @param view the web view
     * @param url the url
     * @param favicon the favicon
     */
    void onPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * On page finished
     * @param view the web view
     * @param url the url
     */
    void onPageFinished(WebView view, String url);

    /**
     * On progress changed
     * @param view the web view
     * @param newProgress the new progress
     */
    void onProgressChanged(WebView view, int newProgress);

    /**
     * On title received
     * @param view the web view
     * @param title the title
     */
    void onTitleReceived(WebView view, String title);

    /**
     * On favicon received
     * @param view the web view
     * @param icon the icon
     */
    void onFaviconReceived(WebView view, Bitmap icon);
}
