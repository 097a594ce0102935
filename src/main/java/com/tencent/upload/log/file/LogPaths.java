/*
 * Builds the log root at android/data/<package>/logs under external storage, and a file-name
 * prefix that keeps processes' logs apart. The main process gets an empty prefix, while another
 * process gets the part of its name after the first colon plus a dot, so "pkg:remote" yields
 * "remote.". An unknown process name, or one without a colon, also yields an empty prefix.
 */
package com.tencent.upload.log.file;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.upload.log.util.ProcessNames;

import java.io.File;

/**
 * 定义文件系统存储路径
 *
 */
public class LogPaths {

    private static String cachedPrefix;

    public static final String getLogDirectory(Context context) {
        return Environment.getExternalStorageDirectory() + File.separator + "android" + File.separator +
                "data" + File.separator + context.getPackageName() + File.separator + "logs";
    }

    public static final String getFilePrefix(Context context) {
        if (!TextUtils.isEmpty(cachedPrefix)) {
            return cachedPrefix;
        } else {
            String prefix = "";
            String processName;
            int delimiterIndex;

            if (ProcessNames.isMainProcess(context)) {
                prefix = "";
            } else {
                processName = ProcessNames.getProcessName(context);
                delimiterIndex = processName == null ? -1 : processName.indexOf(":");
                if (delimiterIndex >= 0) {
                    prefix = processName.substring(delimiterIndex + 1) + ".";
                }
            }
            return prefix;
        }
    }
}
