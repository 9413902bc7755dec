package nxd.util;

import org.apache.commons.lang3.StringUtils;

import admin.AppPaths;
import dbutil.lib.FileUtil;

/**
 * Converts between the stored compact times (yyyyMMdd, yyyyMMddHHmm, yyyyMMddHHmmss) and the GUI
 * display form chosen by the date_display setting of the local config file ("y-m-d", "y/m/d",
 * "d/m/y", "d.m.y", "m/d/y", "m.d.y"; "y/m/d" when unset). Times show as " HH:mm[:ss]".
 */
public class DateFormatter {
    private static final String DEFAULT_DISPLAY = "y/m/d";

    private static String displaySetting() {
        String s = FileUtil.readConfigMap(AppPaths.localConfigFile).get("date_display");
        // Anything that isn't three of y, m, d with -, / or . between them falls back to y/m/d.
        return s != null && s.matches("[ymd][-/.][ymd][-/.][ymd]") ? s : DEFAULT_DISPLAY;
    }

    /** The display pattern (SimpleDateFormat), e.g. "dd.MM.yyyy HH:mm". */
    public static String getDisplayFormat(boolean withTime) {
        // For example, "d.m.y" becomes "dd.MM.yyyy". The replacements bring in no lower-case m or
        // d, so later steps don't touch earlier ones.
        String pattern = displaySetting().replace("y", "yyyy").replace("m", "MM").replace("d", "dd");
        return withTime ? pattern + " HH:mm" : pattern;
    }

    /** Compact → display, e.g. "202401311030" → "31.01.2024 10:30"; other values are returned as given. */
    public static String toDisplay(String compact) {
        // Only 8, 12 or 14 digits are converted; null gives "".
        if (compact == null || !compact.matches("\\d{8}(\\d{4}(\\d{2})?)?")) {
            return StringUtils.defaultString(compact);
        }
        String setting = displaySetting();
        StringBuilder b = new StringBuilder();
        // i walks the letter positions 0, 2 and 4 of the setting. The separators at 1 and 3 are
        // copied between the fields.
        for (int i = 0; i < 5; i += 2) {
            char field = setting.charAt(i);
            b.append(field == 'y' ? compact.substring(0, 4) : field == 'm' ? compact.substring(4, 6) : compact.substring(6, 8));
            if (i < 4) {
                b.append(setting.charAt(i + 1));
            }
        }
        if (compact.length() >= 12) {
            b.append(' ').append(compact, 8, 10).append(':').append(compact, 10, 12);
        }
        if (compact.length() == 14) {
            b.append(':').append(compact, 12, 14);
        }
        return b.toString();
    }

    /**
     * Display → compact digits in y-M-d-H-m order, e.g. "31.01.2024 10:30" → "202401311030". A date
     * that starts with a four-digit year is read as y-m-d whatever the setting. A value with fewer
     * than three number groups (already compact, or no date) is returned as given.
     */
    public static String fromDisplay(String display) {
        // Splits on runs of non-digits. For example, "31.01.2024 10:30" gives 31, 01, 2024, 10,
        // 30.
        String[] parts = StringUtils.defaultString(display).trim().split("\\D+");
        if (parts.length < 3) {
            return StringUtils.defaultString(display);
        }
        // A four-digit first group overrides the setting, so "2024-01-31" reads correctly under
        // d/m/y.
        String order = parts[0].length() == 4 ? "ymd" : displaySetting().replaceAll("[^ymd]", "");
        String[] ymd = new String[3];
        for (int i = 0; i < 3; i++) {
            ymd["ymd".indexOf(order.charAt(i))] = parts[i];
        }
        StringBuilder b = new StringBuilder(ymd[0]);
        for (int i = 1; i < parts.length; i++) {
            // Month, day and the time groups are padded to two digits; the year is not. For
            // example, "1/2/2024" under d/m/y gives "20240201".
            b.append(StringUtils.leftPad(i < 3 ? ymd[i] : parts[i], 2, '0'));
        }
        return b.toString();
    }

    public static String timestampFormat(boolean withSeconds) {
        return getDisplayFormat(true) + (withSeconds ? ":ss" : "");
    }

    public static String toDisplayFormat(String compact) {
        return toDisplay(compact);
    }

    public static String format(String compact) {
        return toDisplay(compact);
    }

    public static String toDisplayTime(String compact) {
        return toDisplay(compact);
    }

    public static String formatDate(String compact) {
        return toDisplay(compact);
    }

    public static String formatTimestamp(String compact) {
        return toDisplay(compact);
    }

    public static String toDisplayDate(String compact) {
        return toDisplay(compact);
    }

    public static String normalize(String display) {
        return fromDisplay(display);
    }

    public static String fromDisplayTime(String display) {
        return fromDisplay(display);
    }

    public static String toCompactDate(String display) {
        return fromDisplay(display);
    }
}
