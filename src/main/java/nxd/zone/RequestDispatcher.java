package nxd.zone;

import app.dns.handler.DnsRequest;
import nxd.handler.RequestQueue;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Type;

/**
 * Puts the server's own cache refresh requests on the request queue: every REFRESH_MS, the A and
 * AAAA records of the safe-search hosts, whose cached answers the request handlers give for the
 * search engines (a host missing from the cache costs the client a wait for upstream). The
 * handlers send them upstream into the cache, with no client to answer.
 */
public class RequestDispatcher extends Thread {

    /**
     * Made eagerly with the class.
     */
    private static final RequestDispatcher instance = new RequestDispatcher();

    private static final long REFRESH_MS = 60_000L;

    /** The hosts RequestHandler.respondToClient answers safe-search queries with. */
    private static final String[] SAFE_SEARCH_HOSTS = {
        "forcesafesearch.google.com", "strict.bing.com", "restrictmoderate.youtube.com", "restrict.youtube.com",
        "safe.duckduckgo.com"
    };

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Volatile because setQueue is called from another thread. Until it is set, run only sleeps.
     */
    private volatile RequestQueue queue = null;

    private RequestDispatcher() {
        setName("RequestDispatcher");
        setDaemon(true);
    }

    public static RequestDispatcher getInstance() {
        return instance;
    }

    public void setQueue(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (true) {
            // Refreshes before sleeping, so the hosts are cached from the first pass after the
            // queue is set.
            if (queue != null) {
                refresh();
            }
            StringUtils.sleep(REFRESH_MS);
        }
    }

    private void refresh() {
        for (String host : SAFE_SEARCH_HOSTS) {
            for (int type : new int[] {Type.A, Type.AAAA}) {
                // A loopback client address stands for the server itself.
                DnsRequest request = new DnsRequest(host, type, "127.0.0.1", null);
                // Marks the request so the forwarder only fills the cache and sends nothing back.
                request.cacheRefresh = true;
                queue.offer(request);
            }
        }
        // Each host is queued twice, once for A and once for AAAA: five hosts make ten requests.
        logger.debug("RequestDispatcher.refresh, {} hosts queued.", SAFE_SEARCH_HOSTS.length);
    }
}
