/*
 * Accepts files that carry this process's prefix, end in .upload.log and have an index that
 * parses. With the empty main-process prefix, a name such as "remote.3.upload.log" still fails
 * because "remote" is not a number.
 */
package com.tencent.upload.log.file;

import java.io.File;
import java.io.FileFilter;

/**
 * 日志的FileFilter
 * 筛选带当前进程前缀且序号有效的日志文件
 *
 */
final class LogFileFilter implements FileFilter {

    private FileLogger owner;

    LogFileFilter(FileLogger owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(File pathname) {
        String name = pathname.getName();
        boolean ret = name.endsWith(".upload.log") && name.startsWith(LogPaths.getFilePrefix(owner.context));
        return ret && owner.parseLogIndex(pathname) != -1;
    }
}
