/*
 * Three round trips through utilities. DateFormatter converts between the compact yyyyMMddHHmm
 * form and a display form chosen by date_display in a local properties file. RecordBuilder builds
 * an update that changes only the columns put into it, run on a private in-memory H2 table.
 * ZipUtil password-protects a file and refuses to unzip it with the wrong password.
 */
package nxd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import admin.AppPaths;
import dbutil.lib.Database;
import net.lingala.zip4j.exception.ZipException;

class UtilRoundTripTest {

    @Test
    void dateFormatterFollowsDateDisplay(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("local.properties");
        Files.writeString(conf, "date_display=d.m.y\n");
        // DateFormatter takes date_display from this file; d.m.y gives the dd.MM.yyyy HH:mm
        // pattern checked below.
        AppPaths.localConfigFile = conf.toString();

        // 202401311030 splits into 2024, 01, 31, 10 and 30, which are shown as 31.01.2024 10:30.
        assertEquals("31.01.2024 10:30", DateFormatter.toDisplay("202401311030"));
        assertEquals("202401311030", DateFormatter.fromDisplay("31.01.2024 10:30"));
        assertEquals("31.01.2024", DateFormatter.toDisplayDate("20240131"));
        assertEquals("20240131", DateFormatter.toCompactDate("31.01.2024"));
        assertEquals("dd.MM.yyyy HH:mm", DateFormatter.getDisplayFormat(true));
    }

    @Test
    void recordBuilderUpdatesOnlyThePutColumns() {
        try (Database db = new Database()) {
            // A named in-memory H2 database used only by this test.
            assertTrue(db.connectH2("jdbc:h2:mem:record-builder", "sa", ""));
            db.update("create table dhcp_setup (start_ip varchar(15), lease_seconds varchar(10),"
                    + " secondary_flag varchar(1), update_timestamp int)");
            db.update("insert into dhcp_setup values ('10.0.0.2', '3600', '1', 0)");

            RecordBuilder rb = new RecordBuilder("dhcp_setup");
            rb.put("start_ip", "10.0.0.50");
            rb.put("lease_seconds", "7200");
            // An int value is put alongside the string values.
            rb.put("update_timestamp", 1700000000);
            assertTrue(db.update(rb.getSql(), rb.getArgs()));

            // secondary_flag stays 1 because it was never put, and a row count of 1 shows the
            // statement updated the row rather than inserting a new one.
            assertEquals("10.0.0.50 7200 1 1700000000", db.queryString(
                    "select start_ip || ' ' || lease_seconds || ' ' || secondary_flag || ' ' || update_timestamp from dhcp_setup"));
            assertEquals(1, db.queryInt("select count(*) from dhcp_setup"));
        }
    }

    @Test
    void zipNeedsItsPassword(@TempDir Path dir) throws Exception {
        Path src = dir.resolve("jahaslist_202401311030");
        Files.writeString(src, "a.com,5\nb.com,7");
        String zip = dir.resolve("jahaslist_202401311030.nxz").toString();

        ZipUtil.zip(src.toString(), zip, "secret");
        // The source is deleted so that a successful unzip has to recreate it.
        Files.delete(src);
        assertThrows(ZipException.class, () -> ZipUtil.unzip(zip, "wrong"));
        // Clears whatever the failed unzip may have left before the correct password is tried.
        Files.deleteIfExists(src);

        // unzip returns the path of the extracted file: the archive's directory and the name
        // without .nxz.
        assertEquals(src.toString(), ZipUtil.unzip(zip, "secret"));
        assertEquals("a.com,5\nb.com,7", Files.readString(src));
    }
}
