/*
 * Captures one log entry with its creation time and the calling thread's id and name. appendTo
 * formats it as one text line, followed by a stack trace when a throwable is present. All records
 * share one static LogTimestamp, whose fields appendTo overwrites on each call.
 */
package com.tencent.upload.log.file;

import android.util.Log;

import com.tencent.upload.log.util.LogTimestamp;

/**
 * 封装一条日志行记录
 *
 */
public final class LogRecord {
    private String tag;
    private String message;
    private Throwable throwable;
    private long timeMillis;
    private long threadId;
    private String threadName;
    private static LogTimestamp timeFormatter = new LogTimestamp();

    /**
     * 日志行记录的构造函数
     */
    public LogRecord(String level, String tag, String message, Throwable throwable) {
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
        timeMillis = System.currentTimeMillis();
        threadId = Thread.currentThread().getId();
        threadName = Thread.currentThread().getName();
    }

    /**
     * Counts the message's characters plus a fixed 40 per record, ignoring the tag and any stack
     * trace. E.g. a 100-character message counts as 140 toward the 128 KB buffer limit.
     */
    public final long estimateSize() {
        int length = 0;
        if (message != null) {
            length = message.length();
        }
        return 40 + length;
    }

    public final void appendTo(StringBuilder out) {
        try {
            timeFormatter.setTime(timeMillis);
            timeFormatter.appendTo(out);
            out.append(" [").append(threadName + " " + threadId);
            out.append("][").append(tag).append("] ").append(message).append('\n');
            if (throwable != null) {
                out.append("* Exception : \n").append(Log.getStackTraceString(throwable)).append('\n');
            }
        } catch (OutOfMemoryError e) {
        }
    }

    @Override
    public final String toString() {
        StringBuilder out = new StringBuilder();
        appendTo(out);
        return out.toString();
    }
}
