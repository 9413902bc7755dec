/*
 * Stand-in for the V5FlowHandler of the nettrack NetFlow library (nettrack.net.netflow), which no
 * package registry serves. It has only what admin.Main and admin.FlowAccountant use: it takes the
 * NetFlow v5 packets of one router (a 24-byte header, then count records of 48 bytes) and passes
 * each flow record to its accountants.
 */
package nettrack.net.netflow;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import admin.FlowAccountant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V5FlowHandler {

    private static final int HEADER_SIZE = 24;
    private static final int RECORD_SIZE = 48;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final InetAddress router;
    private final BlockingQueue<byte[]> packets;
    private final List<FlowAccountant> accountants = new CopyOnWriteArrayList<>();

    /**
     * Packets from other addresses than router are ignored. Up to queueSize packets wait for the
     * accountants; more are dropped, so slow accountants never hold up the collector.
     */
    public V5FlowHandler(InetAddress router, int queueSize) {
        this.router = router;
        this.packets = new ArrayBlockingQueue<>(queueSize);
        Thread worker = new Thread(this::work, "V5FlowHandler");
        worker.setDaemon(true);
        worker.start();
    }

    public void addAccountant(FlowAccountant accountant) {
        accountants.add(accountant);
    }

    void receive(InetAddress from, byte[] data, int length) {
        if (!router.equals(from)) {
            logger.debug("V5FlowHandler.receive, Packet from {} ignored.", from);
            return;
        }
        if (!packets.offer(Arrays.copyOf(data, length))) {
            logger.warn("V5FlowHandler.receive, Queue full, packet dropped.");
        }
    }

    private void work() {
        while (true) {
            try {
                parse(ByteBuffer.wrap(packets.take()));
            } catch (InterruptedException ex) {
                return;
            } catch (RuntimeException ex) {
                logger.error("V5FlowHandler.work, {}", ex.toString());
            }
        }
    }

    private void parse(ByteBuffer b) {
        int version = b.getShort(0) & 0xffff;
        int count = b.getShort(2) & 0xffff;
        if (version != 5 || b.limit() < HEADER_SIZE + count * RECORD_SIZE) {
            logger.warn("V5FlowHandler.parse, Not a NetFlow v5 packet, version = {}, size = {}.", version, b.limit());
            return;
        }
        for (int i = 0; i < count; i++) {
            int r = HEADER_SIZE + i * RECORD_SIZE;
            long srcIp = b.getInt(r) & 0xffffffffL;
            long dstIp = b.getInt(r + 4) & 0xffffffffL;
            long octets = b.getInt(r + 20) & 0xffffffffL;
            int srcPort = b.getShort(r + 32) & 0xffff;
            int dstPort = b.getShort(r + 34) & 0xffff;
            int protocol = b.get(r + 38) & 0xff;
            for (FlowAccountant a : accountants) {
                a.addFlow(srcIp, dstIp, srcPort, dstPort, octets, protocol);
            }
        }
    }
}
