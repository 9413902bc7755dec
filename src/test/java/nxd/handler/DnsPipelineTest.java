/*
 * Starts the DNS service once for the whole class, then sends real UDP queries to it and checks
 * each answer and, where logging matters, the request rows in the traffic database. start points
 * user.dir at a temporary folder, builds the databases, opens the fake upstream, fills the
 * singleton stores and system state, and picks a free port, all before launching the queue,
 * dispatcher, handler and UDP server. stop puts the changed singletons and user.dir back. The
 * singletons are shared by every test, so a test that changes one resets it in a finally block.
 * Request rows appear only after the query log writes them, so row checks poll through awaitRows.
 */
package nxd.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.DbSchema;
import admin.LicenseManager;
import app.dns.handler.LastError;
import dbutil.lib.Database;
import nxd.classifier.ClassifierService;
import nxd.data.AccessControlList;
import nxd.data.AllowedIpList;
import nxd.dns.BlockRedirector;
import nxd.dns.ZoneChecker;
import nxd.filter.ConditionalForwarder;
import nxd.filter.PolicyStore;
import nxd.filter.RedirectStore;
import nxd.net.UdpServer;
import nxd.policy.Policy;
import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;
import nxd.zone.RequestDispatcher;
import nxd.zone.SystemState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * The DNS service end to end, started as Main starts it (queue, dispatcher, a handler, the UDP
 * server) in a scratch home with the databases of DbSchema, on an unlicensed install: queries from
 * dnsjava clients on loopback, an upstream server of the DNS setup (a small dnsjava responder on
 * 127.0.0.2 that answers a loopback address, where the classifier fetches), and the settings
 * stores filled as ConfigLoader fills them.
 */
class DnsPipelineTest {

    /**
     * The upstream peer answers every A query with this address, so an answer equal to it came
     * through the upstream.
     */
    private static final String UPSTREAM_ADDRESS = "127.0.0.20";
    /**
     * The conditional forwarder's answer, different from the upstream's so the two routes can be
     * told apart.
     */
    private static final String FORWARDER_ADDRESS = "10.3.3.3";
    /**
     * The address that blocked names are answered with.
     */
    private static final String BLOCK_PAGE_IP = "127.0.0.10";
    /**
     * Registered as a bypass-all client in start.
     */
    private static final String BYPASS_CLIENT = "127.0.0.5";

    /**
     * Replaced in start and restored in stop so later test classes see the original home and
     * redirect address.
     */
    private static String oldUserDir;
    private static String oldRedirectIp;
    private static DatagramSocket upstream;
    private static int dnsPort;

    @BeforeAll
    static void start() throws Exception {
        oldUserDir = System.getProperty("user.dir");
        // The property is changed before AppPaths.init is called, so the paths it sets up fall
        // under the temporary folder; stop does the same in reverse.
        System.setProperty("user.dir", Files.createTempDirectory("dns-home").toString());
        AppPaths.init();
        Logger log = LoggerFactory.getLogger(DnsPipelineTest.class);
        // The && chain stops at the first database that fails to build, and the assertion then
        // fails before any service starts.
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log) && DbSchema.createLocalDb(log)
                && DbSchema.createBuiltinListDb(log));

        // Port 0 lets the OS choose a free port; getLocalPort reads it back for the upstream
        // setting.
        upstream = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        serve(upstream, UPSTREAM_ADDRESS);

        // the dns_setup values as ConfigLoader.loadDnsSetup leaves them
        SystemState state = SystemState.getInstance();
        // reset clears whatever earlier code left in the shared state before the fields are set.
        state.reset();
        // Written as address:port, because the peer does not listen on port 53.
        state.upstreamDns[0] = "127.0.0.2:" + upstream.getLocalPort();
        state.upstreamTimeout = 2;

        Policy policy = new Policy();
        policy.policyId = 1;
        policy.policyName = "Default";
        // The safe-search rewrites checked below run under this default policy.
        policy.safeMode = 2;
        PolicyStore.getInstance().add(policy);

        // the other tables as ConfigLoader loads them
        oldRedirectIp = BlockRedirector.getInstance().getRedirectIp();
        BlockRedirector.getInstance().setRedirectIp(BLOCK_PAGE_IP);
        AllowedIpList.getInstance().addBypassAll(BYPASS_CLIENT);
        ZoneChecker.getInstance().addZone("corp.test", "$TTL 300\n@ SOA ns.corp.test. admin.corp.test. 1 3600 600 86400 300\n"
                + "@ NS ns.corp.test.\nns A 10.5.5.1\nwww A 10.5.5.5\n");
        RedirectStore.getInstance().add("ip-redirect.test", "10.7.7.7");
        RedirectStore.getInstance().add("alias-redirect.test", "target.example.net");

        // A socket bound to port 0 finds a free port and is closed again at once, so the UDP
        // server can bind that port.
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            dnsPort = probe.getLocalPort();
        }
        AppConfig config = AppConfig.getInstance();
        config.listenIp = "127.0.0.1";
        // listenIp and dnsPort are set before the server is built and started, so it binds the
        // port the tests query.
        config.dnsPort = dnsPort;

        // as Main does
        RequestQueue requestQueue = new RequestQueue(config.requestQueueSize);
        RequestDispatcher requestDispatcher = RequestDispatcher.getInstance();
        requestDispatcher.setQueue(requestQueue);
        requestDispatcher.start();
        new RequestHandler(1, requestQueue).start();
        new UdpServer(requestQueue).start();
    }

    @AfterAll
    static void stop() {
        // Closing the socket makes the responder's blocked receive throw, and the loop ends
        // because isClosed is then true.
        upstream.close();
        BlockRedirector.getInstance().setRedirectIp(oldRedirectIp);
        AllowedIpList.getInstance().clear();
        ZoneChecker.getInstance().clear();
        RedirectStore.getInstance().clear();
        System.setProperty("user.dir", oldUserDir);
        AppPaths.init();
    }

    /** Answers every A query on the socket with the address, anything else with an empty NOERROR. */
    private static void serve(DatagramSocket socket, String address) {
        Thread responder = new Thread(() -> {
            // One buffer is reused for every packet, so each query is copied out at its received
            // length before parsing.
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    Message query = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                    Record q = query.getQuestion();
                    // The reply keeps the query's id so the resolver can match it, sets QR and RA,
                    // and echoes the question.
                    Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.getHeader().setFlag(Flags.RA);
                    reply.addRecord(q, Section.QUESTION);
                    if (q.getType() == Type.A) {
                        // Every A question gets the same address with TTL 300, whatever the name.
                        reply.addRecord(new ARecord(q.getName(), DClass.IN, 300, InetAddress.getByName(address)), Section.ANSWER);
                    }
                    byte[] out = reply.toWire();
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed, or a query that doesn't parse
                }
            }
        }, "dns-peer");
        // Daemon, so a responder waiting in receive never keeps the JVM alive.
        responder.setDaemon(true);
        responder.start();
    }

    private static Message ask(String client, String name, int type) throws IOException {
        SimpleResolver resolver = new SimpleResolver(new InetSocketAddress("127.0.0.1", dnsPort));
        // Binding the local address sets the client IP the server sees, which lets a test pose as
        // a different loopback client.
        resolver.setLocalAddress(new InetSocketAddress(client, 0));
        resolver.setTimeout(Duration.ofSeconds(5));
        return resolver.send(Message.newQuery(Record.newRecord(Name.fromString(name + "."), type, DClass.IN)));
    }

    private static Message ask(String name, int type) throws IOException {
        return ask("127.0.0.1", name, type);
    }

    /** The A addresses of the answer, in order. */
    private static String addresses(Message answer) {
        StringBuilder sb = new StringBuilder();
        for (Record r : answer.getSection(Section.ANSWER)) {
            if (r instanceof ARecord) {
                // Only A records are kept, comma-separated, so a CNAME in front of them is
                // skipped.
                sb.append(sb.length() == 0 ? "" : ",").append(((ARecord) r).getAddress().getHostAddress());
            }
        }
        return sb.toString();
    }

    private static Record first(Message answer) {
        return answer.getSectionArray(Section.ANSWER)[0];
    }

    /** Request rows of the traffic DB matching the condition. */
    private static int rows(String where, Object... args) {
        try (Database db = DbPool.getInstance().getTrafficDb()) {
            // The where text is placed into the SQL as given, and its values are bound from args.
            return db.queryInt("select count(*) from request where " + where, args);
        }
    }

    /** rows(), waiting up to 20 s for the query log to write them. */
    private static int awaitRows(String where, Object... args) throws InterruptedException {
        int n = 0;
        // Polls every half second and stops at the first nonzero count; a check that expects zero
        // rows uses rows instead, since waiting here could only time out.
        for (int i = 0; i < 40 && n == 0; i++) {
            Thread.sleep(500);
            n = rows(where, args);
        }
        return n;
    }

    @Test
    void queryIsForwardedAndLoggedAsLicenceBlock() throws Exception {
        // unlicensed: checkAccess marks the licence block (reason 123) as reported, which
        // respondToClient answers the normal way
        Message answer = ask("www.example.com", Type.A);
        assertEquals(Rcode.NOERROR, answer.getRcode());
        // The answer is the upstream's, so the licence block does not stop resolution, while the
        // row still records block_flag 1 and the query type.
        assertEquals(UPSTREAM_ADDRESS, addresses(answer));
        assertEquals(1, awaitRows("domain = ? and clt_ip = ? and block_flag = 1 and reason_id = 123 and type = ? and cnt = 1",
                "www.example.com", "127.0.0.1", Type.A));
    }

    @Test
    void bypassAllClientIsAnsweredFromUpstreamUnfiltered() throws Exception {
        // no safe-search rewrite, and no request row by the time a later query's row is written
        Message answer = ask(BYPASS_CLIENT, "www.google.com", Type.A);
        assertEquals(1, answer.getSection(Section.ANSWER).size());
        assertEquals(UPSTREAM_ADDRESS, addresses(answer));
        ask("marker.example.com", Type.A);
        assertEquals(1, awaitRows("domain = ?", "marker.example.com"));
        assertEquals(0, rows("clt_ip = ?", BYPASS_CLIENT));
    }

    @Test
    void safeSearchRewritesSearchEngines() throws Exception {
        Message google = ask("www.google.com", Type.A);
        // Google gets a CNAME to the safe-search name, followed by the A record the upstream gives
        // for that target.
        assertEquals("forcesafesearch.google.com.", ((CNAMERecord) first(google)).getTarget().toString());
        assertEquals(UPSTREAM_ADDRESS, addresses(google));
        // Yandex is answered with a fixed address instead of the upstream's.
        assertEquals("213.180.193.56", addresses(ask("www.yandex.ru", Type.A)));
    }

    @Test
    void redirectionAnswersTheTarget() throws Exception {
        Message ip = ask("ip-redirect.test", Type.A);
        assertEquals("10.7.7.7", addresses(ip));
        // The IP redirection answers with TTL 60, not the upstream's 300.
        assertEquals(60, first(ip).getTTL());
        Message alias = ask("alias-redirect.test", Type.A);
        // The name redirection answers a CNAME and then resolves its target through the upstream.
        assertEquals("target.example.net.", ((CNAMERecord) first(alias)).getTarget().toString());
        assertEquals(UPSTREAM_ADDRESS, addresses(alias));
    }

    @Test
    void zoneFileDomainIsAnsweredFromTheZone() throws Exception {
        Message answer = ask("www.corp.test", Type.A);
        // The AA flag marks an authoritative answer from the loaded zone; since the upstream
        // answers any A query, NXDOMAIN for a missing name shows it was never sent upstream.
        assertTrue(answer.getHeader().getFlag(Flags.AA));
        assertEquals("10.5.5.5", addresses(answer));
        assertEquals(Rcode.NXDOMAIN, ask("none.corp.test", Type.A).getRcode());
    }

    @Test
    void conditionalForwarderDomainGoesToItsForwarder() throws Exception {
        // the rule holds an address only, so the forwarder listens on port 53
        DatagramSocket forwarder;
        try {
            forwarder = new DatagramSocket(new InetSocketAddress("127.0.0.3", 53));
        } catch (IOException e) {
            forwarder = null;
        }
        // assumeTrue skips the test instead of failing it when port 53 cannot be bound, for
        // example because it is taken or binding it needs privileges.
        assumeTrue(forwarder != null, "port 53 on 127.0.0.3 is not free");
        try {
            serve(forwarder, FORWARDER_ADDRESS);
            // The rule is added only once the forwarder is listening; host.other.test lies outside
            // branch.test and still goes to the upstream.
            ConditionalForwarder.getInstance().add("branch.test", "127.0.0.3");
            assertEquals(FORWARDER_ADDRESS, addresses(ask("host.branch.test", Type.A)));
            assertEquals(UPSTREAM_ADDRESS, addresses(ask("host.other.test", Type.A)));
        } finally {
            // Cleared in finally so later tests see no forwarder rule.
            ConditionalForwarder.getInstance().clear();
            forwarder.close();
        }
    }

    @Test
    void malformedPacketIsDroppedAndTheWorkerGoesOn() throws Exception {
        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            // Three bytes are shorter than the 12-byte DNS header and cannot parse, so no reply
            // comes and receive times out after 1.5 s.
            client.setSoTimeout(1500);
            client.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, InetAddress.getByName("127.0.0.1"), dnsPort));
            assertThrows(SocketTimeoutException.class, () -> client.receive(new DatagramPacket(new byte[512], 512)));
        }
        // A normal query afterwards still gets the upstream answer, so the worker that met the
        // junk kept running.
        assertEquals(UPSTREAM_ADDRESS, addresses(ask("after-junk.example.com", Type.A)));
    }

    @Test
    void ptrQueriesForPrivateAndOwnAddresses() throws Exception {
        // private PTRs go to the local DNS server (here the upstream peer) unless dropped; the
        // server's own address is answered only when allowed
        SystemState state = SystemState.getInstance();
        // Local DNS points at the same peer, which answers non-A queries with an empty NOERROR, so
        // NOERROR here means the PTR was passed on.
        state.useLocalDns = true;
        state.localDns = "127.0.0.2:" + upstream.getLocalPort();
        try {
            assertEquals(Rcode.NOERROR, ask("5.1.168.192.in-addr.arpa", Type.PTR).getRcode());
            assertEquals(Rcode.NXDOMAIN, ask("1.0.0.127.in-addr.arpa", Type.PTR).getRcode());
            state.allowPtrForServerIp = true;
            assertEquals(Rcode.NOERROR, ask("1.0.0.127.in-addr.arpa", Type.PTR).getRcode());
            // With dropping on, the private-address PTR gets NXDOMAIN instead of being passed to
            // the local DNS.
            state.dropPtrForPrivateIp = true;
            assertEquals(Rcode.NXDOMAIN, ask("5.1.168.192.in-addr.arpa", Type.PTR).getRcode());
        } finally {
            // All three flags go back to false even if an assertion fails.
            state.useLocalDns = state.allowPtrForServerIp = state.dropPtrForPrivateIp = false;
        }
    }

    @Test
    void blockIsAnsweredWithTheBlockPageAndItsReason() throws Exception {
        // an expired user (reason 11) is blocked before checkAccess, with no report
        UserInfo user = LoginSessionRegistry.getInstance().getDefaultUser();
        // An expireTime of 1 marks the default user as expired; 0 is put back in finally.
        user.expireTime = 1;
        try {
            assertEquals(BLOCK_PAGE_IP, addresses(ask("expired.example.com", Type.A)));
        } finally {
            user.expireTime = 0;
        }
        // LastError holds the block detail under the client IP and domain.
        assertTrue(LastError.getInstance().getError("127.0.0.1", "expired.example.com").reasonDetail.startsWith("Expired user"));
        assertEquals(1, awaitRows("domain = ? and block_flag = 1 and reason_id = 11", "expired.example.com"));
    }

    @Test
    void dnsBlockedClientsAndClientsOutsideDnsAllowedAreRefused() throws Exception {
        AccessControlList acl = AccessControlList.getInstance();
        acl.addDnsAllowed("127.0.3.0/24");
        acl.addDnsBlocked("127.0.3.8");
        acl.rebuild();
        try {
            assertEquals(Rcode.REFUSED, ask("127.0.3.8", "www.example.com", Type.A).getRcode());
            assertEquals(Rcode.REFUSED, ask("www.example.com", Type.A).getRcode());
            assertEquals(UPSTREAM_ADDRESS, addresses(ask("127.0.3.9", "www.example.com", Type.A)));
        } finally {
            acl.rebuild();
        }
    }

    @Test
    void eachLoggedRequestIsCountedOnceForTheLicence() throws Exception {
        LicenseManager lm = LicenseManager.getInstance();
        // Three new names, each logged once, should raise the licence count by exactly three.
        long expected = lm.getRequestCount() + 3;
        for (int i = 0; i < 3; i++) {
            ask("count" + i + ".example.com", Type.A);
        }
        // Polls for up to 5 s until the count reaches the target; the summary check then also
        // catches a count that went past it.
        for (int i = 0; i < 50 && lm.getRequestCount() < expected; i++) {
            Thread.sleep(100);
        }
        assertTrue(lm.getSummary().endsWith("requestCount = " + expected), lm.getSummary());
    }

    @Test
    void stoppedHandlerEndsWhileIdle() throws Exception {
        // A handler on its own empty queue; requestStop must end it while it waits for work,
        // within 5 s.
        RequestHandler idle = new RequestHandler(2, new RequestQueue(10));
        idle.start();
        idle.requestStop();
        idle.join(5000);
        assertFalse(idle.isAlive());
    }

    @Test
    void uncategorisedDomainIsClassifiedFromItsPage() throws Exception {
        // the classifier asks for http://domain/ at the address the upstream gives, so the site listens on port 80
        HttpServer site;
        try {
            site = HttpServer.create(new InetSocketAddress(UPSTREAM_ADDRESS, 80), 0);
        } catch (IOException e) {
            site = null;
        }
        assumeTrue(site != null, "port 80 on " + UPSTREAM_ADDRESS + " is not free");
        site.createContext("/", exchange -> {
            byte[] page = "<html><head><title>Poker night</title></head></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // Adds a rule with keyword poker worth 5 points for category 7; the page title
            // contains Poker, so the domain is expected to get category 7.
            db.update("insert into classifier_ruleset(target, keyword, points, category_id) values ('T', 'poker', 5, 7)");
        }
        // The service reads the rule set again so the new row takes effect.
        ClassifierService.getInstance().reloadRuleset();
        try {
            ask("poker.example.com", Type.A);
            int category = 0;
            // Polls domain_classified in the built-in list database every half second, for up to
            // 20 s, until the domain has a category.
            for (int i = 0; i < 40 && category == 0; i++) {
                Thread.sleep(500);
                try (Database jahas = DbPool.getInstance().jahaslistMaster()) {
                    category = jahas.queryInt("select category_id from domain_classified where domain = ?", "poker.example.com");
                }
            }
            assertEquals(7, category);
        } finally {
            // The site is stopped even if the check fails, which frees port 80 again.
            site.stop(0);
        }
    }
}
