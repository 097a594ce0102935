/*
 * Accepts only directories whose names parse with the owner's date pattern, so FileLogger's
 * cleanup sees only the per-day log folders. A new SimpleDateFormat is made for each call, and a
 * ParseException simply yields false.
 */
package com.tencent.upload.log.file;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 日期目录的FileFilter
 *
 */
final class DateDirFilter implements FileFilter {

    private FileLogger owner;

    DateDirFilter(FileLogger owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(File pathname) {
        boolean ret = false;
        if (pathname.isDirectory()) {
            String name = pathname.getName();
            try {
                SimpleDateFormat format = owner.createDateFormat();
                format.parse(name);
                ret = true;
            } catch (ParseException e) {
            }
        }
        return ret;
    }
}
