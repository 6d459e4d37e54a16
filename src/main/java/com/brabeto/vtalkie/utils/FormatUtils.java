/*
 * Static helpers that turn numbers and date strings into display text: time codes, distances with
 * metre or kilometre units, relative dates through PrettyTime, and a color picked from an array by
 * position.
 */
package com.brabeto.vtalkie.utils;

import android.content.Context;

import com.brabeto.vtalkie.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class FormatUtils {

    private static final String TAG = FormatUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Example: 3725 gives hours 1, remainder 125, minutes 2, seconds 5, so "01:02:05"; 125 gives
     * "02:05", as hours are left out when zero.
     */
    public static String formatAsTimeCode(int s) {
        int hours = s / 3600, remainder = s % 3600, minutes = remainder / 60, seconds = remainder % 60;
        StringBuffer buffer = new StringBuffer();
        if (hours > 0) {
            buffer.append(String.format("%02d", hours)).append(":");
        }
        buffer.append(String.format("%02d", minutes)).append(":");
        buffer.append(String.format("%02d", seconds));
        return buffer.toString();
    }

    public static int formatColor(int[] colors, int position, int length) {
        // Scales position over length onto the array; subtracting .01 keeps position equal to
        // length inside it. With 3 colors, position 5 and length 10, 2.99 * 5 / 10 = 1.495 gives
        // index 1. length must be positive.
        return colors[(int) ((colors.length - .01f) * position / length)];
    }

    public static String formatDistance(long meters) {
        // Examples: 850 gives "850m", 2500 gives "2.5km" through formatDec, and 25000 gives "25km"
        // with the fraction truncated.
        return meters < 1000 ? (int) meters + "m" : meters < 10000 ? formatDec(meters / 1000f, 1) + "km" : (int) (meters / 1000f) + "km";
    }

    public static CharSequence formatRelativeDate(Context context, String date) {
        String formatDate = "--:--";
        SimpleDateFormat formatter;
        Date postDate;
        try {
            // The pattern comes from a string resource; on a ParseException the "--:--"
            // placeholder is returned.
            formatter = new SimpleDateFormat(context.getString(R.string.date_pattern));
            postDate = formatter.parse(date);
            PrettyTime time = new PrettyTime();
            formatDate = time.format(postDate);
        } catch (ParseException e) {
            // unparsable date keeps the placeholder
        }
        return formatDate;
    }

    public static CharSequence formatRelativeDate(int time) {
        PrettyTime prettyTime = new PrettyTime();
        Calendar date = Calendar.getInstance();
        // time is in seconds; multiplying by 1000L in long arithmetic keeps the millisecond value
        // from overflowing int.
        date.setTimeInMillis(time * 1000L);
        return prettyTime.format(date);
    }

    /**
     * format float number
     * @param val value
     * @param dec decimal part length
     * @return formatted value
     */
    static String formatDec(float val, int dec) {
        int factor = (int) Math.pow(10, dec);
        int front = (int) val;
        // Truncates instead of rounding: 2.57 with dec 1 gives factor 10, front 2 and back 25 % 10
        // = 5, so "2.5".
        int back = (int) Math.abs(val * factor) % factor;
        return front + "." + back;
    }

}
