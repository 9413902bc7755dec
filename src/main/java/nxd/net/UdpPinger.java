package nxd.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import admin.AppConfig;
import app.dns.handler.NxError;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the cluster's UDP messages (UdpListener lists them) to the peers' udpPort: a slave's peer
 * is its master, a master's peers are its slave nodes; a node outside a cluster sends nothing.
 * One socket, bound to listenIp when one is set, carries every message and the replies to pings
 * and error questions.
 */
public class UdpPinger {

    /**
     * Made on the first getInstance call; getInstance is synchronized, so every thread shares one
     * instance.
     */
    private static UdpPinger instance = null;

    private static final int REPLY_TIMEOUT_MS = 2000;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config;

    private DatagramSocket socket = null;
    /** One question at a time waits for its reply; sends do not wait for it. */
    private final Object askLock = new Object();

    /** Set by MasterCheck. */
    public volatile boolean masterDown = false;

    private UdpPinger() {
        config = AppConfig.getInstance();
    }

    public static synchronized UdpPinger getInstance() {
        if (instance == null) {
            instance = new UdpPinger();
        }
        return instance;
    }

    /** A slave's ping of its master: true when the master answers. */
    public boolean ping() {
        // Only a slave pings, and only when it has a master address; any other node gets false, as
        // if no answer came.
        if (!config.isSlave || StringUtils.isEmpty(config.masterIp)) {
            return false;
        }
        return ask(config.masterIp, UdpListener.PING, UdpListener.PONG::equals) != null;
    }

    /** A login session made on this node, for the other nodes. */
    public void addSession(String clientIp, String uname) {
        sendToPeers(String.format("%s %s %s", UdpListener.SESSION_ADD, clientIp, uname), null);
    }

    /** A login session ended on this node. */
    public void removeSession(String clientIp) {
        sendToPeers(String.format("%s %s", UdpListener.SESSION_DEL, clientIp), null);
    }

    /** A blocked request on this node, for the other nodes' block pages. */
    public void sendError(NxError error) {
        sendToPeers(UdpListener.ERROR + " " + error.toLine(), null);
    }

    /**
     * The error the peers hold for the pair, or null. A slave whose master is down gets a "master
     * down" error instead. A question from a peer (on the UdpListener thread) is not passed on.
     */
    public NxError fetchError(String clientIp, String domain) {
        // A question that came from a peer is answered from local state only, so a master and a
        // slave never pass an ERROR_GET back and forth until both time out.
        if (!config.clusterMode || Thread.currentThread() instanceof UdpListener) {
            return null;
        }
        // masterDown is read without asking anyone, so a master that is down costs no 2 s wait for
        // each blocked request.
        if (config.isSlave && masterDown) {
            return NxError.createMasterDown(clientIp, domain);
        }

        // Compared with each parsed reply's keyword, so an ERROR reply about another pair, such as
        // a late answer to an earlier question, is not taken.
        String keyword = String.format("%s,%s", clientIp, domain);
        String none = String.format("%s %s %s", UdpListener.NONE, clientIp, domain);
        String question = String.format("%s %s %s", UdpListener.ERROR_GET, clientIp, domain);
        // Peers are asked in turn and the first one holding an error wins; each silent peer adds
        // up to REPLY_TIMEOUT_MS.
        for (String peer : peers()) {
            String reply = ask(peer, question, r -> r.equals(none) || (r.startsWith(UdpListener.ERROR + " ")
                    && keyword.equals(parseError(r).keyword)));
            if (reply != null && !reply.equals(none)) {
                return parseError(reply);
            }
        }
        return null;
    }

    /** On a master, a message from one slave goes on to the other slaves. */
    void relay(String line, String fromIp) {
        // Only a master relays. fromIp stops the message going back to its sender; it is compared
        // as text with the slaveNodes entries.
        if (config.isMaster) {
            sendToPeers(line, fromIp);
        }
    }

    private static NxError parseError(String reply) {
        // Drops "ERROR " from the front. A line NxError cannot parse becomes an empty NxError, so
        // callers never get null here.
        NxError e = NxError.parse(reply.substring(UdpListener.ERROR.length() + 1));
        return e != null ? e : new NxError();
    }

    private List<String> peers() {
        if (config.isSlave) {
            return StringUtils.isEmpty(config.masterIp) ? Collections.emptyList()
                    : Collections.singletonList(config.masterIp);
        }
        if (config.isMaster && config.slaveNodes != null) {
            return Arrays.asList(config.slaveNodes);
        }
        return Collections.emptyList();
    }

    private void sendToPeers(String line, String exceptIp) {
        for (String peer : peers()) {
            if (!peer.equals(exceptIp)) {
                // A failed send is logged, and the other peers still get the line.
                try {
                    send(peer, line);
                } catch (IOException e) {
                    logger.error("UdpPinger.sendToPeers, {}, {}", peer, e.toString());
                }
            }
        }
    }

    /**
     * synchronized so that callers racing on first use share one socket.
     */
    private synchronized DatagramSocket socket() throws IOException {
        if (socket == null) {
            if (StringUtils.isNotEmpty(config.listenIp) && !config.listenIp.equals("0.0.0.0")) {
                socket = new DatagramSocket(new InetSocketAddress(config.listenIp, 0));
            } else {
                socket = new DatagramSocket();
            }
        }
        return socket;
    }

    private void send(String peer, String line) throws IOException {
        byte[] data = line.getBytes(StandardCharsets.UTF_8);
        socket().send(new DatagramPacket(data, data.length, new InetSocketAddress(peer, config.udpPort)));
    }

    /**
     * Sends the line and waits for a reply the test accepts (late replies to earlier questions are
     * skipped). Null when none comes in time.
     */
    private String ask(String peer, String line, Predicate<String> accept) {
        // Replies arrive on the shared socket; with one asker at a time, no thread takes another's
        // reply.
        synchronized (askLock) {
            return askLocked(peer, line, accept);
        }
    }

    private String askLocked(String peer, String line, Predicate<String> accept) {
        try {
            DatagramSocket s = socket();
            send(peer, line);
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
            byte[] buf = new byte[UdpListener.MAX_PACKET];
            while (true) {
                // The wait is worked out again on each loop, so skipped replies never stretch the
                // 2 s total.
                int left = (int) (deadline - System.currentTimeMillis());
                // Stopping at 0 matters, because setSoTimeout(0) would wait forever.
                if (left <= 0) {
                    return null;
                }
                s.setSoTimeout(left);
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                s.receive(packet);
                // getLength is the size of this datagram, not of the buffer, which is reused.
                String reply = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                        StandardCharsets.UTF_8);
                if (accept.test(reply)) {
                    return reply;
                }
            }
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            logger.error("UdpPinger.ask, {}, {}", peer, e.toString());
            return null;
        }
    }
}
