/*
 * Formats epoch milliseconds as year-month-day hour:minute:second.millis with zero padding, and
 * needs a Calendar lookup only on the first call or when the time leaves the cached day. Any other
 * time is applied as a millisecond delta from the previous call, carried upward by wrapField.
 * appendTo prints only the stored fields, so setTime must come first.
 */
package com.tencent.upload.log.util;

import java.util.Calendar;

/**
 * 以更高效的方式生成时间戳
 *
 */
public final class LogTimestamp {
    private long lastMillis;
    private int hour = 0;
    private int minute = 0;
    private int second = 0;
    private int millis = 0;
    private int day;
    private int month;
    private int year;
    private long dayStartMillis;
    private long dayEndMillis;

    /**
     * 将value+offset按模数回绕，进位存入carry
     */
    private int wrapField(int value, int offset, int mod) {
        // The result lands in [0, mod), and the overflow is left in carry for the next field. E.g.
        // value 250 with offset 900 and mod 1000 gives 150 with carry 1, and value -300 with
        // offset 100 gives 800 with carry -1.
        int newval = offset + value;

        carry = 0;
        if (newval >= mod) {
            carry = newval / mod;
            newval = newval - carry * mod;
        } else if (newval < 0) {
            carry = -newval / mod;
            newval = newval + (carry + 1) * mod;
            if (newval != mod) {
                carry++;
            } else {
                newval = 0;
            }
            carry = -carry;
        }
        return newval;
    }

    private int carry;

    /**
     * 设置时间戳，同一天内增量计算各字段，否则用Calendar重新计算
     *
     * @param ms 时间戳
     */
    public final void setTime(long ms) {
        // Recomputes from Calendar when nothing is cached or ms falls outside the cached day; a
        // time exactly at dayStartMillis also takes this path.
        if (lastMillis == 0 || ms >= dayEndMillis || ms <= dayStartMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ms);
            lastMillis = ms;
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            millis = calendar.get(Calendar.MILLISECOND);
            calendar.set(year, month, day, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dayStartMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, 1);
            dayEndMillis = calendar.getTimeInMillis();
        } else {
            int deltaMillis = (int) (ms - lastMillis);
            millis = wrapField(deltaMillis, millis, 1000);
            if (carry != 0) {
                second = wrapField(carry, second, 60);
                if (carry != 0) {
                    minute = wrapField(carry, minute, 60);
                    if (carry != 0) {
                        hour = wrapField(carry, hour, 60);
                    }
                }
            }
            lastMillis = ms;
        }
    }

    public final void appendTo(StringBuilder out) {
        out.append(year).append("-");
        // Calendar months are zero-based, so padding applies below 9 (printed value under 10), and
        // month + 1 is printed.
        if (month < 9) {
            out.append(0);
        }
        out.append(month + 1).append("-");
        if (day < 10) {
            out.append(0);
        }
        out.append(day).append(" ");
        if (hour < 10) {
            out.append(0);
        }
        out.append(hour).append(":");

        if (minute < 10) {
            out.append(0);
        }
        out.append(minute).append(":");

        if (second < 10) {
            out.append(0);
        }
        out.append(second).append(".");

        if (millis < 10) {
            out.append("00");
        } else if (millis < 100) {
            out.append(0);
        }
        out.append(millis);
    }
}
