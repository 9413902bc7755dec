package nxd.zone;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

import admin.ServerStats;
import app.dns.handler.DnsRequest;
import nxd.dns.DnsCacheManager;
import nxd.dns.DnsClient;
import nxd.dns.DnsQueryBuilder;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;

/**
 * Sends queries on to the upstream DNS servers of the DNS setup, as the setup stood when this
 * forwarder was made (each request handler makes its own, so restarted handlers take up new
 * settings): the upstream servers over UDP, or the DNS over HTTPS URL when the setup uses one,
 * then UDP again when that fails and the UDP fail-safe is on. The answer is kept in the response
 * cache and sent to the client; a query that gets no answer is counted as a forwarding error and
 * answered with SERVFAIL. Cache refresh requests only fill the cache.
 */
public class QueryForwarder {

    /** Seconds to wait for upstream when the setup gives no timeout. */
    private static final int DEFAULT_TIMEOUT = 3;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Resolver udpResolver;
    private final Resolver dohResolver;
    private final boolean udpFailsafe;

    public QueryForwarder() {
        SystemState state = SystemState.getInstance();
        // A timeout of 0 or less in the setup means DEFAULT_TIMEOUT.
        int timeout = state.upstreamTimeout > 0 ? state.upstreamTimeout : DEFAULT_TIMEOUT;
        udpResolver = DnsClient.getInstance().withTimeout(timeout);
        // DoH is used only when it is switched on and a URL is set; the URL is trimmed.
        if (state.useHttpsDns && StringUtils.isNotEmpty(state.httpsDnsUrl)) {
            DohResolver doh = new DohResolver(state.httpsDnsUrl.trim());
            // The DoH timeout falls back to the upstream timeout, then to 3 s. For example,
            // httpsDnsTimeout 0 and upstreamTimeout 5 give 5 s.
            doh.setTimeout(Duration.ofSeconds(state.httpsDnsTimeout > 0 ? state.httpsDnsTimeout : timeout));
            dohResolver = doh;
        } else {
            dohResolver = null;
        }
        // Read only when a DoH resolver exists.
        udpFailsafe = state.failsafeWithUdp53;
    }

    public void forward(DnsRequest request) {
        Message query = request.queryMessage;
        CompletionStage<Message> answer;
        if (dohResolver == null) {
            answer = udpResolver.sendAsync(query);
        } else if (udpFailsafe) {
            // UDP is tried only after DoH fails. If UDP fails too, its exception is the one
            // whenComplete sees.
            answer = dohResolver.sendAsync(query).exceptionallyCompose(e -> {
                logger.debug("QueryForwarder.forward, DoH failed, trying UDP, {}, {}.", request.domain, e.toString());
                return udpResolver.sendAsync(query);
            });
        } else {
            answer = dohResolver.sendAsync(query);
        }

        // Exactly one of response and e is set, so each query is answered once, by an answer or by
        // SERVFAIL.
        answer.whenComplete((response, e) -> {
            if (e != null) {
                // Counted for cache refresh requests too, even though no client is waiting.
                ServerStats.getInstance().recordError();
                logger.info("QueryForwarder.forward, No answer from upstream, {}, {}, {}.", request.domain, request.clientIp, e.toString());
                if (!request.cacheRefresh) {
                    DnsQueryBuilder.replyServFail(request);
                }
                return;
            }
            // Only received answers are cached; failures leave the cache as it was.
            DnsCacheManager.getInstance().put(query, response);
            // Cache refresh requests have no client, so the answer only fills the cache.
            if (!request.cacheRefresh) {
                request.send(response);
            }
        });
    }
}
