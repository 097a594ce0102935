/*
 * Orders log files by the index the owner parses from their names, lowest first; names that fail
 * to parse get -1 and sort before all valid ones.
 */
package com.tencent.upload.log.file;

import java.io.File;
import java.util.Comparator;

/**
 * 排序index的比较器
 *
 */
final class IndexComparator implements Comparator {
    private FileLogger owner;

    IndexComparator(FileLogger owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        File f1 = (File) lhs;
        File f2 = (File) rhs;
        return owner.parseLogIndex(f1) - owner.parseLogIndex(f2);
    }
}
