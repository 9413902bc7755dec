package nxd.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.DbSchema;
import dbutil.lib.Database;
import nxd.filter.PolicyStore;
import nxd.net.UdpServer;
import nxd.policy.Policy;
import nxd.zone.RequestDispatcher;
import nxd.zone.SystemState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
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
 * server) in a scratch home with the databases of DbSchema: a query from a dnsjava client is
 * answered with the address of the upstream server of the DNS setup (a small dnsjava responder on
 * 127.0.0.2), logged in the traffic DB as the licence block of an unlicensed install, and a
 * handler told to stop ends while no query comes.
 */
class DnsPipelineTest {

    private static final String UPSTREAM_ADDRESS = "10.1.2.3";

    private static String oldUserDir;
    private static DatagramSocket upstream;
    private static int dnsPort;

    @BeforeAll
    static void start() throws Exception {
        oldUserDir = System.getProperty("user.dir");
        System.setProperty("user.dir", Files.createTempDirectory("dns-home").toString());
        AppPaths.init();
        Logger log = LoggerFactory.getLogger(DnsPipelineTest.class);
        assertTrue(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log) && DbSchema.createLocalDb(log)
                && DbSchema.createBuiltinListDb(log));

        upstream = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        Thread responder = new Thread(DnsPipelineTest::answerUpstream, "upstream");
        responder.setDaemon(true);
        responder.start();

        // the dns_setup values as ConfigLoader.loadDnsSetup leaves them
        SystemState state = SystemState.getInstance();
        state.reset();
        state.upstreamDns[0] = "127.0.0.2:" + upstream.getLocalPort();
        state.upstreamTimeout = 2;

        Policy policy = new Policy();
        policy.policyId = 1;
        policy.policyName = "Default";
        PolicyStore.getInstance().add(policy);

        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            dnsPort = probe.getLocalPort();
        }
        AppConfig config = AppConfig.getInstance();
        config.listenIp = "127.0.0.1";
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
        upstream.close();
        System.setProperty("user.dir", oldUserDir);
        AppPaths.init();
    }

    /** Answers every A query with UPSTREAM_ADDRESS, anything else with an empty NOERROR. */
    private static void answerUpstream() {
        byte[] buf = new byte[4096];
        while (!upstream.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                upstream.receive(p);
                Message query = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                Record q = query.getQuestion();
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.getHeader().setFlag(Flags.RA);
                reply.addRecord(q, Section.QUESTION);
                if (q.getType() == Type.A) {
                    reply.addRecord(new ARecord(q.getName(), DClass.IN, 300, InetAddress.getByName(UPSTREAM_ADDRESS)),
                            Section.ANSWER);
                }
                byte[] out = reply.toWire();
                upstream.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a query that doesn't parse
            }
        }
    }

    @Test
    void queryIsForwardedAndLoggedAsLicenceBlock() throws Exception {
        SimpleResolver client = new SimpleResolver(new InetSocketAddress("127.0.0.1", dnsPort));
        client.setTimeout(Duration.ofSeconds(5));
        Message query = Message.newQuery(Record.newRecord(Name.fromString("www.example.com."), Type.A, DClass.IN));

        Message answer = client.send(query);

        assertEquals(Rcode.NOERROR, answer.getRcode());
        Record[] records = answer.getSectionArray(Section.ANSWER);
        assertEquals(1, records.length);
        assertEquals(UPSTREAM_ADDRESS, ((ARecord) records[0]).getAddress().getHostAddress());

        // the request row: blocked by the licence (reason 123), yet answered, as the code has it
        String sql = "select count(*) from request where domain = ? and clt_ip = ? and block_flag = 1 and reason_id = 123 "
                + "and type = ? and cnt = 1";
        int rows = 0;
        for (int i = 0; i < 40 && rows == 0; i++) {
            Thread.sleep(500);
            try (Database db = DbPool.getInstance().getTrafficDb()) {
                rows = db.queryInt(sql, "www.example.com", "127.0.0.1", Type.A);
            }
        }
        assertEquals(1, rows);
    }

    @Test
    void stoppedHandlerEndsWhileIdle() throws Exception {
        RequestHandler idle = new RequestHandler(2, new RequestQueue(10));
        idle.start();
        idle.requestStop();
        idle.join(5000);
        assertFalse(idle.isAlive());
    }
}
