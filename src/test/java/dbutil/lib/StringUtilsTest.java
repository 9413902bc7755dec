/*
 * Checks StringUtils helpers against fixed inputs: the TRUE/FALSE flag strings and how loose
 * values read as booleans, int parsing that falls back to zero, a page offset held at zero or
 * above, quote doubling for SQL, recognising a SHA-1 hex digest, and in-place trimming and set
 * difference on string arrays. No test depends on another.
 */
package dbutil.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void dbFlagsRoundTrip() {
        assertEquals("TRUE", StringUtils.bool2str(true));
        assertEquals("FALSE", StringUtils.bool2str(false));
        assertTrue(StringUtils.toBoolean(StringUtils.bool2str(true)));
        assertFalse(StringUtils.toBoolean(StringUtils.bool2str(false)));
        // Every value here must read as true, the Boolean object as well as the strings; each
        // value doubles as its failure message.
        for (Object yes : new Object[] {"true", "1", "Y", Boolean.TRUE}) {
            assertTrue(StringUtils.toBoolean(yes), String.valueOf(yes));
        }
        // null and the empty string must read as false rather than throw.
        for (Object no : new Object[] {null, "", "0", "N", Boolean.FALSE}) {
            assertFalse(StringUtils.toBoolean(no), String.valueOf(no));
        }
    }

    @Test
    void toIntFallsBackToZero() {
        assertEquals(0, StringUtils.toInt((Object) null));
        assertEquals(0, StringUtils.toInt(""));
        assertEquals(0, StringUtils.toInt("  "));
        assertEquals(0, StringUtils.toInt("abc"));
        assertEquals(42, StringUtils.toInt(" 42 "));
        assertEquals(7, StringUtils.toInt(Integer.valueOf(7)));
    }

    @Test
    void offsetIsNeverNegative() {
        // The three cases fit (page − 1) × size held at zero: (3 − 1) × 20 = 40, (1 − 1) × 25 = 0,
        // and page 0 would give −100000 but yields 0.
        assertEquals(40, StringUtils.getOffset(20, 3));
        assertEquals(0, StringUtils.getOffset(25, 1));
        assertEquals(0, StringUtils.getOffset(100000, 0));
    }

    @Test
    void escapesAndHashChecks() {
        assertEquals("O''Brien", StringUtils.escapeSql("O'Brien"));
        // A 40-character hex SHA-1 digest counts as hashed; the plain word and null do not.
        assertTrue(StringUtils.isHashed(DigestUtils.sha1Hex("secret")));
        assertFalse(StringUtils.isHashed("secret"));
        assertFalse(StringUtils.isHashed(null));
    }

    @Test
    void arrays() {
        String[] a = {" 10.0.0.1 ", "10.0.0.2\t"};
        // trimAll changes the array it is given, so the assertion checks a itself; the tab is
        // removed as well as the spaces.
        StringUtils.trimAll(a);
        assertArrayEquals(new String[] {"10.0.0.1", "10.0.0.2"}, a);

        // subtract keeps the first array's order and ignores entries of the second that the first
        // lacks ("4"); taking away every entry gives an empty array, not null.
        assertArrayEquals(new String[] {"1", "3"},
                StringUtils.subtract(new String[] {"1", "2", "3"}, new String[] {"2", "4"}));
        assertArrayEquals(new String[0], StringUtils.subtract(new String[] {"2"}, new String[] {"2"}));
    }
}
