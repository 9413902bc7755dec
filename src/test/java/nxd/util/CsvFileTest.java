/*
 * Writes three rows of different lengths to a temporary CSV file and reads them back. The check is
 * that commas, double quotes and newlines inside cells survive the round trip, and that a null
 * cell comes back as an empty string.
 */
package nxd.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvFileTest {

    @Test
    void writeThenReadKeepsEveryCell(@TempDir Path dir) throws Exception {
        String path = dir.resolve("list.csv").toString();
        // The middle row holds a comma, embedded quotes, a newline and a null; the last row has
        // one cell.
        List<Object[]> rows = List.of(
                new Object[] { "Domain", "Description" },
                new Object[] { "a.com", "x, y", "say \"hi\"", "two\nlines", null },
                new Object[] { "b.com" });

        assertTrue(CsvFile.write(path, rows));
        List<Object[]> back = CsvFile.read(path);

        assertEquals(3, back.size());
        assertArrayEquals(new Object[] { "Domain", "Description" }, back.get(0));
        assertArrayEquals(new Object[] { "a.com", "x, y", "say \"hi\"", "two\nlines", "" }, back.get(1));
        // Short rows are read back at their own length, with no padding to the width of other
        // rows.
        assertArrayEquals(new Object[] { "b.com" }, back.get(2));
    }
}
