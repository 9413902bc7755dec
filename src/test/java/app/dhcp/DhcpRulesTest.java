package app.dhcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import nxd.dao.ParamTest;
import nxd.filter.IpFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Lease rules of the pool behind the DHCP server, and the DHCP settings checks. */
class DhcpRulesTest {

    /**
     * Locally administered MACs, so no real card's address is used.
     */
    private static final String MAC1 = "02:00:00:00:01:01";
    private static final String MAC2 = "02:00:00:00:01:02";
    private static final String MAC3 = "02:00:00:00:01:03";

    private IpPool pool;

    @BeforeEach
    void freshPool() throws Exception {
        DhcpTestHome.reset();
        pool = IpPool.getInstance();
    }

    @Test
    void poolLeasesTheRangeUntilFullAndKeepsLeasesAcrossReload() {
        assertEquals("127.0.0.51", pool.getUnleasedIp(MAC1, "one"));
        assertEquals("127.0.0.52", pool.getUnleasedIp(MAC2, "two"));
        // .53 is reserved for another MAC, so the pool is full.
        assertEquals("", pool.getUnleasedIp(MAC3, "three"));
        // A MAC that holds a lease gets it again.
        assertEquals("127.0.0.51", pool.getUnleasedIp(MAC1, "one"));

        // The leases come back from dhcp_ip_pool.
        pool.reloadPool();
        // After reloadPool the lease is read back from dhcp_ip_pool, not kept in memory.
        assertEquals(MAC2, pool.findLeasedIp("127.0.0.52").mac);
        assertEquals("", pool.getUnleasedIp(MAC3, "three"));
    }

    @Test
    void expiredOrReleasedAddressGoesToOneMacOnly() {
        String ip = pool.getUnleasedIp(MAC1, "one");
        pool.getUnleasedIp(MAC2, "two");

        // MAC1's lease runs out: the address passes to MAC3, and MAC1 does not get it as well.
        LeasedIp lease = pool.findLeasedIp(ip);
        // Moves the start back 7200 s and the expiry to one second ago, so the 3600 s lease has
        // run out.
        lease.setTimestamps(lease.leaseTimestamp - 7200, DateUtil.now() - 1);
        assertEquals(ip, pool.getUnleasedIp(MAC3, "three"));
        // .52 is still MAC2's and .53 is reserved, so MAC1 now gets the empty string.
        assertEquals("", pool.getUnleasedIp(MAC1, "one"));

        // A release (the console's /DEL_LEASED_IP) frees MAC2's address at once, in the table too.
        pool.delLeasedIp("127.0.0.52");
        try (Database db = DhcpTestHome.configDb()) {
            // A release leaves the row in place with an expiry in the past.
            assertTrue(db.queryInt("select expire_timestamp from dhcp_ip_pool where ip = ?", "127.0.0.52") < DateUtil.now());
        }
        assertEquals("127.0.0.52", pool.getUnleasedIp(MAC1, "one"));
    }

    @Test
    void reservedAddressStaysWithItsMacAfterTheReservationIsRemoved() {
        assertEquals(DhcpTestHome.RESERVED_IP, pool.getUnleasedIp(DhcpTestHome.RESERVED_MAC, "kept"));
        // Only the reservation goes; the running lease of RESERVED_MAC still holds .53.
        IpFilter.getInstance().clear();
        pool.getUnleasedIp(MAC1, "one");
        pool.getUnleasedIp(MAC2, "two");
        // the reserved MAC's lease still runs, so the pool is full
        assertEquals("", pool.getUnleasedIp(MAC3, "three"));
        assertEquals(DhcpTestHome.RESERVED_IP, pool.getUnleasedIp(DhcpTestHome.RESERVED_MAC, "kept"));
    }

    @Test
    void settingsAreChecked() throws Exception {
        DhcpSetup setup = DhcpSetup.getInstance();
        // The loaded settings must pass, so each failure below comes from its one change.
        setup.chkValidity();

        // 300 is not a valid octet.
        assertInvalid(s -> s.startIp = "127.0.0.300");
        // Outside the /24 of subnet_mask 255.255.255.0.
        assertInvalid(s -> s.endIp = "127.0.1.60");
        assertInvalid(s -> s.gatewayIp = "127.0.1.1");
        // The start comes after end_ip .53.
        assertInvalid(s -> s.startIp = "127.0.0.60");
        // A host name is refused as TFTP server.
        assertInvalid(s -> s.tftpServer = "boot.example");
        assertInvalid(s -> s.secondaryFlag = true);

        // A secondary's range must not overlap the primary's.
        assertTrue(setup.rangesOverlap("127.0.0.51", "127.0.0.53", "127.0.0.53", "127.0.0.60"));
        // Adjacent ranges do not overlap.
        assertFalse(setup.rangesOverlap("127.0.0.51", "127.0.0.53", "127.0.0.54", "127.0.0.60"));

        // The console accepts only reservations inside the range.
        assertFalse(ParamTest.isDhcpReservedIpOutOfRange("127.0.0.52"));
        // .54 lies one past end_ip.
        assertTrue(ParamTest.isDhcpReservedIpOutOfRange("127.0.0.54"));
    }

    /**
     * DhcpSetup is a singleton, so load() in finally rereads dhcp.properties and each case changes
     * only one field.
     */
    private static void assertInvalid(Consumer<DhcpSetup> change) {
        DhcpSetup setup = DhcpSetup.getInstance();
        change.accept(setup);
        try {
            assertThrows(IllegalArgumentException.class, setup::chkValidity);
        } finally {
            setup.load();
        }
    }
}
