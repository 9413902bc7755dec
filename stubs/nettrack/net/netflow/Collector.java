/*
 * Stand-in for the Collector of the nettrack NetFlow library (nettrack.net.netflow), which no
 * package registry serves. It has only what admin.Main calls: a UDP listener on one port that
 * hands every datagram to its flow handlers.
 */
package nettrack.net.netflow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Collector extends Thread {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DatagramSocket socket;
    private final List<V5FlowHandler> handlers = new CopyOnWriteArrayList<>();

    /** Binds the UDP port (all addresses) at once, so a port in use fails here. */
    public Collector(int port) throws SocketException {
        setName("NetflowCollector");
        setDaemon(true);
        socket = new DatagramSocket(port);
    }

    public void addFlowHandler(V5FlowHandler handler) {
        handlers.add(handler);
    }

    @Override
    public void run() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (Exception ex) {
                logger.error("Collector.run, {}", ex.toString());
                continue;
            }
            for (V5FlowHandler h : handlers) {
                h.receive(p.getAddress(), p.getData(), p.getLength());
            }
        }
    }
}
