/*
 * Starts a RADIUS accounting server and a NetFlow collector on free loopback ports, in a temporary
 * home with fresh config and traffic databases. Each test sends them real UDP packets. The results
 * are checked in the shared login session registry and in the databases. Both tests use that same
 * registry, in which setUp has already registered alice.
 */
package admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import nettrack.net.netflow.Collector;
import nettrack.net.netflow.V5FlowHandler;
import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.util.RadiusClient;

/** RADIUS accounting login/logout and NetFlow v5 accounting, each over UDP on loopback. */
class AccountingTest {

    /**
     * JUnit makes this directory once for the whole class. setUp points user.dir at it, so
     * AppPaths places the databases there.
     */
    @TempDir
    static Path home;

    /**
     * Kept so tearDown can put user.dir back and rerun AppPaths.init for test classes that run
     * later in the same JVM.
     */
    private static String oldDir;
    private static InetAddress loopback;
    private static LoginSessionRegistry sessions;

    @BeforeAll
    static void setUp() throws Exception {
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        AppPaths.init();
        // Both databases are needed: the RADIUS test reads user_grp from config, and the NetFlow
        // test reads netflow from traffic.
        assertTrue(DbSchema.createConfigDb(LoggerFactory.getLogger(AccountingTest.class)));
        assertTrue(DbSchema.createTrafficDb(LoggerFactory.getLogger(AccountingTest.class)));
        loopback = InetAddress.getByName("127.0.0.1");

        sessions = LoginSessionRegistry.getInstance();
        // alice (id 1) is known before the tests run and bob is not, so the first test can show an
        // unknown user being added.
        UserInfo alice = new UserInfo();
        alice.id = 1;
        alice.username = "alice";
        sessions.addUser(alice);
        sessions.reload();
    }

    @AfterAll
    static void tearDown() {
        System.setProperty("user.dir", oldDir);
        AppPaths.init();
    }

    private static int freeUdpPort() throws Exception {
        // Binding to port 0 lets the system pick a free port. The socket closes on return, so the
        // server under test can bind that same number.
        try (DatagramSocket s = new DatagramSocket(0, loopback)) {
            return s.getLocalPort();
        }
    }

    private static void account(RadiusClient client, String uname, int status, String ip) throws Exception {
        AccountingRequest request = new AccountingRequest(uname, status);
        // The session is bound to this address, which the tests then look up with findUserByIp or
        // hasActiveSession.
        request.addAttribute("Framed-IP-Address", ip);
        client.account(request);
    }

    @Test
    void radiusStartLogsInStopLogsOutAndUnknownUsersAreAdded() throws Exception {
        AppConfig config = AppConfig.getInstance();
        // This secret has to match the one the RadiusClient below is made with.
        config.radiusSharedSecret = "secret";
        config.radiusEnableLogout = true;
        // With radiusAddNew on, the Start for bob creates a user, and radiusGrpId 7 is the group
        // he gets, as the query at the end checks.
        config.radiusAddNew = true;
        config.radiusGrpId = 7;
        config.radiusLocalDomains = new String[] { "corp.lan" };

        int port = freeUdpPort();
        RadiusAuthServer server = new RadiusAuthServer(null);
        server.setListenAddress(loopback);
        server.setAcctPort(port);
        server.start(false, true);
        RadiusClient client = new RadiusClient("127.0.0.1", "secret");
        client.setAcctPort(port);
        try {
            // a packet without User-Name is skipped, and the next Start is still answered
            AccountingRequest nameless = new AccountingRequest();
            nameless.setAcctStatusType(AccountingRequest.ACCT_STATUS_TYPE_START);
            client.account(nameless);
            account(client, "alice@corp.lan", AccountingRequest.ACCT_STATUS_TYPE_START, "127.0.0.21");
            assertEquals("alice", sessions.findUserByIp("127.0.0.21").username);

            account(client, "alice", AccountingRequest.ACCT_STATUS_TYPE_STOP, "127.0.0.21");
            assertNull(sessions.findUserByIp("127.0.0.21"));

            account(client, "bob", AccountingRequest.ACCT_STATUS_TYPE_START, "127.0.0.22");
            assertTrue(sessions.hasActiveSession("127.0.0.22", "bob"));
            try (Database db = DbPool.getInstance().getConfigDb()) {
                assertEquals(7, db.queryInt("select g.grp_id from user u, user_grp g where u.name = ? and g.user_id = u.id",
                        "bob"));
            }
        } finally {
            client.close();
            server.stop();
        }
    }

    @Test
    void aNetflowV5RecordBecomesANetflowRow() throws Exception {
        // Ties the flow's source address to alice, so the netflow row is expected to carry her
        // name.
        sessions.addIpSession("192.168.0.5", "alice");
        int port = freeUdpPort();
        Collector collector = new Collector(port);
        V5FlowHandler handler = new V5FlowHandler(loopback, 100);
        handler.addAccountant(new FlowAccountant(null));
        collector.addFlowHandler(handler);
        collector.start();

        // One NetFlow v5 packet: a 24-byte header with version 5 at offset 0 and record count 1 at
        // 2, then one 48-byte record from offset 24. The record has the source and destination
        // addresses at 24 and 28, the byte count at 44, the ports at 56 and 58, and protocol 6
        // (TCP) at 62.
        ByteBuffer b = ByteBuffer.allocate(24 + 48);
        b.putShort(0, (short) 5).putShort(2, (short) 1);
        b.putInt(24, (int) InputValidator.ipToLong("192.168.0.5")).putInt(28, (int) InputValidator.ipToLong("203.0.113.7"));
        // (short) 40000 stores the 16-bit pattern of 40000, and the assertion below expects it to
        // be read back as unsigned 40000.
        b.putInt(44, 1500).putShort(56, (short) 40000).putShort(58, (short) 443).put(62, (byte) 6);
        try (DatagramSocket s = new DatagramSocket(0, loopback)) {
            s.send(new DatagramPacket(b.array(), b.limit(), loopback, port));
        }

        try (Database db = DbPool.getInstance().getTrafficDb()) {
            // The collector writes rows asynchronously, so this waits up to 50 × 100 ms = 5 s for
            // the first row to appear.
            for (int i = 0; i < 50 && db.queryInt("select count(*) from netflow") == 0; i++) {
                StringUtils.sleep(100);
            }
            try (RowSet rs = db.queryRowSet("select * from netflow")) {
                assertEquals("192.168.0.5", rs.getString("clt_ip"));
                assertEquals("alice", rs.getString("user"));
                assertEquals("203.0.113.7", InputValidator.longToIp(rs.getLong("dst_ip")));
                assertEquals(40000, rs.getInt("src_port"));
                assertEquals(443, rs.getInt("dst_port"));
                assertEquals(1500, rs.getLong("size"));
                assertEquals(6, rs.getInt("protocol"));
            }
        }
    }
}
