/*
 * Buffers log records in memory and passes them in batches to a background HandlerThread, where
 * the subclass's writeBatch stores them. append adds each record and its estimated size under the
 * object's lock, handing off the buffer first when the new record would pass 128 KB. A
 * self-rescheduling message (what 1) hands off anything pending every 5 seconds. Hand-offs travel
 * as message what 2 carrying a copied list, so writeBatch runs only on the handler's thread, and
 * any exception it throws is swallowed there.
 */
package com.tencent.upload.log.file;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 这个类提供了日志写入的缓冲，缓存的逻辑写成同步方法，超出预定的缓存大小时把缓冲的日志交给后台线程写入
 * 作为子类，应该实现writeBatch方法，将缓冲的日志内容持久化到存储系统中
 *
 */
public abstract class BufferedLogWriter implements Handler.Callback {
    /**
     * 任何需要写入文件的日志都存放在这个列表中
     */
    private List<LogRecord> pending = Collections.synchronizedList(new ArrayList<LogRecord>());

    /**
     * 表明当前未写入文件的日志行对应的字节数
     */
    private long pendingBytes = 0;
    private HandlerThread thread;
    /**
     * Bound to the logger thread's Looper, or to the main Looper if starting that thread throws;
     * all timed flushes and batch writes run on this handler.
     */
    private Handler handler;

    public BufferedLogWriter() {
        if (thread == null || !thread.isAlive()) {
            try {
                if (thread == null) {
                    thread = new HandlerThread("LoggerThread", 1);
                }
                thread.start();
                if (thread.isAlive()) {
                    handler = new Handler(thread.getLooper(), this);
                }
            } catch (Throwable ignore) {
                handler = new Handler(Looper.getMainLooper(), this);
            }
        }
        scheduleFlush();
    }

    private void scheduleFlush() {
        Message message = Message.obtain();
        message.what = 1;
        handler.sendMessageDelayed(message, 5 * 1000);
    }

    /**
     * Hands off whatever is pending, so the periodic timer path also writes out small amounts of
     * output.
     */
    public final void flushIfFull() {
        // The unlocked check skips locking when nothing is buffered. Copying and clearing happen
        // inside the same lock that append takes, so no record is added between the copy and the
        // clear.
        if (pendingBytes > 0) {
            synchronized (this) {
                List<LogRecord> batch = new ArrayList<LogRecord>(pending);
                pending.clear();
                pendingBytes = 0;
                if (batch != null && batch.size() > 0) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = batch;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 将日志加入缓冲，缓冲满时交给后台线程写入
     */
    public final void append(String level, String tag, String message, Throwable throwable) {
        LogRecord record = new LogRecord(level, tag, message, throwable);
        synchronized (this) {
            // E.g. with 131,000 bytes pending, a record estimated at 140 gives 131,140 > 131,072,
            // so the old batch is sent before the new record is added.
            if (pendingBytes >= 128 * 1024 || pendingBytes + record.estimateSize() > 128 * 1024) {
                flushIfFull();
            }
            pending.add(record);
            pendingBytes += record.estimateSize();
        }
    }

    protected abstract void writeBatch(List<LogRecord> batch);

    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            switch (message.what) {
                case 1:
                    flushIfFull();
                    scheduleFlush();
                    break;
                case 2:
                    try {
                        List<LogRecord> batch = (List<LogRecord>) message.obj;
                        writeBatch(batch);
                    } catch (Throwable t) {

                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }
}
