package com.ralnevia.android.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's WebView, which under Robolectric loads nothing: a URL it is given is fetched over HTTP, and its
 * clients hear the page start, its progress to 100, its title (the page's title element, else the URL, as the
 * browser engine names a page) and its end.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {
    /**
     * The lazy group with DOTALL takes the first title element, even across lines: "<TITLE>\n Home
     * \n</title>" gives "Home" after the trim.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Robolectric injects the real WebView this shadow stands for, and it is what every client
     * callback receives.
     */
    @RealObject
    private WebView webView;
    /**
     * This is null until a fetched page has been handled on the main looper, so getTitle right
     * after loadUrl gives null.
     */
    private String title;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Calling super keeps ShadowWebView's own record of the loaded URL.
        super.loadUrl(url);
        Handler main = new Handler(Looper.getMainLooper());
        // The network read runs off the main thread, and the result is posted back, so the clients
        // are always called on the main looper.
        Thread fetch = new Thread(() -> {
            String page = fetch(url);
            main.post(() -> loaded(url, page));
        }, "webview-fetch");
        // A daemon thread lets the JVM exit even while a fetch hangs.
        fetch.setDaemon(true);
        fetch.start();
    }

    private void loaded(String url, String page) {
        // The callbacks go in the order started, progress 100, title, finished, and either client
        // may be missing.
        if (getWebViewClient() != null) getWebViewClient().onPageStarted(webView, url, null);
        Matcher matcher = TITLE.matcher(page);
        // A failed fetch gives the page "", which has no match, so the title is the URL itself.
        title = matcher.find() ? matcher.group(1).trim() : url;
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(webView, 100);
            getWebChromeClient().onReceivedTitle(webView, title);
        }
        if (getWebViewClient() != null) getWebViewClient().onPageFinished(webView, url);
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // For a status of 400 or more the error stream is read, so the error page's title
            // still reaches the clients; that stream may be null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStream body = in) {
                // The body is decoded as UTF-8 whatever charset the server declares.
                return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Any I/O failure counts as an empty page, so loaded still runs and the URL becomes
            // the title.
            return "";
        }
    }
}
