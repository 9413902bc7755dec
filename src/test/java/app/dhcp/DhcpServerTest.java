/*
 * Drives the running DhcpServer over UDP with hand-built BOOTREQUEST packets, then checks the
 * replies, the lease table and the log table. startServer resets the shared scratch home, empties
 * the traffic log table, denies one MAC, starts the log writer and the server, and then binds the
 * client socket. Every test goes through exchange, which matches a reply by transaction id, and
 * reads reply fields with yiaddr and option. The pool, MAC lists and settings are shared
 * singletons, so each test that changes a list or flag restores it in a finally block.
 */
package app.dhcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import admin.AppConfig;
import dbutil.lib.Database;
import nxd.daemon.MasterCheck;
import nxd.filter.AllowedMacList;
import nxd.filter.DeniedMacList;
import nxd.log.DhcpLogStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DHCP server on its real socket, 127.0.0.1:67, with a client on port 68 of this machine.
 * The client sends unicast to the server; the server's broadcast replies (255.255.255.255 from a
 * socket bound to 127.0.0.1) stay on the loopback interface. Binding ports 67 and 68 needs root.
 */
class DhcpServerTest {

    /**
     * DHCP message type values, sent as option 53 in each request.
     */
    private static final int DISCOVER = 1;
    private static final int REQUEST = 3;
    private static final int INFORM = 8;

    /**
     * One client socket on port 68 serves every test, so replies to earlier requests can still be
     * queued; exchange skips any packet whose xid does not match.
     */
    private static DatagramSocket client;
    /**
     * Transaction id counter that exchange pre-increments, so the first request uses 0x1001 and
     * every request gets a fresh id.
     */
    private static int xid = 0x1000;

    @BeforeAll
    static void startServer() throws Exception {
        // Binding these ports needs root. If either port cannot be bound, the assumption fails
        // here and every test in the class is skipped rather than failed.
        assumeTrue(canBind(68) && canBind(67), "needs root to bind UDP 67 and 68");
        DhcpTestHome.reset();
        // Emptying the dhcp log table lets the first test's row count see only rows written during
        // this run.
        try (Database db = DhcpTestHome.trafficDb()) {
            db.update("delete from dhcp");
        }
        // This MAC stays denied for the whole class; closeClient clears the list again.
        DeniedMacList.getInstance().add("02:00:00:00:00:66");

        DhcpLogStore logStore = DhcpLogStore.getInstance();
        // Starting a Thread twice throws IllegalThreadStateException, so the singleton log writer
        // is started only while it is still NEW.
        if (logStore.getState() == Thread.State.NEW) {
            logStore.start();
        }
        DhcpServer server = new DhcpServer();
        // As a daemon thread, the server never keeps the JVM alive after the tests finish.
        server.setDaemon(true);
        server.start();
        // Waits up to 100 × 50 ms = 5 s for the server to take port 67. canBind turns false once
        // the server's socket is bound, and that ends the loop early.
        for (int i = 0; i < 100 && canBind(67); i++) {
            Thread.sleep(50);
        }

        // The socket is created unbound so SO_REUSEADDR can be set before bind. It is bound to
        // port 68 on the wildcard address, so it receives both unicast and broadcast replies.
        client = new DatagramSocket(null);
        client.setReuseAddress(true);
        client.bind(new InetSocketAddress(68));
        // The 1.5 s receive timeout is what turns a missing reply into a null result from
        // exchange.
        client.setSoTimeout(1500);
    }

    @AfterAll
    static void closeClient() {
        if (client != null) {
            client.close();
        }
        // Undoes the denial from startServer, because the list is a singleton seen by other test
        // classes.
        DeniedMacList.getInstance().clear();
    }

    @Test
    void discoverAndRequestGetOfferAndAckFromTheRangeLeasedAndLogged() throws Exception {
        String mac = "02:00:00:00:00:0A";
        byte[] offer = exchange(DISCOVER, mac, "0.0.0.0");
        // A value of 2 marks an OFFER. Since .53 is reserved, the address must be .51 or .52;
        // which one depends on what earlier tests leased.
        assertEquals(2, option(offer, 53)[0]);
        String ip = yiaddr(offer);
        assertTrue(ip.equals("127.0.0.51") || ip.equals("127.0.0.52"), ip);
        // The server identifier (option 54) must equal the listen address, the lease time (option
        // 51) must read as 3600 as a big-endian int, and option 1 must carry the configured mask.
        assertArrayEquals(InetAddress.getByName(DhcpTestHome.LISTEN_IP).getAddress(), option(offer, 54));
        assertEquals(3600, ByteBuffer.wrap(option(offer, 51)).getInt());
        assertArrayEquals(InetAddress.getByName("255.255.255.0").getAddress(), option(offer, 1));

        byte[] ack = exchange(REQUEST, mac, "0.0.0.0");
        // A value of 5 marks an ACK, and it must carry the same address that was offered.
        assertEquals(5, option(ack, 53)[0]);
        assertEquals(ip, yiaddr(ack));

        try (Database db = DhcpTestHome.configDb()) {
            assertEquals(mac, db.queryString("select mac from dhcp_ip_pool where ip = ?", ip));
        }
        // DhcpLogStore writes every few seconds: one row for the DISCOVER, one for the REQUEST.
        int rows = 0;
        // Polls up to 60 × 250 ms = 15 s and stops as soon as both rows appear.
        for (int i = 0; i < 60 && rows < 2; i++) {
            Thread.sleep(250);
            try (Database db = DhcpTestHome.trafficDb()) {
                rows = db.queryInt("select count(*) from dhcp where mac = ? and lease_ip = ? and type in (1, 3)", mac, ip);
            }
        }
        assertEquals(2, rows);
    }

    @Test
    void reservedAllowedAndDeniedMacs() throws Exception {
        assertEquals(DhcpTestHome.RESERVED_IP, yiaddr(exchange(DISCOVER, DhcpTestHome.RESERVED_MAC, "0.0.0.0")));
        // The denied MAC gets no reply, so exchange times out and returns null.
        assertNull(exchange(DISCOVER, "02:00:00:00:00:66", "0.0.0.0"));

        // Once the allowed list has entries, MACs outside it get nothing.
        AllowedMacList.getInstance().add(DhcpTestHome.RESERVED_MAC);
        try {
            // With the allowed list non-empty, an unlisted MAC times out while the listed one is
            // still answered. The finally block empties the list again for the other tests.
            assertNull(exchange(DISCOVER, "02:00:00:00:00:0B", "0.0.0.0"));
            assertNotNull(exchange(DISCOVER, DhcpTestHome.RESERVED_MAC, "0.0.0.0"));
        } finally {
            AllowedMacList.getInstance().clear();
        }
    }

    @Test
    void informIsAckedAtTheClientAddress() throws Exception {
        byte[] ack = exchange(INFORM, "02:00:00:00:00:0C", "127.0.0.1");
        assertEquals(5, option(ack, 53)[0]);
        assertEquals("0.0.0.0", yiaddr(ack));
    }

    @Test
    void secondaryAnswersOnlyWhileTheMasterIsDown() throws Exception {
        AppConfig config = AppConfig.getInstance();
        DhcpSetup setup = DhcpSetup.getInstance();
        MasterCheck master = MasterCheck.getInstance();
        // Turns this node into a slave with the secondary flag set; the finally block resets all
        // three singleton fields so the other tests run as a primary.
        config.isSlave = true;
        setup.secondaryFlag = true;
        try {
            master.masterDown = false;
            // While the master is up, the secondary stays silent; after masterDown is set, the
            // same DISCOVER is answered.
            assertNull(exchange(DISCOVER, "02:00:00:00:00:0D", "0.0.0.0"));
            master.masterDown = true;
            assertNotNull(exchange(DISCOVER, "02:00:00:00:00:0D", "0.0.0.0"));
        } finally {
            config.isSlave = false;
            setup.secondaryFlag = false;
            master.masterDown = false;
        }
    }

    /** Sends one BOOTREQUEST to the server and returns the reply with the same xid, or null. */
    private static byte[] exchange(int type, String mac, String ciaddr) throws Exception {
        int id = ++xid;
        // Builds a 300-byte BOOTREQUEST with op 1, htype 1 and hlen 6 for a 6-byte hardware
        // address. The xid goes at offset 4, ciaddr at 12 and chaddr at 28.
        byte[] pkt = new byte[300];
        pkt[0] = 1;
        pkt[1] = 1;
        pkt[2] = 6;
        ByteBuffer.wrap(pkt, 4, 4).putInt(id);
        System.arraycopy(InetAddress.getByName(ciaddr).getAddress(), 0, pkt, 12, 4);
        // Each of the six hex pairs becomes one byte, e.g. "0A" becomes 10; a MAC with fewer than
        // six parts throws ArrayIndexOutOfBoundsException.
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            pkt[28 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        // At offset 236 come the four cookie bytes, then option 53 with length 1 holding the type,
        // option 12 with length 4 holding "host", and the 0xFF end marker. The rest of the packet
        // stays zero.
        byte[] head = {99, (byte) 130, 83, 99, 53, 1, (byte) type, 12, 4, 'h', 'o', 's', 't', (byte) 0xFF};
        System.arraycopy(head, 0, pkt, 236, head.length);
        client.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(DhcpTestHome.LISTEN_IP), 67));

        byte[] buf = new byte[1024];
        // Reads until a BOOTREPLY (op 2) carries this request's xid and drops stray or older
        // replies. Only a receive timeout ends the loop with null.
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                client.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // buf is reused for each receive, so only the received length is copied out.
            byte[] reply = Arrays.copyOf(p.getData(), p.getLength());
            if (reply[0] == 2 && ByteBuffer.wrap(reply, 4, 4).getInt() == id) {
                return reply;
            }
        }
    }

    private static String yiaddr(byte[] reply) throws Exception {
        // yiaddr, the address the server hands out, sits at offsets 16 to 19.
        return InetAddress.getByAddress(Arrays.copyOfRange(reply, 16, 20)).getHostAddress();
    }

    private static byte[] option(byte[] reply, int code) {
        // Walks the options from offset 240 as code, length and value, stepping 2 + length each
        // time, and stops at the 255 end marker. For example, option 51 with length 4 yields its
        // four value bytes, and a code that is absent yields null.
        for (int i = 240; i < reply.length && (reply[i] & 0xFF) != 255; i += 2 + (reply[i + 1] & 0xFF)) {
            if ((reply[i] & 0xFF) == code) {
                return Arrays.copyOfRange(reply, i + 2, i + 2 + (reply[i + 1] & 0xFF));
            }
        }
        return null;
    }

    private static boolean canBind(int port) {
        // Binds the port on the listen address and closes it at once. Any failure counts as false,
        // whether the server already holds the port or root is missing.
        try (DatagramSocket s = new DatagramSocket(port, InetAddress.getByName(DhcpTestHome.LISTEN_IP))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
