/*
 * Formats a time given in epoch seconds for display, either as the time elapsed until now or as a
 * date, with the form picked by the type. Callers set type and seconds through the builder and
 * then call format. The unit words and date patterns come from string resources, so the wording
 * follows the app's resources.
 */
package com.ralnevia.android;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeStamp {

    private TimeStampType type;
    private long seconds;
    private Context context;

    public enum TimeStampType{
        TIME_STAMP_TYPE_REMARK,
        TIME_STAMP_TYPE_CHAT,
        TIME_STAMP_TYPE_MESSAGE,
    }


    /**
     * A null type throws a NullPointerException from the switch in format, and the builder leaves
     * type null unless setType is called.
     */
    protected TimeStamp(TimeStampType type, long seconds, Context context) {
        this.type = type;
        this.seconds = seconds;
        this.context = context;
    }

    public String format(){
        String timeStampStr;
        switch (type){
            case TIME_STAMP_TYPE_REMARK:
                timeStampStr = formatRelative(context, seconds, false);
                break;
            case TIME_STAMP_TYPE_CHAT:
                timeStampStr = formatRelative(context, seconds, true);
                break;
            case TIME_STAMP_TYPE_MESSAGE:
                timeStampStr = formatDate(context, seconds);
                break;
            default:
                timeStampStr = formatRelative(context, seconds, false);
                break;
        }
        return timeStampStr;
    }

    public static class TimeStampBuilder{
        private Context context;
        private TimeStampType type;
        private long seconds;

        public TimeStampBuilder(Context context) {
            this.context = context;
        }

        public TimeStampBuilder setType(TimeStampType type) {
            this.type = type;
            return this;
        }

        public TimeStampBuilder setSeconds(long seconds) {
            this.seconds = seconds;
            return this;
        }

        public TimeStamp build(){
            TimeStamp timeStamp = new TimeStamp(type, seconds, context);
            return timeStamp;
        }
    }

    /**
     * The pattern is itself a string resource, applied in the default locale and the device time
     * zone.
     */
    private static String formatDate(Context context, long seconds){
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.remark_other_word_day), Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(seconds));
        return formatter.format(calendar.getTime());

    }

    /**
     * Picks a unit from the elapsed seconds and fills its value into the matching state string;
     * for example 7,200 seconds ago gives state 2 with value "2" in hours. From 30 days on,
     * patterns[4] formats the original time instead of a count, and needShortState swaps in the
     * short state strings.
     */
    private static String formatRelative(Context context, long seconds, boolean needShortState){
        long originalTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // the date patterns format the original time, not the elapsed one
        long timeMillis = TimeUnit.SECONDS.toMillis(seconds);
        seconds = originalTime - seconds;
        // Both arrays are indexed by state, so each needs at least five entries.
        String[] patterns = context.getResources().getStringArray(R.array.remark_date_patterns);
        String[] states = context.getResources().getStringArray(R.array.remark_date_states);
        if(needShortState) states = context.getResources().getStringArray(R.array.remark_date_short_states);
        String value = null;
        int state = 0;
        // A time in the future makes the difference negative, which lands in this branch and shows
        // a negative seconds count.
        if (seconds < 60){
            state = 0;
            value = String.valueOf(seconds);
        }else if(seconds < 3600){
            state = 1;
            value = String.valueOf(seconds / 60);
        }else if(seconds < 86400){
            state = 2;
            value = String.valueOf(seconds / 3600);
        }else if(seconds < 86400 * 30){
            state = 3;
            value = String.valueOf(seconds / 86400);
        }else if(seconds < 86400 * 365){
            state = 4;
            SimpleDateFormat formatter = new SimpleDateFormat(patterns[state],Locale.getDefault());
            value = formatter.format(timeMillis);
        }else {
            state = 4;
            SimpleDateFormat formatter = new SimpleDateFormat(patterns[state],Locale.getDefault());
            value = formatter.format(timeMillis);
        }
        return String.format(states[state], value);
    }



}
