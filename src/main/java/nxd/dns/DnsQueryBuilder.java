package nxd.dns;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongUnaryOperator;

import admin.AppConfig;
import app.dns.handler.DnsRequest;
import nxd.zone.SystemState;
import dbutil.lib.InputValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Builds DNS messages: queries, and the answers the request handler gives itself (addresses,
 * redirects, NXDOMAIN, REFUSED) to the question of a request, which are sent through the request.
 */
public class DnsQueryBuilder {

    private static final Logger logger = LoggerFactory.getLogger(DnsQueryBuilder.class);

    /** TTL of the agent status answers and of redirects given without a TTL: not to be cached. */
    private static final int NO_CACHE_TTL = 0;

    private DnsQueryBuilder() {
    }

    // ---- queries ----

    /** A recursive IN query for name (absolute, with or without the trailing dot). */
    public static Message newQuery(String name, int type) throws TextParseException {
        // Relative to the root, so "example.com" and "example.com." give the same absolute name.
        Name qname = Name.fromString(name, Name.root);
        return Message.newQuery(Record.newRecord(qname, type, DClass.IN));
    }

    public static Message buildQuery(String name, int type) throws TextParseException {
        return newQuery(name, type);
    }

    /** The first A address of the answer as text; "" when there is none. */
    public static String parseAnswer(Message message) {
        if (message == null) {
            return "";
        }
        // Only A records count; an answer holding only AAAA or CNAME records gives "".
        for (Record r : message.getSection(Section.ANSWER)) {
            if (r instanceof ARecord) {
                return ((ARecord) r).getAddress().getHostAddress();
            }
        }
        return "";
    }

    // ---- answers ----

    /**
     * An empty answer to the request's question: the client's ID, QR, RD as asked, RA. Null when
     * the request holds no query.
     */
    static Message newReply(DnsRequest req) {
        Message query = req.queryMessage;
        if (query == null || query.getQuestion() == null) {
            return null;
        }
        // The reply carries the query's ID, so the client can match it to its query.
        Message m = new Message(query.getHeader().getID());
        Header h = m.getHeader();
        h.setFlag(Flags.QR);
        if (query.getHeader().getFlag(Flags.RD)) {
            h.setFlag(Flags.RD);
        }
        // RA is always set, whatever the query asks.
        h.setFlag(Flags.RA);
        // Only the question is copied; the query's OPT record is not echoed.
        m.addRecord(query.getQuestion(), Section.QUESTION);
        return m;
    }

    /**
     * Answers with the address: an A record to an A (or ANY) question for an IPv4 address, an AAAA
     * record to an AAAA question for an IPv6 address, and no record (NOERROR) otherwise.
     */
    public static void redirect(DnsRequest req, String ip, int ttl) {
        Message m = newReply(req);
        if (m == null) {
            return;
        }
        try {
            Name qname = m.getQuestion().getName();
            // ANY is answered with the A record alone. An address of the other family leaves the
            // answer empty, with NOERROR.
            if ((req.qtype == Type.A || req.qtype == Type.ANY) && Address.isDottedQuad(ip)) {
                m.addRecord(new ARecord(qname, DClass.IN, ttl, Address.getByAddress(ip, Address.IPv4)), Section.ANSWER);
            } else if (req.qtype == Type.AAAA && InputValidator.isValidIpv6(ip)) {
                m.addRecord(new AAAARecord(qname, DClass.IN, ttl, Address.getByAddress(ip, Address.IPv6)), Section.ANSWER);
            }
        } catch (Exception e) {
            logger.error("DnsQueryBuilder.redirect, {}, {}, {}.", req.domain, ip, e.toString());
        }
        // Sent even when making the record failed, then without the record, so the client still
        // gets an answer.
        req.send(m);
    }

    public static void redirect(DnsRequest req, String ip) {
        // TTL 0, so the client asks again each time.
        redirect(req, ip, NO_CACHE_TTL);
    }

    /** Answers with this server's own address (the admin console). */
    public static void redirect(DnsRequest req) {
        redirect(req, getOwnIp());
    }

    /** Agent status answers: 127.100.100.100 = OK, .1 = refused, .2 = static-IP user. */
    public static void replyIp(DnsRequest req, String ip) {
        redirect(req, ip, NO_CACHE_TTL);
    }

    /** The version signal: the version, a dotted quad, as the address. */
    public static void replyVersion(DnsRequest req) {
        redirect(req, "4.7.3.2", NO_CACHE_TTL);
    }

    /**
     * Redirects to the web pages on the block redirection address. page = true: login, logout and
     * the vendor pages, not cached. page = false: a block, answered with 0.0.0.0 when blocks are
     * silent, cached for the block cache TTL.
     */
    public static void replyRedirect(DnsRequest req, boolean page) {
        String ip = BlockRedirector.getInstance().getRedirectIp();
        if (page) {
            redirect(req, ip, NO_CACHE_TTL);
            return;
        }
        if (AppConfig.getInstance().silentBlock) {
            ip = "0.0.0.0";
        }
        // A negative block cache TTL counts as 0.
        redirect(req, ip, Math.max(0, SystemState.getInstance().blockCacheTtl));
    }

    public static void replyNx(DnsRequest req) {
        replyRcode(req, Rcode.NXDOMAIN);
    }

    public static void replyRefused(DnsRequest req) {
        replyRcode(req, Rcode.REFUSED);
    }

    public static void replyServFail(DnsRequest req) {
        replyRcode(req, Rcode.SERVFAIL);
    }

    private static void replyRcode(DnsRequest req, int rcode) {
        Message m = newReply(req);
        if (m == null) {
            return;
        }
        m.getHeader().setRcode(rcode);
        req.send(m);
    }

    /** Sends an answer made elsewhere under the request's question (the client's ID is set on sending). */
    public static void reply(DnsRequest req, Message msg) {
        // Without a question in the request, msg keeps the question it already has.
        if (req.queryMessage != null && req.queryMessage.getQuestion() != null) {
            Record question = req.queryMessage.getQuestion();
            msg.removeAllRecords(Section.QUESTION);
            msg.addRecord(question, Section.QUESTION);
        }
        req.send(msg);
    }

    public static void replyRaw(DnsRequest req, byte[] data) {
        req.sendRaw(data);
    }

    // ---- helpers ----

    /**
     * Gives each record of the answer, authority and additional sections the TTL f makes of its
     * own (never below 0), keeping the order of the records.
     */
    public static void rewriteTtl(Message m, LongUnaryOperator f) {
        for (int section : new int[] {Section.ANSWER, Section.AUTHORITY, Section.ADDITIONAL}) {
            Record[] records = m.getSectionArray(section);
            List<Record> rewritten = new ArrayList<>(records.length);
            boolean changed = false;
            for (Record r : records) {
                // The OPT record's TTL field holds EDNS flags and version, not a time, so it is
                // left as it is. Results below 0 become 0.
                long ttl = r instanceof OPTRecord ? r.getTTL() : Math.max(0, f.applyAsLong(r.getTTL()));
                if (ttl != r.getTTL()) {
                    // A record cannot be changed, so one with the new TTL is made from the same
                    // name, type, class and data.
                    r = Record.newRecord(r.getName(), r.getType(), r.getDClass(), ttl, r.rdataToWireCanonical());
                    changed = true;
                }
                rewritten.add(r);
            }
            // A section is rebuilt only when a TTL changed, and then in its old order.
            if (changed) {
                m.removeAllRecords(section);
                for (Record r : rewritten) {
                    m.addRecord(r, section);
                }
            }
        }
    }

    /** The listen address, or the first address of this machine when it listens on all. */
    static String getOwnIp() {
        String ip = AppConfig.getInstance().listenIp;
        if (InputValidator.isValidIp(ip) && !"0.0.0.0".equals(ip)) {
            return ip;
        }
        return InputValidator.getLocalIp();
    }
}
