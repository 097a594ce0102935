package com.ralnevia.android;

import android.content.Context;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralnevia.android.web.RemarkWebViewActivity;

/**
 * Movement method for text with links: a tapped http(s) link opens in the app's web view, other
 * spans behave as in {@link android.text.method.LinkMovementMethod}.
 */
public class TextLinkHelper extends android.text.method.LinkMovementMethod {

    /**
     * Made on first call and shared by every text view.
     */
    private static TextLinkHelper instance;

    /**
     * One shared instance; the context is not kept, a link opens from its text view's own context.
     */
    public static TextLinkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TextLinkHelper();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the finger's lift is checked here; every other event goes straight to
        // LinkMovementMethod.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch to text coordinates: x 120 with left padding 20 and no scroll gives 100.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // Spans covering the tapped offset; the first one wins if several do.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length != 0) {
                String scheme = Uri.parse(links[0].getURL()).getScheme();
                // Scheme matched without regard to case; mailto, tel or no scheme falls through to
                // the default handling.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    // Cleared so the link does not stay highlighted after the page opens.
                    Selection.removeSelection(buffer);
                    RemarkWebViewActivity.launch(widget.getContext(), links[0].getURL());
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
