/*
 * Orders files by the date parsed from their names with the owner's date pattern, which gives
 * oldest-first order when the day directories are sorted. If either name fails to parse, compare
 * returns -1 instead of throwing.
 */
package com.tencent.upload.log.file;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * 排序日期文件的比较器
 *
 */
final class DateNameComparator implements Comparator {
    private FileLogger owner;

    DateNameComparator(FileLogger owner) {
        this.owner = owner;
    }

    private int compareByDate(File f1, File f2) {
        int ret = -1;
        String n1 = f1.getName();
        String n2 = f2.getName();
        try {
            SimpleDateFormat format = owner.createDateFormat();
            Date d1 = format.parse(n1);
            Date d2 = format.parse(n2);
            ret = d1.compareTo(d2);
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        return compareByDate((File) lhs, (File) rhs);
    }
}
