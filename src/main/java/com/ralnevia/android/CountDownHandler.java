package com.ralnevia.android;

import android.content.Context;
import android.os.Handler;

import com.ralnevia.android.nano.RemarkProtos;

/**
 * Counts down the 24 hours a remark or chat lives, telling the listener the seconds left once a
 * second on the main thread.
 */
public class CountDownHandler {

    public interface CountDownListener {
        void onTick(long leftSeconds);
    }

    /**
     * 24 h × 3600 s = 86400 s.
     */
    private static final long LIFE_SECONDS = 86400;

    private final Handler handler;
    private CountDownListener listener;
    /** End of life in seconds since the epoch. */
    private long endSeconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // time is in seconds, so milliseconds are divided by 1000; e.g. posted at time T, the
            // value left at T + 100 s is 86300.
            long left = endSeconds - System.currentTimeMillis() / 1000;
            if (listener != null) {
                // Never negative: an expired item gets a single tick of 0 and no more.
                listener.onTick(Math.max(left, 0));
            }
            if (left > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public CountDownHandler(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void post(RemarkProtos.RemarkPB remarkPB) {
        start(remarkPB.time);
    }

    public void post(RemarkProtos.ChatPB chatPB) {
        start(chatPB.time);
    }

    /**
     * Removes every pending tick, so the listener hears nothing more until the next post.
     */
    public void cancel() {
        handler.removeCallbacks(tick);
    }

    private void start(long time) {
        endSeconds = time + LIFE_SECONDS;
        handler.post(tick);
    }
}
