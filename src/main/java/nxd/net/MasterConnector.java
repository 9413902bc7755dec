package nxd.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import admin.ServerStats;
import nxd.talkie.IpSessionService;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A slave node's link to its master: one TCP connection to the master's NodeListener
 * (AppConfig masterIp : nodePort), opened on demand and kept. Each call sends one request line and
 * reads one reply line (NodeListener lists the requests). A failed call closes the connection and
 * gives "" (or false); the next call connects again. While MasterCheck has the master down, every
 * call but checkConnection gives up at once.
 */
public class MasterConnector implements IpSessionService {

    private static MasterConnector instance = null;

    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * The read timeout bounds how long request holds this object's lock when the master stops
     * answering, and every call waits on that lock.
     */
    private static final int READ_TIMEOUT_MS = 5000;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config;

    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;

    /** Set by MasterCheck. */
    public volatile boolean masterDown = false;

    private MasterConnector() {
        config = AppConfig.getInstance();
    }

    public static synchronized MasterConnector getInstance() {
        if (instance == null) {
            instance = new MasterConnector();
        }
        return instance;
    }

    /** Opens the connection unless it is open. The local end is bound to listenIp when one is set. */
    public synchronized boolean connect() {
        if (socket != null) {
            return true;
        }
        if (StringUtils.isEmpty(config.masterIp)) {
            logger.error("MasterConnector.connect, No master_ip set.");
            return false;
        }

        Socket s = new Socket();
        try {
            if (StringUtils.isNotEmpty(config.listenIp) && !config.listenIp.equals("0.0.0.0")) {
                s.bind(new InetSocketAddress(config.listenIp, 0));
            }
            s.connect(new InetSocketAddress(config.masterIp, config.nodePort), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            writer = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            // Set only after both streams exist, so a non-null socket means reader and writer are
            // usable; connect trusts that alone.
            socket = s;
            logger.debug("MasterConnector.connect, Connected to {}:{}.", config.masterIp, config.nodePort);
            return true;
        } catch (Exception e) {
            logger.error("MasterConnector.connect, {}:{}, {}", config.masterIp, config.nodePort, e.toString());
            // A half-made socket is closed and the fields stay null, so the next call starts over.
            closeQuietly(s);
            return false;
        }
    }

    public synchronized void disconnect() {
        closeQuietly(socket);
        socket = null;
        reader = null;
        writer = null;
    }

    /**
     * Sends one line and returns the reply line, or null. A kept connection that turns out dead is
     * replaced once.
     */
    private synchronized String request(String line) {
        // At most two tries. NodeListener drops a connection after five idle minutes, so a kept
        // one may be dead; its first failure reconnects and sends again. A connection opened in
        // this call is not retried.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Read before connect(), which sets socket.
            boolean fresh = socket == null;
            if (!connect()) {
                return null;
            }
            try {
                writer.println(line);
                // PrintWriter does not throw; checkError flushes and reports a failed write.
                if (writer.checkError()) {
                    throw new IOException("write failed");
                }
                String reply = reader.readLine();
                // null means the master closed the connection, which is handled like an
                // IOException.
                if (reply != null) {
                    return reply;
                }
            } catch (IOException e) {
                logger.debug("MasterConnector.request, {}", e.toString());
            }
            disconnect();
            if (fresh) {
                break;
            }
        }
        // Only the request word is logged, so an IPSESSION password stays out of the log.
        logger.error("MasterConnector.request, No reply from master node for {}.", line.split(" ")[0]);
        return null;
    }

    private String ask(String line) {
        // While the master is marked down, no socket is touched and no lock is taken.
        if (masterDown) {
            return "";
        }
        // not trimmed: a hello reply starts with a space when the master has no licence line
        return StringUtils.nullToEmpty(request(line));
    }

    /** True when the master answers. Tried even while the master is down, to see it come back. */
    public boolean checkConnection() {
        // This uses request, not ask, so it ignores masterDown.
        return NodeListener.OK.equals(request(NodeListener.PING));
    }

    /**
     * Reports this node's counters and returns the master's "licenseLine blacklistType", or "".
     */
    public String fetchHello() {
        ServerStats lm = ServerStats.getInstance();
        return ask(String.format("%s %d %d %d %d", NodeListener.HELLO, lm.getRequestCount(), lm.getBlockCount(),
                lm.getUserCount(), lm.getIpCount()));
    }

    /** The master's licence key, or "". */
    public String fetchSerial() {
        return ask(NodeListener.SERIAL);
    }

    public String getSerial() {
        return fetchSerial();
    }

    /** The master's encoded uid (what its uid file holds), or "". */
    public String getUid() {
        return ask(NodeListener.UID);
    }

    /** The master's blacklist type as text, or "". */
    public String getBlacklistType() {
        return ask(NodeListener.BLACKLIST_TYPE);
    }

    /** Has the master create the session. */
    @Override
    public boolean createIpSession(String uname, String passw) {
        // uname must hold no space: the master splits the line at its first two spaces and takes
        // all the rest as the password.
        return NodeListener.OK.equals(ask(String.format("%s %s %s", NodeListener.IP_SESSION, uname, passw)));
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // closing
        }
    }
}
