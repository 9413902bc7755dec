package nxd.handler;

import app.dns.handler.DnsRequest;
import nxd.dns.DnsQueryBuilder;

import org.xbill.DNS.Message;

/**
 * Answers a request from the response cache. The cache hands out a copy with the TTLs aged and
 * the client's question and ID; it goes out under the request's question like any other answer.
 */
public class CachedResponseSender {

    private static final CachedResponseSender instance = new CachedResponseSender();

    private CachedResponseSender() {
    }

    public static CachedResponseSender getInstance() {
        return instance;
    }

    public void respond(DnsRequest request, Message cached) {
        // The message goes out as given, so it must already be the copy the cache made for this
        // request.
        DnsQueryBuilder.reply(request, cached);
    }
}
