/*
 * Stores batches from BufferedLogWriter as text files in a per-day directory under the external
 * log folder. For each batch, writeBatch formats the records into one string, then openWriter
 * picks the target file. That means creating today's directory and pruning old ones when it first
 * appears, and continuing the highest-indexed file or starting the next index once that file
 * passes 512 KB. The writer stays open across batches and is reopened only when the chosen file
 * changes or the current one disappears or becomes unwritable.
 */
package com.tencent.upload.log.file;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 基于文件系统的BufferedLogWriter的实现
 * <p/>
 * 仅进行日志清理和访问文件系统，缓冲功能由父类实现
 *
 */
public final class FileLogger extends BufferedLogWriter {
    private OutputStreamWriter writer;
    private File currentFile;
    private String datePattern = "yyyy-MM-dd";

    /*
     * 最多保留7个日期目录，每个目录最多36个日志文件，单个文件最大512K
     */
    static final int MAX_DAY_DIRS = 7;
    static final int MAX_LOG_FILES = 36;
    static final int MAX_SIZE_PER_FILE = 512 * 1024;

    Context context;
    //筛选日志文件
    private FileFilter logFileFilter = new LogFileFilter(this);
    //筛选日期目录
    private FileFilter dateDirFilter = new DateDirFilter(this);
    private Comparator<? super File> dateComparator = new DateNameComparator(this);
    private Comparator<? super File> indexComparator = new IndexComparator(this);

    public FileLogger(Context context) {
        this.context = context;
        openWriter();
    }

    /**
     * Sorted oldest first, directories dated after today are deleted, and of today and earlier
     * only the newest MAX_DAY_DIRS are kept. E.g. eight dated folders ending with today give limit
     * 8 - 7 = 1, so the oldest is removed.
     */
    private void cleanOldLogs(long time) {
        String today = createDateFormat().format(time);
        List<File> shouldSaveDirs = new ArrayList<File>();

        File logRootPath = new File(LogPaths.getLogDirectory(context));
        if (logRootPath.exists()) {
            File[] files = logRootPath.listFiles(dateDirFilter);
            if (files != null) {
                Arrays.sort(files, dateComparator);
                int todayIndex = 0;
                for (int i = 0; i < files.length; i++) {
                    shouldSaveDirs.add(files[i]);
                    if (files[i].getName().equals(today)) {
                        todayIndex = i;
                        break;
                    }
                }

                for (int i = todayIndex + 1; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }

                for (int i = 0, limit = shouldSaveDirs.size() - MAX_DAY_DIRS; i < limit; i++) {
                    deleteRecursively(shouldSaveDirs.get(i));
                }
            }
        }
    }

    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (String name : file.list()) {
                if (!deleteRecursively(new File(file, name))) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    private File[] sortByIndex(File[] files) {
        Arrays.sort(files, indexComparator);
        return files;
    }

    /**
     * Returns the file to append to: the highest index while it is at most 512 KB, otherwise the
     * next index. deleteCount removes the lowest-indexed files beyond MAX_LOG_FILES, plus one when
     * a new file starts. E.g. 36 files with the last one full give deleteCount 1, leaving 35 old
     * files plus the new one.
     */
    private File rotateLogFile(File logPath) {
        final File[] files = listLogFiles(logPath);
        File logFile;

        if (files != null && files.length != 0) {
            sortByIndex(files);
            logFile = files[files.length - 1];
            int deleteCount = files.length - MAX_LOG_FILES;

            if ((int) logFile.length() > MAX_SIZE_PER_FILE) {
                int index = parseLogIndex(logFile) + 1;
                logFile = new File(logPath, LogPaths.getFilePrefix(context) + index + ".upload.log");
                deleteCount++;
            }

            for (int i = 0; i < deleteCount; i++) {
                files[i].delete();
            }
        } else {
            logFile = new File(logPath, LogPaths.getFilePrefix(context) + "1.upload.log");
        }
        return logFile;
    }

    final SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat(datePattern);
    }

    private Writer openWriter() {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = createDateFormat();
        File logPath = new File(LogPaths.getLogDirectory(context), format.format(time));
        Writer ret = null;
        if (!logPath.exists()) {
            logPath.mkdirs();
            cleanOldLogs(time);
        }
        File next = rotateLogFile(logPath);
        // Reopening happens when the tracked file vanished or turned read-only, or when rotation
        // chose a different file; on the first call currentFile is null, so the new choice alone
        // triggers the open.
        boolean shouldCreate = currentFile != null && (!currentFile.exists() || !currentFile.canWrite());
        if (shouldCreate || (next != null && !next.equals(currentFile))) {
            currentFile = next;
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Append mode means reopening adds to an existing file instead of truncating it.
                // If opening fails, null is returned and writeBatch skips the write.
                FileOutputStream out = new FileOutputStream(currentFile, true);
                writer = new OutputStreamWriter(out);
            } catch (IOException e) {
                return ret;
            }
        }
        ret = writer;
        return ret;
    }

    private File[] listLogFiles(File logPath) {
        return logPath.listFiles(logFileFilter);
    }

    /**
     * Reads the number between the process prefix and the next dot. E.g. prefix "remote." and name
     * "remote.12.upload.log" give substring(7, 9) = 12; any failure returns -1.
     */
    final int parseLogIndex(File file) {
        int index = -1;
        try {
            String name = file.getName();
            int prefixLen = LogPaths.getFilePrefix(context).length();
            int endIndex = name.indexOf('.', prefixLen + 1);
            index = Integer.parseInt(name.substring(prefixLen, endIndex));
        } catch (Exception ignore) {
        }
        return index;
    }

    @Override
    protected final void writeBatch(List<LogRecord> batch) {
        if (batch == null || batch.size() <= 0) {
            return;
        }
        // Starts empty, so an OutOfMemoryError while formatting still reaches openWriter, and
        // rotation may still run, but only an empty string is written.
        String data = "";
        try {
            try {
                StringBuilder out = new StringBuilder(128 * 1024);
                for (LogRecord r : batch) {
                    r.appendTo(out);
                }
                data = out.toString();
            } catch (OutOfMemoryError e) {
                //不写到文件中了
            }

            Writer writer = openWriter();
            if (writer != null) {
                writer.write(data);
                writer.flush();
            }
        } catch (Exception ignore) {
        }
    }
}
