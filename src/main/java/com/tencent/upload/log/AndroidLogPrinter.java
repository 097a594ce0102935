package com.tencent.upload.log;

import android.content.Context;
import android.util.Log;

import com.tencent.upload.log.file.BufferedLogWriter;
import com.tencent.upload.log.file.FileLogger;

final class AndroidLogPrinter implements LogPrinter {
    /**
     * Every call only appends to this writer's in-memory buffer; the disk write happens later on
     * its own thread.
     */
    private BufferedLogWriter logger;

    public AndroidLogPrinter(Context context) {
        logger = new FileLogger(context);
    }

    @Override
    public final void debug(String tag, String msg, Throwable thrown) {
        logger.append("D", tag, msg, thrown);
        Log.d(tag, msg, thrown);
    }

    @Override
    public final void error(String tag, String msg, Throwable thrown) {
        Log.e(tag, msg, thrown);
        logger.append("E", tag, msg, thrown);
    }

    @Override
    public final void info(String tag, String msg, Throwable thrown) {
        Log.i(tag, msg, thrown);
        logger.append("I", tag, msg, thrown);
    }

    @Override
    public final void warn(String tag, String msg, Throwable thrown) {
        Log.w(tag, msg, thrown);
        logger.append("W", tag, msg, thrown);
    }
}
