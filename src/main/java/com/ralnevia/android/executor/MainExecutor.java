package com.ralnevia.android.executor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread, with a Handler, for the short jobs views hand off the main thread.
 */
public class MainExecutor {

    private static Handler handler;

    /**
     * Created lazily under the lock, so there is only ever one thread. It is never quit and lasts
     * as long as the process.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("MainExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
