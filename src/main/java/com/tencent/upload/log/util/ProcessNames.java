/*
 * Finds and caches the current process's name, and whether it is the application's main process,
 * using double-checked locking on volatile fields with a separate lock for each value. The name
 * comes from matching this pid in ActivityManager's running-process list. The main-process test
 * compares that name with the application's declared process name, so it depends on
 * getProcessName.
 */
package com.tencent.upload.log.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public final class ProcessNames {
    private static volatile String cachedProcessName;
    private static volatile Boolean cachedMainProcess;

    private static final Object processNameLock = new Object();
    private static final Object mainProcessLock = new Object();

    public static String getProcessName(Context context) {
        if (cachedProcessName != null) {
            return cachedProcessName;
        } else {
            synchronized (processNameLock) {
                if (cachedProcessName != null) {
                    return cachedProcessName;
                } else {
                    String name = null;
                    int pid = android.os.Process.myPid();
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                    List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                    if (processes != null && processes.size() > 0) {
                        for (RunningAppProcessInfo process : processes) {
                            if (process != null && process.pid == pid) {
                                name = process.processName;
                                break;
                            }
                        }
                    }
                    // A null result (no entry matched this pid) is stored, but because the fast
                    // path checks for non-null, the lookup runs again on later calls.
                    cachedProcessName = name;
                }
            }
        }
        return cachedProcessName;
    }

    public static boolean isMainProcess(Context context) {
        if (cachedMainProcess != null) {
            return cachedMainProcess;
        } else {
            synchronized (mainProcessLock) {
                if (cachedMainProcess != null) {
                    return cachedMainProcess;
                } else {
                    String processName = getProcessName(context);
                    if (processName == null) {
                        // Returns false without caching when the name is unknown, so a later call
                        // can still compute and cache the real answer.
                        return false;
                    }
                    cachedMainProcess = Boolean.valueOf(processName.equals(context.getApplicationInfo().processName));
                }
            }
        }
        return cachedMainProcess;
    }
}
