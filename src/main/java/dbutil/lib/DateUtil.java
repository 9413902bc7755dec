package dbutil.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Static date helpers. Every fmt is a SimpleDateFormat pattern in the local time zone; epoch
 * times are int seconds. Nothing here throws: a value that doesn't parse gives the input back
 * (or "", 0 or an empty list). Where several names are one operation, the first name does the
 * work and the others delegate to it.
 */
public final class DateUtil {

    /**
     * One calendar day in milliseconds, used only by daysBetween after both dates are moved onto
     * local wall-clock time.
     */
    private static final long DAY_MS = 86400000L;

    private DateUtil() {
    }

    // ---- now as epoch seconds ----

    public static int now() {
        // The milliseconds are divided before the cast, so only the seconds value is narrowed to
        // int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int nowSeconds() {
        return now();
    }

    public static int currentTime() {
        return now();
    }

    /** Minutes since the epoch (callers take it modulo 5, 120 or 1440 to run periodic work). */
    public static int currentMinute() {
        // For example, a caller running work when currentMinute() % 120 == 0 runs it once every
        // two hours.
        return now() / 60;
    }

    // ---- now formatted ----

    public static String now(String fmt) {
        return format(fmt, new Date());
    }

    public static String formatNow(String fmt) {
        return now(fmt);
    }

    public static String today(String fmt) {
        return now(fmt);
    }

    public static String getNow(String fmt) {
        return now(fmt);
    }

    public static String format(String fmt) {
        return now(fmt);
    }

    /** Today as digits only, yyyyMMdd. */
    public static String dateStamp() {
        return now("yyyyMMdd");
    }

    // ---- now plus seconds (negative: the past) ----

    public static String nowOffset(String fmt, int secs) {
        // Seconds that are a whole number of days move by calendar days (see shift), so the time
        // of day stays the same across a daylight-saving change.
        return format(fmt, shift(new Date(), secs));
    }

    public static String formatOffset(String fmt, int secs) {
        return nowOffset(fmt, secs);
    }

    public static String nowPlus(String fmt, int secs) {
        return nowOffset(fmt, secs);
    }

    public static String getNowWithOffset(String fmt, int secs) {
        return nowOffset(fmt, secs);
    }

    public static String formatFromNow(String fmt, int secs) {
        return nowOffset(fmt, secs);
    }

    public static String relativeDate(String fmt, int secs) {
        return nowOffset(fmt, secs);
    }

    // ---- a given date plus an offset ----

    /** date (in fmt) plus secs, in fmt; the input itself when it doesn't parse. */
    public static String add(String fmt, String date, int secs) {
        Date d = parse(fmt, date);
        // The original text is returned unchanged, not reformatted, so a caller can't tell "didn't
        // parse" from "offset 0" by the shape of the result.
        return d == null ? Objects.toString(date, "") : format(fmt, shift(d, secs));
    }

    public static String addSeconds(String fmt, String date, int secs) {
        return add(fmt, date, secs);
    }

    public static String addDays(String fmt, String date, int days) {
        // For example, 3 days gives 259200 seconds. That is a multiple of 86400, so shift adds 3
        // calendar days rather than 259200 seconds.
        return add(fmt, date, days * 86400);
    }

    /** d1 - d2 in whole days (local time); 0 when either doesn't parse. */
    public static int daysBetween(String fmt, String d1, String d2) {
        Date a = parse(fmt, d1);
        Date b = parse(fmt, d2);
        if (a == null || b == null) {
            return 0;
        }
        // Both instants are shifted by their own zone offset first. A 23-hour spring-forward day
        // then still measures 24 local hours, which gives 1. The division truncates toward zero,
        // so 36 hours gives 1 and -36 hours gives -1.
        return (int) ((localMillis(a) - localMillis(b)) / DAY_MS);
    }

    // ---- reformat ----

    public static String convertFormat(String inFmt, String outFmt, String value) {
        // Month and day names in outFmt are written in the JVM's default formatting locale.
        return formatDate(inFmt, outFmt, value, Locale.getDefault(Locale.Category.FORMAT));
    }

    public static String convert(String inFmt, String outFmt, String value) {
        return convertFormat(inFmt, outFmt, value);
    }

    public static String reformat(String inFmt, String outFmt, String value) {
        return convertFormat(inFmt, outFmt, value);
    }

    /** value from inFmt to outFmt, written in the given locale; the input when it doesn't parse. */
    public static String formatDate(String inFmt, String outFmt, String value, Locale locale) {
        Date d = parse(inFmt, value);
        return d == null ? Objects.toString(value, "") : new SimpleDateFormat(outFmt, locale).format(d);
    }

    // ---- conversions ----

    public static Date toDate(int epochSec) {
        // The 1000L keeps the multiplication in long. As an int it would overflow for anything
        // past about 24.8 days (2147483 seconds).
        return new Date(epochSec * 1000L);
    }

    public static String format(String fmt, Date date) {
        // A new SimpleDateFormat for every call, because one instance can't be shared between
        // threads.
        return new SimpleDateFormat(fmt).format(date);
    }

    public static String format(String fmt, long epochSec) {
        return format(fmt, new Date(epochSec * 1000L));
    }

    /** value in fmt as epoch seconds; 0 when it doesn't parse. */
    public static int parseDate(String fmt, String value) {
        Date d = parse(fmt, value);
        return d == null ? 0 : (int) (d.getTime() / 1000);
    }

    // ---- sequences ----

    /** count values: start, start + step, start + 2 * step, ... (empty when start doesn't parse). */
    public static String[] listDates(String fmt, String start, int stepSecs, int count) {
        List<String> list = new ArrayList<>();
        Date d = parse(fmt, start);
        // The d != null check also covers a start that doesn't parse. A count of 0 or less gives
        // an empty array.
        for (int i = 0; d != null && i < count; i++) {
            list.add(format(fmt, d));
            d = shift(d, stepSecs);
        }
        return list.toArray(new String[0]);
    }

    public static String[] series(String fmt, String start, int stepSecs, int count) {
        return listDates(fmt, start, stepSecs, count);
    }

    /**
     * from, from + step, ... up to to, which is excluded. A negative step walks back from from
     * down to to. Empty when a value doesn't parse or the step is 0.
     */
    public static String[] range(String fmt, String from, String to, int stepSecs) {
        List<String> list = new ArrayList<>();
        Date d = parse(fmt, from);
        Date end = parse(fmt, to);
        if (d == null || end == null || stepSecs == 0) {
            return new String[0];
        }
        // The loop runs toward end in the step's direction. Step 0 is rejected above because it
        // would never end. For example, days 1, 2 and 3 come from from = the 1st, to = the 4th,
        // step 86400.
        while (stepSecs > 0 ? d.before(end) : d.after(end)) {
            list.add(format(fmt, d));
            d = shift(d, stepSecs);
        }
        return list.toArray(new String[0]);
    }

    public static String[] listDatesBetween(String fmt, String start, String end, int stepSecs) {
        return range(fmt, start, end, stepSecs);
    }

    // ---- internals ----

    /** null when value is null or doesn't parse with fmt. */
    private static Date parse(String fmt, String value) {
        // SimpleDateFormat is lenient by default and reads only a leading match. So "2024-02-30"
        // parses as 1 March, and trailing text is ignored.
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(fmt).parse(value);
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * d plus secs. Whole days are added as calendar days, so a daylight-saving change doesn't
     * move a day step off midnight.
     */
    private static Date shift(Date d, int secs) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // A secs value of 0 or any negative multiple of 86400 also takes this branch; -86400 moves
        // back one calendar day. A value such as 90000 is added as plain seconds.
        if (secs % 86400 == 0) {
            c.add(Calendar.DAY_OF_MONTH, secs / 86400);
        } else {
            c.add(Calendar.SECOND, secs);
        }
        return c.getTime();
    }

    private static long localMillis(Date d) {
        // getOffset includes daylight saving in effect at that instant, so two dates on either
        // side of a change get different offsets.
        return d.getTime() + TimeZone.getDefault().getOffset(d.getTime());
    }
}
