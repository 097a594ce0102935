/*
 * Static entry point for the upload component's logging, and holder of its Context and network
 * configuration. Until init is called, each level method falls back to android.util.Log alone;
 * after init, calls go through an AndroidLogPrinter, which also writes them to files. setConfig is
 * independent of init: it stores the caller's Context as given, whereas init keeps only the
 * application Context for file paths.
 */
package com.tencent.upload.log;

import android.content.Context;
import android.util.Log;

import com.tencent.upload.network.config.NetworkConfig;

/**
 * upload打印日志的Facade
 *
 */
public class UploadLogger {

    private static LogPrinter printer;

    private static NetworkConfig config;

    //使用外部传进来的Context
    private static Context context;

    //当前Application的Context，用于日志外部文件的路径设置
    private static Context appContext;

    public static Context getContext() {
        return context;
    }

    /**
     * Reads the application Context from the argument, so a null argument throws here; each call
     * builds a new printer and a new file writer.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        printer = new AndroidLogPrinter(appContext);
    }

    /**
     * 外部设置Context和网络配置，参数为空时抛出异常
     */
    public static void setConfig(Context context, NetworkConfig config) {
        if (context == null || config == null) {
            throw new RuntimeException("upload组件init初始化参数错误！");
        }
        UploadLogger.context = context;
        UploadLogger.config = config;
    }

    public static void debug(String tag, String msg) {
        if (printer != null) {
            printer.debug(tag, msg, null);
        } else {
            Log.d(tag, msg, null);
        }
    }

    public static void error(String tag, String msg) {
        if (printer != null) {
            printer.error(tag, msg, null);
        } else {
            Log.e(tag, msg, null);
        }
    }

    public static void info(String tag, String msg) {
        if (printer != null) {
            printer.info(tag, msg, null);
        } else {
            Log.i(tag, msg, null);
        }
    }

    /**
     * Delegates with a null throwable so both warn overloads share the same choice between printer
     * and fallback.
     */
    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (printer != null) {
            printer.warn(tag, msg, t);
        } else {
            Log.w(tag, msg, t);
        }
    }

    public static NetworkConfig getConfig() {
        return config;
    }
}
