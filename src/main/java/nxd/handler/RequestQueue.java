package nxd.handler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.dns.handler.DnsRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queries between the listeners (UdpServer, TlsServer, RequestDispatcher) and the request
 * handler threads, first in first out, holding at most the capacity given. A query offered to a
 * full queue is dropped.
 */
public class RequestQueue {

    /** How long poll() waits for a query before it gives null. */
    private static final long POLL_WAIT_MS = 500;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final BlockingQueue<DnsRequest> queue;

    public RequestQueue(int capacity) {
        // Capacity below 1 becomes 1, since LinkedBlockingQueue rejects 0 or less.
        queue = new LinkedBlockingQueue<>(Math.max(1, capacity));
    }

    /** Adds the query; false (the query dropped) when the queue is full. */
    public boolean offer(DnsRequest request) {
        // Never blocks; a full queue drops the query at once.
        if (queue.offer(request)) {
            return true;
        }
        logger.debug("RequestQueue.offer, Queue full, dropped {} from {}.", request.domain, request.clientIp);
        return false;
    }

    /** The next query, waiting a little for one; null when none came. */
    public DnsRequest poll() {
        try {
            return queue.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the handler loop; the caller sees null, as after an
            // empty wait.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public int size() {
        return queue.size();
    }

    public boolean isFull() {
        return queue.remainingCapacity() == 0;
    }
}
