/*
 * Runs the real server as a child JVM through ServerProcess and checks it only from outside, over
 * its sockets, its databases and the admin protocol. The first test finds the child's process
 * handle, reaches each listener, then asks NxAdmin to shut the server down and waits for the
 * process to exit. The second test runs a local UDP responder as the upstream resolver, lets one
 * answer reach the persistent cache, and closes the responder before restarting the server. After
 * the restart, any answer must therefore come from the cache.
 */
package admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import testutil.ServerProcess;

/**
 * admin.Main as the README starts it, in a child JVM on a scratch home with free ports
 * (testutil.ServerProcess): DNS, HTTP, HTTPS (conf/keystore.jks), the H2 TCP server and the admin
 * listener answer; NxAdmin shutdown then ends the process. With use_persistent_cache, an upstream
 * answer outlives a restart in the pstcache DB until cachecon -p drops it.
 */
class MainStartTest {

    @Test
    void mainServesEveryPortAndNxAdminShutdownStopsIt() throws Exception {
        // Snapshots the existing children so the one ServerProcess starts can be picked out by
        // difference and later awaited.
        Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
        try (ServerProcess server = ServerProcess.start()) {
            // orElseThrow fails the test if no new child process appeared.
            ProcessHandle child = ProcessHandle.current().children().filter(p -> !before.contains(p))
                    .findFirst().orElseThrow();
            // The HTTPS and H2 TCP ports are read from the child's own config file.
            Properties conf = new Properties();
            try (FileInputStream in = new FileInputStream(server.home.resolve("conf/config.properties").toFile())) {
                conf.load(in);
            }

            SimpleResolver resolver = new SimpleResolver("127.0.0.1");
            resolver.setPort(server.dnsPort);
            resolver.setTimeout(Duration.ofSeconds(10));
            // Only checks that some reply arrives within 10 seconds; its content is not inspected.
            // A timeout throws instead of returning.
            Message answer = resolver.send(Message.newQuery(Record.newRecord(Name.fromString("example.com."),
                    Type.A, DClass.IN)));
            assertNotNull(answer, server.log());

            // Any status below 400 passes, including redirects.
            assertTrue(server.get("/", null).status() < 400, server.log());
            assertTrue(httpsStatus(Integer.parseInt(conf.getProperty("https_port"))) < 400);
            // Connecting and closing is enough to show the H2 TCP server is listening; a refused
            // connection throws.
            new Socket("127.0.0.1", Integer.parseInt(conf.getProperty("db_tcp_port"))).close();

            // NxAdmin reads its target from this JVM's AppConfig singleton. The singleton is
            // pointed at the child's admin port and restored in finally because other tests share
            // it.
            AppConfig config = AppConfig.getInstance();
            String listenIp = config.listenIp;
            int port = config.port;
            config.listenIp = "127.0.0.1";
            config.port = server.adminPort;
            try {
                NxAdmin admin = new NxAdmin();
                assertTrue(admin.ping(), server.log());
                admin.shutdown();
                // Waits up to 30 seconds for the child to exit; if it does not, get throws
                // TimeoutException.
                child.onExit().get(30, TimeUnit.SECONDS);
                assertFalse(child.isAlive());
                assertFalse(admin.ping());
            } finally {
                config.listenIp = listenIp;
                config.port = port;
            }
        }
    }

    @Test
    void persistentCacheAnswersAfterARestartUntilCacheconPClearsIt() throws Exception {
        // The name is written with a trailing dot so it matches the stored dns_cache name exactly.
        String name = "kept.example.com.";
        DatagramSocket upstream = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        Thread peer = new Thread(() -> {
            try {
                while (true) {
                    // 512 bytes is the classic limit for a DNS message over UDP.
                    DatagramPacket p = new DatagramPacket(new byte[512], 512);
                    upstream.receive(p);
                    Message r = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                    r.getHeader().setFlag(Flags.QR);
                    r.addRecord(new ARecord(r.getQuestion().getName(), DClass.IN, 300,
                            InetAddress.getByName("10.9.9.9")), Section.ANSWER);
                    upstream.send(new DatagramPacket(r.toWire(), r.toWire().length, p.getSocketAddress()));
                }
            } catch (IOException closed) {
                // the test is done with the peer
            }
        });
        // A daemon thread does not keep the JVM alive if the socket is never closed.
        peer.setDaemon(true);
        peer.start();
        try (ServerProcess server = ServerProcess.start()) {
            server.sql("config", "update dns_setup set upstream_dns1 = ?, use_persistent_cache = 'TRUE'",
                    "127.0.0.2:" + upstream.getLocalPort());
            // Signals the change so the server's ConfigLoader picks up the new upstream and cache
            // setting.
            server.tableChanged("dns_setup");
            SimpleResolver resolver = new SimpleResolver("127.0.0.1");
            resolver.setPort(server.dnsPort);
            resolver.setTimeout(Duration.ofSeconds(10));
            Message query = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN));
            // Retries up to 20 times, one second apart, while the answer section is empty. If the
            // setup never takes effect, the count assertion below fails.
            for (int i = 0; i < 20 && resolver.send(query).getSection(Section.ANSWER).isEmpty(); i++) {
                Thread.sleep(1000); // until ConfigLoader takes the new setup
            }
            assertEquals("1", server.one("pstcache", "select count(*) from dns_cache where name = ?", name));

            // The responder is closed before the restart, so the answer that follows can only come
            // from the persistent cache.
            upstream.close();
            server.restart();
            assertEquals("10.9.9.9", ((ARecord) resolver.send(query).getSection(Section.ANSWER).get(0)).getAddress()
                    .getHostAddress(), server.log());
            // The reply holds fields separated by "|". The second field is non-zero while the
            // restored entry is held.
            assertNotEquals("0", server.admin("/A cache_size").split("\\|")[1]);
            // 1 is the DNS type number for A, so only that record of the name is dropped.
            assertEquals("/OK", server.admin("/A cachecon_p kept.example.com 1"));
            assertEquals("0", server.one("pstcache", "select count(*) from dns_cache where name = ?", name));
            // With no name, every entry is cleared, and the second field then reads 0.
            assertEquals("/OK", server.admin("/A cachecon_p"));
            assertEquals("0", server.admin("/A cache_size").split("\\|")[1]);
        } finally {
            // Closing again covers a failure before the first close; closing a closed
            // DatagramSocket has no effect.
            upstream.close();
        }
    }

    /** The status of GET / over TLS, trusting the self-signed certificate. */
    private static int httpsStatus(int port) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Accepts any certificate, because the server presents a self-signed one from
        // conf/keystore.jks.
        ssl.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        // Sends a raw HTTP/1.1 request with a 30-second read timeout.
        try (SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket("127.0.0.1", port)) {
            s.setSoTimeout(30000);
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            // Only the status line is read. If the server closes without sending one, readLine
            // returns null and the split throws.
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))
                    .readLine();
            // For a status line of "HTTP/1.1 200 OK", the second space-separated token, 200, is
            // returned.
            return Integer.parseInt(line.split(" ")[1]);
        }
    }
}
