package dbutil.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.xbill.DNS.Type;

/**
 * Static string helpers used across the project. DB flags are stored as the strings "TRUE" and
 * "FALSE". Where several names are one operation, the first name does the work and the others
 * delegate to it.
 */
public final class StringUtils {

    private StringUtils() {
    }

    // ---- emptiness ----

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    // ---- numbers ----

    /**
     * A Number gives its int value; anything else is parsed as trimmed text. Null, blank or
     * non-numeric values give 0.
     */
    public static int toInt(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            // intValue truncates: 3.9 gives 3, and a long beyond the int range wraps.
            return ((Number) o).intValue();
        }
        // For example, " 42 " gives 42, while "12.5" and "3000000000" give 0.
        return NumberUtils.toInt(o.toString().trim(), 0);
    }

    public static int parseInt(String s) {
        return toInt(s);
    }

    /** true gives 1, false gives 0. */
    public static int toInt(boolean b) {
        return BooleanUtils.toInteger(b);
    }

    /** The trimmed text as a long; empty or bad input gives 0. */
    public static long parseNumber(String s) {
        return s == null ? 0L : NumberUtils.toLong(s.trim(), 0L);
    }

    // ---- boolean <-> DB flag ----

    /**
     * True for Boolean.TRUE and for the text "TRUE" (any case), "1" or "Y"; false for anything
     * else, including null and "".
     */
    public static boolean toBoolean(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = o.toString().trim();
        // An Integer 1 reads as "1" and is true. A Double 1.0 reads as "1.0" and is false, as are
        // "yes" and "on".
        return s.equalsIgnoreCase("TRUE") || s.equals("1") || s.equalsIgnoreCase("Y");
    }

    public static boolean toBool(Object o) {
        return toBoolean(o);
    }

    /** Non-zero is true. */
    public static boolean toBoolean(int i) {
        // Any non-zero value is true, negatives included.
        return BooleanUtils.toBoolean(i);
    }

    /** The DB flag for b: "TRUE" or "FALSE". */
    public static String bool2str(boolean b) {
        return BooleanUtils.toString(b, "TRUE", "FALSE");
    }

    public static String boolToStr(boolean b) {
        return bool2str(b);
    }

    public static String boolToString(boolean b) {
        return bool2str(b);
    }

    public static String toFlag(boolean b) {
        return bool2str(b);
    }

    public static String toDbValue(boolean b) {
        return bool2str(b);
    }

    // ---- null-safe text ----

    /** null gives "", anything else its toString(). */
    public static String toStr(Object o) {
        return Objects.toString(o, "");
    }

    public static String nullToEmpty(String s) {
        return toStr(s);
    }

    public static String asString(Object o) {
        return toStr(o);
    }

    /** null gives ""; otherwise the trimmed text. */
    public static String toSafeString(String s) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(s);
    }

    /** HTML-escaped text for an e-mail template; null gives "". */
    @SuppressWarnings("deprecation")
    public static String toText(Object o) {
        // escapeHtml4 escapes &, <, > and " and named characters, but not the single quote.
        return StringEscapeUtils.escapeHtml4(toStr(o));
    }

    // ---- paging ----

    /** The row offset of a 1-based page: (page - 1) * limit, never below 0. */
    public static int getOffset(int limit, int page) {
        // Page 0 or a negative page gives 0. For example, limit 20 on page 3 gives 40.
        return Math.max(0, (page - 1) * limit);
    }

    public static int calcOffset(int limit, int page) {
        return getOffset(limit, page);
    }

    public static int toOffset(int limit, int page) {
        return getOffset(limit, page);
    }

    // ---- joining and lists ----

    public static String join(Object[] arr, String sep) {
        // Null elements are joined as "".
        return org.apache.commons.lang3.StringUtils.join(arr, sep);
    }

    public static String join(Iterable<?> list, String sep) {
        return org.apache.commons.lang3.StringUtils.join(list, sep);
    }

    public static String joinList(List<String> list, String sep) {
        return join(list, sep);
    }

    /** Drops null and blank entries and repeats, keeping first-seen order. */
    public static List<String> normalizeList(List<String> list) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String s : list) {
            // Entries aren't trimmed, so " a" and "a" are both kept.
            if (isNotBlank(s)) {
                set.add(s);
            }
        }
        return new ArrayList<>(set);
    }

    /** Removes repeats, keeping first-seen order. */
    public static String[] distinct(String[] arr) {
        // A null entry is kept, once.
        return new LinkedHashSet<>(Arrays.asList(arr)).toArray(new String[0]);
    }

    /** The elements of a that are not in b, in a's order. */
    public static String[] subtract(String[] a, String[] b) {
        List<String> rest = Arrays.asList(b);
        // Matching uses equals, so it is case-sensitive. Each element of a is looked up by a
        // linear scan of b.
        return Arrays.stream(a).filter(s -> !rest.contains(s)).toArray(String[]::new);
    }

    /** Trims every non-null element in place. */
    public static void trimAll(String[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                arr[i] = arr[i].trim();
            }
        }
    }

    /** Trims the elements in place (DHCP DNS/NTP address lists). */
    public static void normalize(String[] arr) {
        trimAll(arr);
    }

    /** The set bit indexes as a comma list, the form of the policy category columns. */
    public static String bitsToString(BitSet bits) {
        // Indexes come in ascending order: bits 1, 3 and 5 give "1,3,5". An empty set gives "".
        return bits.stream().mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    // ---- cutting text ----

    /** The first maxLen characters; null stays null. */
    public static String truncate(String s, int maxLen) {
        // A negative maxLen throws IllegalArgumentException. Text already short enough is returned
        // as it is.
        return org.apache.commons.lang3.StringUtils.truncate(s, maxLen);
    }

    public static String left(String s, int n) {
        return truncate(s, n);
    }

    /** The text after the first open and before the following close, or null. */
    public static String between(String s, String open, String close) {
        // Also null when any argument is null.
        return org.apache.commons.lang3.StringUtils.substringBetween(s, open, close);
    }

    // ---- checks ----

    public static boolean isNumeric(String s) {
        // False for "" and for "-1" or "1.5". Digits from other scripts count.
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    /** Every character is printable ASCII (0x20-0x7E). */
    public static boolean isAscii(String s) {
        // True for "", false for null.
        return org.apache.commons.lang3.StringUtils.isAsciiPrintable(s);
    }

    /** True when s is already a stored password hash: SHA-1 hex (40 hex digits) or nxd.util.PasswordHash's form. */
    public static boolean isHashed(String s) {
        // The whole string must match: 40 hex digits of either case, or
        // pbkdf2$<digits>$<base64>$<base64>.
        return s != null && s.matches("[0-9a-fA-F]{40}|pbkdf2\\$\\d+\\$[A-Za-z0-9+/=]+\\$[A-Za-z0-9+/=]+");
    }

    /** Doubles single quotes, for a value placed inside '...'. */
    public static String escapeSql(String s) {
        // For example, O'Brien becomes O''Brien.
        return s == null ? null : s.replace("'", "''");
    }

    // ---- other ----

    /** Thread.sleep that swallows InterruptedException (callers loop and catch nothing). */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // ignored: the callers' loops simply go on
        }
    }

    public static void pause(long ms) {
        sleep(ms);
    }

    /** The DNS record-type mnemonic, e.g. 1 gives "A" and 28 gives "AAAA". */
    public static String typeName(int type) {
        return Type.string(type);
    }
}
