package nxd.dns;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import nxd.zone.SystemState;
import dbutil.lib.StringUtils;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * Queries of the server's own making to the upstream DNS servers of the DNS setup ("ip" or
 * "ip:port"; this machine when none is set).
 */
public class DnsClient {

    private static DnsClient instance = null;

    private DnsClient() {
    }

    public static synchronized DnsClient getInstance() {
        if (instance == null) {
            instance = new DnsClient();
        }
        return instance;
    }

    /**
     * A resolver over the upstream servers, tried in order, waiting at most the given seconds;
     * send(Message) asks it.
     */
    public Resolver withTimeout(int seconds) {
        List<Resolver> resolvers = new ArrayList<>();
        // A new resolver is built on each call, so a change to the upstream list applies to the
        // next query.
        for (String server : SystemState.getInstance().upstreamDns) {
            if (StringUtils.isNotEmpty(server)) {
                resolvers.add(new SimpleResolver(toAddress(server.trim())));
            }
        }
        if (resolvers.isEmpty()) {
            // Port 53 on this machine when the setup lists no upstream server.
            resolvers.add(new SimpleResolver(new InetSocketAddress("127.0.0.1", SimpleResolver.DEFAULT_PORT)));
        }
        for (Resolver r : resolvers) {
            // Set on each server as well as on the ExtendedResolver, which keeps its own timeout.
            r.setTimeout(seconds);
        }
        ExtendedResolver resolver = new ExtendedResolver(resolvers);
        resolver.setTimeout(seconds);
        return resolver;
    }

    private static InetSocketAddress toAddress(String server) {
        int colon = server.indexOf(':');
        // Without a port, the DNS port 53 is used.
        if (colon < 0) {
            return new InetSocketAddress(server, SimpleResolver.DEFAULT_PORT);
        }
        return new InetSocketAddress(server.substring(0, colon), StringUtils.toInt(server.substring(colon + 1)));
    }
}
