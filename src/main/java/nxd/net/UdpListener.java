package nxd.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import app.dns.handler.LastError;
import app.dns.handler.NxError;
import nxd.core.NodeMonitor;
import nxd.session.LoginSessionRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cluster's UDP messages, received on AppConfig listenIp : udpPort (UdpPinger sends them).
 * One message per datagram, one line of text:
 * <pre>
 * /PING                      → /PONG (the sender counts as alive in NodeMonitor)
 * /SESSION_ADD clientIp uname  a login session made on another node
 * /SESSION_DEL clientIp        a login session ended on another node
 * /ERROR nxErrorLine           a blocked request on another node (NxError.toLine)
 * /ERROR_GET clientIp domain → /ERROR nxErrorLine, or /NONE clientIp domain (this node's own errors only)
 * </pre>
 * A master passes session and error messages on to its other slaves; a slave passes nothing on.
 */
public class UdpListener extends Thread {

    static final String PING = "/PING";
    static final String PONG = "/PONG";
    static final String SESSION_ADD = "/SESSION_ADD";
    static final String SESSION_DEL = "/SESSION_DEL";
    static final String ERROR = "/ERROR";
    static final String ERROR_GET = "/ERROR_GET";
    static final String NONE = "/NONE";

    /**
     * Datagrams longer than this are cut to this size before parsing.
     */
    static final int MAX_PACKET = 8192;

    private static UdpListener instance = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config;

    private UdpListener() {
        setName("UdpListener");
        config = AppConfig.getInstance();
    }

    public static synchronized UdpListener getInstance() {
        if (instance == null) {
            instance = new UdpListener();
        }
        return instance;
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(config.listenIp, config.udpPort))) {
            logger.info("UdpListener.run, Listening on {}:{}.", config.listenIp, config.udpPort);
            // One buffer serves every datagram; handle is done with it before the next receive
            // overwrites it.
            byte[] buf = new byte[MAX_PACKET];
            while (true) {
                // A fresh packet each time, since receive shrinks a packet's length to the
                // datagram it got.
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // A bad message is logged and skipped; only a socket error ends the listener.
                try {
                    handle(socket, packet);
                } catch (Exception e) {
                    logger.error("UdpListener.run, {}", e.toString());
                }
            }
        } catch (IOException e) {
            logger.error("UdpListener.run, {}:{}, {}", config.listenIp, config.udpPort, e.toString());
        }
    }

    private void handle(DatagramSocket socket, DatagramPacket packet) throws IOException {
        String line = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
        String from = packet.getAddress().getHostAddress();
        // Split at the first space only: "/ERROR_GET ip dom" gives cmd "/ERROR_GET" and arg "ip
        // dom". A line without a space is all command, with arg "".
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1);
        logger.debug("UdpListener.handle, {}, {}", from, line);

        switch (cmd) {
            case PING:
                NodeMonitor.getInstance().touch(from);
                reply(socket, packet, PONG);
                break;
            case SESSION_ADD: {
                String[] a = arg.split(" ");
                // Anything but exactly two words is dropped and not relayed.
                if (a.length == 2) {
                    LoginSessionRegistry.getInstance().loginVx(a[0], a[1]);
                    UdpPinger.getInstance().relay(line, from);
                }
                break;
            }
            case SESSION_DEL:
                // The argument is taken whole and unchecked, and the message is always relayed.
                LoginSessionRegistry.getInstance().removeSession(arg);
                UdpPinger.getInstance().relay(line, from);
                break;
            case ERROR: {
                NxError e = NxError.parse(arg);
                // A line NxError cannot parse is dropped and not relayed.
                if (e != null) {
                    LastError.getInstance().addNodeError(e);
                    UdpPinger.getInstance().relay(line, from);
                }
                break;
            }
            case ERROR_GET: {
                String[] a = arg.split(" ");
                if (a.length == 2) {
                    // on this thread UdpPinger asks no peer, so only this node's errors are looked up
                    NxError e = LastError.getInstance().getError(a[0], a[1]);
                    // /NONE carries the query back, so either answer names what it is about.
                    reply(socket, packet, e != null ? ERROR + " " + e.toLine() : NONE + " " + arg);
                }
                break;
            }
            default:
                // Unknown messages get no reply.
                logger.error("UdpListener.handle, Unknown message from {}, {}.", from, cmd);
        }
    }

    private static void reply(DatagramSocket socket, DatagramPacket packet, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The reply goes to the sender's address and port.
        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
    }
}
