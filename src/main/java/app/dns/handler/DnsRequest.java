package app.dns.handler;

import java.io.IOException;
import java.util.BitSet;
import java.util.function.Consumer;

import nxd.dns.DnsQueryBuilder;
import nxd.policy.Policy;
import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;
import nxd.zone.SystemState;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;

/**
 * One client query on its way through the request handler: the parsed query, who asked, the
 * filter verdict, and the way back to the client. The listener that received the query sets
 * replyChannel (a UDP datagram back to the sender, or a length-prefixed frame on a TLS stream);
 * every answer leaves through send() or sendRaw(). A request without a reply channel (a cache
 * refresh) is answered into the void. As a ResolverListener it takes the answer of a resolver's
 * sendAsync() and passes it on to the client.
 */
public class DnsRequest implements ResolverListener {

    private static final Logger logger = LoggerFactory.getLogger(DnsRequest.class);

    /** The UDP answer size of a client that sends no EDNS. */
    public static final int UDP_SIZE = 512;
    /** The EDNS payload size offered in answers to EDNS clients. */
    public static final int EDNS_SIZE = 1232;

    // the query
    public boolean malformed = false;
    /** The question name in lower case, without the trailing dot. */
    public String domain = "";
    public String clientIp = "";
    public int qtype = 0;
    public Message queryMessage = null;

    // how it came in
    public boolean https = false;
    public boolean relay = false;
    /** The NxRelay's own IP when the query came through one; "" otherwise. */
    public String nxRelay = "";
    public boolean relayAnswered = false;
    public String relayUname = "";
    public boolean cacheRefresh = false;
    public boolean fromRemote = false;
    public boolean remoteUser = false;
    public boolean remoteLogin = false;
    /** An IP, or the login token of a remote agent; never null. */
    public String sourceIp = "";
    public String realUname = "";
    public boolean signalQuery = false;
    public boolean zxProtocol = false;
    public boolean hxProtocol = false;
    public boolean customQuery = false;

    // what the handler found
    public boolean zoneMatched = false;
    public boolean forwarded = false;
    public boolean fromZone = false;
    public UserInfo user = null;
    public BitSet categories = new BitSet();
    public String categoryName = "";
    public boolean noCategories = false;
    public Policy policy = null;

    // the verdict
    /** A ReasonCatalog code, not a DNS rcode. */
    public int rcode = 0;
    public String reason = "";
    public boolean blocked = false;
    public boolean reportBlock = false;
    public BitSet blockedCategories = new BitSet();
    public boolean bypassLog = false;
    public boolean bypassSafeSearch = false;
    /** Seconds until the verdict may change; answer TTLs are cut to it. 0 = no limit. */
    public int remainingTime = 0;

    // the way back
    public Consumer<byte[]> replyChannel = null;
    /** The largest answer the transport takes; longer ones are truncated (TC). */
    public int maxReplySize = UDP_SIZE;

    public DnsRequest() {
    }

    /**
     * A query in DNS wire form. A query that does not parse is marked malformed.
     */
    public DnsRequest(byte[] wire, String clientIp, Consumer<byte[]> replyChannel) {
        this.clientIp = clientIp;
        this.replyChannel = replyChannel;
        try {
            setQuery(new Message(wire));
        } catch (IOException | RuntimeException e) {
            logger.debug("DnsRequest, Malformed query from {}, {}.", clientIp, e.toString());
            malformed = true;
        }
    }

    /**
     * A query for a name, for the text protocols and cache refreshes, which carry no DNS message.
     */
    public DnsRequest(String name, int qtype, String clientIp, Consumer<byte[]> replyChannel) {
        this.clientIp = clientIp;
        this.replyChannel = replyChannel;
        try {
            setQuery(DnsQueryBuilder.newQuery(name, qtype));
        } catch (TextParseException e) {
            logger.debug("DnsRequest, Invalid name from {}, {}.", clientIp, e.toString());
            // The name is kept in lower case so the request can still be logged with it; null
            // becomes "".
            domain = StringUtils.nullToEmpty(name).toLowerCase();
            malformed = true;
        }
    }

    private void setQuery(Message query) {
        Record question = query.getQuestion();
        // A message with no question has nothing to answer or filter, so it counts as malformed,
        // and queryMessage stays null.
        if (question == null) {
            malformed = true;
            return;
        }
        queryMessage = query;
        domain = question.getName().toString(true).toLowerCase();
        qtype = question.getType();
        OPTRecord opt = query.getOPT();
        if (opt != null) {
            // This is never below 512. A client that offers 256 still gets up to 512 bytes, and
            // one that offers 4096 gets up to 4096 before truncation.
            maxReplySize = Math.max(UDP_SIZE, opt.getPayloadSize());
        }
    }

    public void setRemainingTime(int seconds) {
        remainingTime = seconds;
    }

    public boolean hasRealUname() {
        return StringUtils.isNotEmpty(realUname);
    }

    public String getRealUname() {
        return realUname;
    }

    /** The user of clients that are not logged in. */
    public void assignDefaultUser() {
        user = LoginSessionRegistry.getInstance().getDefaultUser();
    }

    public String getUserName() {
        return user == null ? "" : user.username;
    }

    /**
     * Sends an answer to the client: the client's query ID, our own EDNS record when the client
     * used EDNS, TTLs cut to remainingTime, and without the authority and additional records when
     * the setup asks for minimal responses. The message is changed in place.
     */
    public void send(Message response) {
        // With no reply channel there is nothing to send, and the response is left unchanged.
        if (replyChannel == null) {
            return;
        }
        try {
            // This asks whether the client's query had EDNS, not the response, and is read before
            // the additional section changes.
            boolean edns = queryMessage != null && queryMessage.getOPT() != null;
            if (queryMessage != null) {
                // Upstream and zone answers carry their own ID, but the client matches answers by
                // its own ID.
                response.getHeader().setID(queryMessage.getHeader().getID());
            }
            if (remainingTime > 0) {
                // For example, with remainingTime 30, a record with TTL 300 goes out with 30, and
                // one with TTL 10 keeps 10.
                DnsQueryBuilder.rewriteTtl(response, ttl -> Math.min(ttl, remainingTime));
            }
            // Responses are minimal only when there is an answer, so a negative answer keeps its
            // authority section, where the SOA sets how long it may be cached.
            boolean minimal = SystemState.getInstance().minimalResponses && !response.getSection(Section.ANSWER).isEmpty();
            if (minimal) {
                response.removeAllRecords(Section.AUTHORITY);
            }
            for (Record r : response.getSectionArray(Section.ADDITIONAL)) {
                // Any OPT record from upstream is always dropped, so the only OPT that goes out is
                // our own.
                if (minimal || r instanceof OPTRecord) {
                    response.removeRecord(r, Section.ADDITIONAL);
                }
            }
            if (edns) {
                // Our OPT offers EDNS_SIZE whatever size the client or upstream gave, with
                // extended rcode and flags 0.
                response.addRecord(new OPTRecord(EDNS_SIZE, 0, 0), Section.ADDITIONAL);
            }
            // toWire(maxReplySize) cuts an answer that does not fit and sets TC, so the client can
            // ask again over TCP.
            replyChannel.accept(response.toWire(maxReplySize));
        } catch (RuntimeException e) {
            logger.error("DnsRequest.send, {}, {}, {}.", clientIp, domain, e.toString());
        }
    }

    /** Sends bytes as they are (the answers of the text protocols). */
    public void sendRaw(byte[] data) {
        if (replyChannel == null) {
            return;
        }
        try {
            replyChannel.accept(data);
        } catch (RuntimeException e) {
            logger.error("DnsRequest.sendRaw, {}, {}, {}.", clientIp, domain, e.toString());
        }
    }

    @Override
    public void receiveMessage(Object id, Message m) {
        // The upstream answer goes through send(), so the ID, TTL cut and EDNS record are applied
        // as for any other answer.
        send(m);
    }

    @Override
    public void handleException(Object id, Exception e) {
        logger.error("DnsRequest.handleException, {}, {}, {}.", clientIp, domain, e.toString());
        // A failed forward still gets an answer, SERVFAIL, so the client does not wait for a
        // timeout.
        DnsQueryBuilder.replyServFail(this);
    }
}
