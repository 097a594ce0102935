/*
 * Shows a web page inside the app with a progress strip, a title taken from the page, and menu
 * actions to close, refresh, share or open in a browser. onCreate takes the URL from the launching
 * intent's "remark_webview_activity" extra, which launch fills, or falls back to the webview_url
 * string resource. It then hands this activity to a RemarkChromeClient and a RemarkWebViewClient.
 * As a WebEventListener, its progress and title callbacks drive the ClipDrawable strip and the
 * action bar title. The url field is set once in onCreate and is what share and openInBrowser
 * send.
 */
package com.ralnevia.android.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralnevia.android.MainActivity2;
import com.ralnevia.android.R;

/**
 * Remark webview activity
 */
public class RemarkWebViewActivity extends MainActivity2 implements WebEventListener {

    // Fields.

    private String url;
    /**
     * Background of progressView; its level, from 0 to 10000, sets how much of the strip is shown.
     */
    private ClipDrawable progressDrawable;
    private WebView webView;
    private ImageView progressView;

    // Overrides.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark_web_view);

        // Get views.
        progressView = (ImageView) findViewById(R.id.webview_progress);
        webView = (WebView) findViewById(R.id.webview);

        // The cast requires the layout to give the progress view a ClipDrawable background; any
        // other drawable throws ClassCastException here.
        progressDrawable = (ClipDrawable) progressView.getBackground();

        // Initialize the state of the WebView.
        webView.setWebChromeClient(new RemarkChromeClient(RemarkWebViewActivity.this));
        webView.setWebViewClient(new RemarkWebViewClient(RemarkWebViewActivity.this));

        // The key must match the one launch writes; an intent without it loads the default URL
        // resource.
        if (getIntent() != null && getIntent().hasExtra("remark_webview_activity")) {
            url = getIntent().getStringExtra("remark_webview_activity");
        } else {
            url = getString(R.string.webview_url);
        }
        webView.loadUrl(url);
        enableHomeButton();
    }

    // Menu options.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_open_in_browser:
                openInBrowser();
                break;

            case R.id.menu_share:
                share();
                break;

            case R.id.menu_refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
        }

        // All branches reach the superclass, and its return value is what gets reported.
        return super.onOptionsItemSelected(item);
    }

    // Share to other apps.
    // Never show a chooser to select the app.
    private void share() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Sends the URL the activity was opened with; pages reached by following links inside the
        // WebView do not change the url field.
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");
        // resolveActivity returns null when no installed app accepts a plain-text send, so the
        // share is dropped instead of startActivity throwing ActivityNotFoundException.
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(shareIntent);
        }
    }

    private void openInBrowser() {
        Intent openInBrowserIntent = new Intent(Intent.ACTION_VIEW);
        openInBrowserIntent.setData(Uri.parse(url));
        // Same check as share, but here a snackbar tells the user that no app can view the URL;
        // its OK action has an empty listener.
        if (openInBrowserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(openInBrowserIntent);
        } else {
            showSnackbar(R.string.webview_no_app, R.string.webview_OK, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    // Static.

    /**
     * Launch
     * @param context the context
     * @param url the url
     */
    public static void launch(Context context, String url) {
        // A null context makes the call a no-op.
        if (context != null) {
            System.gc();
            Intent intent = new Intent(context, RemarkWebViewActivity.class);
            // Stored under the key that onCreate reads back.
            intent.putExtra("remark_webview_activity", url);
            context.startActivity(intent);
        }
    }

    // WebClient event listener.

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (progressDrawable != null) {
            // WebView progress runs 0 to 100 and ClipDrawable levels run 0 to 10000, so the value
            // is scaled by 100; for example 42 percent gives level 4200, revealing 42 percent of
            // the strip.
            progressDrawable.setLevel(newProgress * 100);
        }
        // The strip is hidden once loading reaches 100.
        if (newProgress == 100 && progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTitleReceived(WebView view, String title) {
        // Some themes have no action bar, so the title is only set when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onFaviconReceived(WebView view, Bitmap icon) {
    }

}
