/*
 * Checks DateUtil's string-based date arithmetic, where every call takes a pattern and returns
 * text in that pattern. It also checks that bad input yields the input itself, "", an empty array
 * or 0 instead of an exception.
 */
package dbutil.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    @Test
    void addAndConvert() {
        // Subtracting 7200 s from 01:00 on Jan 1 crosses the year boundary back to 23:00 on Dec
        // 31. 2024 is a leap year, so one day after Feb 28 is Feb 29.
        assertEquals("202312312300", DateUtil.add("yyyyMMddHHmm", "202401010100", -7200));
        assertEquals("20240229", DateUtil.addSeconds("yyyyMMdd", "20240228", 86400));
        assertEquals("2024/01/31 23:59",
                DateUtil.convertFormat("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", "202401312359"));
    }

    @Test
    void rangesExcludeTheEnd() {
        // The step may be negative. Counting down 300 s from 10:00 stops before 09:45, so the end
        // value is excluded, as 20240202 is in the daily range.
        assertArrayEquals(new String[] {"202401011000", "202401010955", "202401010950"},
                DateUtil.range("yyyyMMddHHmm", "202401011000", "202401010945", -300));
        assertArrayEquals(new String[] {"20240130", "20240131", "20240201"},
                DateUtil.range("yyyyMMdd", "20240130", "20240202", 86400));
    }

    @Test
    void listDatesGivesCount() {
        // With a count of 7 and daily steps, the list from Feb 28, 2024 runs through Feb 29 to Mar
        // 5.
        String[] d = DateUtil.listDates("yyyyMMdd", "20240228", 86400, 7);
        assertEquals(7, d.length);
        assertEquals("20240228", d[0]);
        assertEquals("20240305", d[6]);
    }

    @Test
    void daysBetweenIsFirstMinusSecond() {
        // The result is the first date minus the second: Jan 15 minus Jan 1 is 14, and swapping
        // them gives -14.
        assertEquals(14, DateUtil.daysBetween("yyyyMMdd", "20240115", "20240101"));
        assertEquals(-14, DateUtil.daysBetween("yyyyMMdd", "20240101", "20240115"));
    }

    @Test
    void badInputDoesNotThrow() {
        assertEquals("bad", DateUtil.convertFormat("yyyyMMdd", "yyyy-MM-dd", "bad"));
        assertEquals("bad", DateUtil.add("yyyyMMdd", "bad", 60));
        // A null input gives "", while an unparsable string is returned as it came.
        assertEquals("", DateUtil.convertFormat("yyyyMMdd", "yyyy-MM-dd", null));
        assertEquals(0, DateUtil.range("yyyyMMdd", "bad", "20240101", 86400).length);
        assertEquals(0, DateUtil.parseDate("yyyyMMddHHmm", "bad"));
        assertEquals(0, DateUtil.daysBetween("yyyyMMdd", "bad", "20240101"));
    }
}
