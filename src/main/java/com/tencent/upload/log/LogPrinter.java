/*
 * Contract for a log sink with one method per level, each taking a tag, a message and an optional
 * throwable.
 */
package com.tencent.upload.log;

/**
 * 日志输出的接口
 */
interface LogPrinter {
    void debug(String tag, String msg, Throwable thrown);

    void error(String tag, String msg, Throwable thrown);

    void info(String tag, String msg, Throwable thrown);

    void warn(String tag, String msg, Throwable thrown);
}
