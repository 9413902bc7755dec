/*
 * Checks InputValidator's format checks, IPv4 arithmetic, private-range tests and two network
 * helpers. The network helpers are tested against sockets and a JDK HttpServer bound to loopback
 * on ports the OS picks, so no fixed port is needed.
 */
package dbutil.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class InputValidatorTest {

    @Test
    void formatsAcceptedAndRefused() {
        assertTrue(InputValidator.isValidIp("192.168.0.1"));
        // Each of these is refused: null, empty, an octet over 255, too few or too many octets, a
        // leading space and non-digits.
        for (String bad : new String[] {null, "", "256.1.1.1", "1.2.3", "1.2.3.4.5", " 1.2.3.4", "a.b.c.d"}) {
            assertFalse(InputValidator.isValidIp(bad), bad);
        }
        assertTrue(InputValidator.isValidIpv6("2001:db8::1"));
        assertFalse(InputValidator.isValidIpv6("1.2.3.4"));

        assertTrue(InputValidator.isValidMac("00:1A:2b:3c:4D:5e"));
        assertFalse(InputValidator.isValidMac("00:1A:2b:3c:4D"));
        // Hex case may be mixed, but only colons are accepted as separators.
        assertFalse(InputValidator.isValidMac("00-1A-2b-3c-4D-5e"));

        assertTrue(InputValidator.isValidDomain("www.example.com"));
        assertTrue(InputValidator.isValidDomain("localhost"));
        assertFalse(InputValidator.isValidDomain("-bad.example.com"));
        assertFalse(InputValidator.isValidDomain("bad..com"));
        assertFalse(InputValidator.isValidDomain("sp ace.com"));
        assertTrue(InputValidator.isValidWhitelistDomain("*.example.com"));
        assertFalse(InputValidator.isValidWhitelistDomain("*example.com"));

        assertTrue(InputValidator.isEmail("admin@example.com"));
        // The domain after @ needs a dot, so a bare host name is refused.
        assertFalse(InputValidator.isEmail("admin@localhost"));
        assertFalse(InputValidator.isEmail("@example.com"));
    }

    @Test
    void ipArithmetic() throws UnknownHostException {
        assertEquals(3232235521L, InputValidator.ipToLong("192.168.0.1"));
        assertEquals(4294967295L, InputValidator.ipToLong("255.255.255.255"));
        assertEquals("255.255.255.255", InputValidator.longToIp(4294967295L));
        assertEquals("10.1.2.3", InputValidator.longToIp(InputValidator.ipToLong("10.1.2.3")));
        // Null, short or non-numeric input yields 0 rather than an exception.
        assertEquals(0, InputValidator.ipToLong(null));
        assertEquals(0, InputValidator.ipToLong("10.1.2"));
        assertEquals(0, InputValidator.ipToLong("not an ip"));

        assertTrue(InputValidator.isSameSubnet("192.168.1.10", "192.168.1.200", "255.255.255.0"));
        assertFalse(InputValidator.isSameSubnet("192.168.1.10", "192.168.2.10", "255.255.255.0"));
        // Unlike ipToLong, isSameSubnet lets UnknownHostException escape for the unusable "x"
        // instead of returning false.
        assertThrows(UnknownHostException.class, () -> InputValidator.isSameSubnet("192.168.1.10", "x", "255.255.255.0"));
    }

    @Test
    void privateAddressesAndPtrNames() {
        assertTrue(InputValidator.isPrivateIp("172.20.0.5"));
        // The 172 private block covers 172.16 through 172.31, so 172.32 falls outside it.
        assertFalse(InputValidator.isPrivateIp("172.32.0.5"));
        assertTrue(InputValidator.isPrivatePtr("1.0.168.192.in-addr.arpa."));
        assertTrue(InputValidator.isPrivatePtr("4.3.2.10.IN-ADDR.ARPA"));
        assertFalse(InputValidator.isPrivatePtr("8.8.8.8.in-addr.arpa."));
        // A PTR name must hold all four octets before in-addr.arpa; the suffix match ignores case
        // and a trailing dot, and any other suffix is refused.
        assertFalse(InputValidator.isPrivatePtr("10.in-addr.arpa."));
        assertFalse(InputValidator.isPrivatePtr("10.0.0.1.example.com"));
    }

    @Test
    void portProbes() throws Exception {
        // Port 0 lets the OS pick a free port. While the socket is held, that port is both in use
        // and connectable.
        try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int port = held.getLocalPort();
            assertTrue(InputValidator.isPortInUse(port));
            assertTrue(InputValidator.canConnect("127.0.0.1", port, 1000));
        }
        int free;
        // Closing the socket frees the port, so both checks below expect false.
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            free = s.getLocalPort();
        }
        assertFalse(InputValidator.isPortInUse(free));
        assertFalse(InputValidator.canConnect("127.0.0.1", free, 1000));
    }

    @Test
    void fetchUrlReturnsBodyOrNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /ok answers 200 with the body "/OK", and /fail answers 500 with no body, since a length
        // of -1 means none.
        server.createContext("/ok", ex -> {
            byte[] body = "/OK".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/fail", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A 200 response returns its body, and a 500 response returns null.
            assertEquals("/OK", InputValidator.fetchUrl(base + "/ok?a=1", 5));
            assertNull(InputValidator.fetchUrl(base + "/fail", 5));
        } finally {
            server.stop(0);
        }
        // After server.stop nothing answers on that port, so the fetch fails and returns null.
        assertNull(InputValidator.fetchUrl(base + "/ok", 1));
    }
}
