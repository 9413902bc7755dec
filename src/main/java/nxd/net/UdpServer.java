package nxd.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

import admin.AppConfig;
import app.dns.handler.DnsRequest;
import nxd.handler.RequestQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS over UDP on the listen address and DNS port of the settings: each datagram becomes a
 * DnsRequest on the request queue, and its answer goes back to the sender from the same socket.
 * The socket is bound when the server is made, so the port is taken before the server is said to
 * be started.
 */
public class UdpServer extends Thread {

    /** The largest UDP payload. */
    private static final int MAX_PACKET = 65535;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final RequestQueue requestQueue;
    private DatagramSocket socket = null;

    public UdpServer(RequestQueue requestQueue) {
        setName("UdpServer");
        this.requestQueue = requestQueue;
        AppConfig config = AppConfig.getInstance();
        try {
            // Bound here rather than in run, so a port that is taken shows in the log when the
            // server is made. On failure socket stays null and run ends at once.
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(config.listenIp), config.dnsPort));
        } catch (IOException e) {
            logger.error("UdpServer, Couldn't bind {}:{}, {}.", config.listenIp, config.dnsPort, e.toString());
        }
    }

    @Override
    public void run() {
        if (socket == null) {
            return;
        }
        logger.info("UdpServer.run, Listening on {}.", socket.getLocalSocketAddress());
        // One buffer serves every receive; 65535 bytes holds any datagram whole.
        byte[] buf = new byte[MAX_PACKET];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                logger.error("UdpServer.run, {}.", e.toString());
                // A failed receive is logged and the loop goes on; the thread never leaves it.
                continue;
            }
            SocketAddress client = packet.getSocketAddress();
            // Copied because the next receive overwrites buf while this request still waits in the
            // queue.
            byte[] wire = Arrays.copyOf(packet.getData(), packet.getLength());
            // client is captured for each packet, so the answer goes to this sender whichever
            // thread replies.
            DnsRequest request = new DnsRequest(wire, packet.getAddress().getHostAddress(), data -> reply(client, data));
            requestQueue.offer(request);
        }
    }

    private void reply(SocketAddress client, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, client));
        } catch (IOException e) {
            // A failed answer is only logged, and the client gets nothing.
            logger.error("UdpServer.reply, {}, {}.", client, e.toString());
        }
    }
}
