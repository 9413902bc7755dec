package nxd.dns;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.DbPool;
import app.dns.handler.DnsRequest;
import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;
import nxd.zone.SystemState;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Master;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Type;
import org.xbill.DNS.Zone;

/**
 * The zones this server is authoritative for: the zone files of table zone_file (master file
 * text, parsed with dnsjava), and the dynamic DNS names "&lt;user&gt;.&lt;dynamic DNS domain&gt;"
 * that remote agents keep pointed at their current address with the ipupdate signal (kept in
 * table dynamic_domain too). ConfigLoader refills the zones while holding this object's lock.
 */
public class ZoneChecker {

    /**
     * Created on the first getInstance() call; that method is synchronized so only one instance is
     * made.
     */
    private static ZoneChecker instance = null;

    /** CNAMEs followed inside a zone before the answer is given as it is. */
    private static final int MAX_CNAME_HOPS = 8;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** By origin, in lower case without the trailing dot. */
    private final Map<String, Zone> zones = new LinkedHashMap<>();
    /** Dynamic DNS name (lower case, no trailing dot) to address. */
    private final Map<String, String> dynamicNames = new ConcurrentHashMap<>();
    private volatile String dynamicDomain = "";

    private ZoneChecker() {
    }

    public static synchronized ZoneChecker getInstance() {
        if (instance == null) {
            instance = new ZoneChecker();
        }
        return instance;
    }

    // ---- zone files ----

    public synchronized void clear() {
        zones.clear();
    }

    /** Adds the zone; a zone that does not parse is logged and left out. */
    public synchronized void addZone(String domain, String zoneText) {
        try {
            Zone zone = parse(domain, zoneText);
            // The key is the origin in lower case without the trailing dot, the form findZone
            // compares against. A second zone with the same origin replaces the first.
            zones.put(zone.getOrigin().toString(true).toLowerCase(), zone);
        } catch (IOException | RuntimeException e) {
            logger.error("ZoneChecker.addZone, {}, {}.", domain, e.toString());
        }
    }

    /** The parse error of a zone file, or "" when it is a valid zone for domain. */
    public static String check(String domain, String zoneText) {
        try {
            parse(domain, zoneText);
            return "";
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString() keeps the result non-empty, so "" still
            // means only "valid".
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    private static Zone parse(String domain, String zoneText) throws IOException {
        // A relative domain gets the root appended, so "example.com" and "example.com." give the
        // same origin.
        Name origin = Name.fromString(domain.trim(), Name.root);
        List<Record> records = new ArrayList<>();
        // Relative names in the zone text are read relative to origin.
        try (Master master = new Master(new ByteArrayInputStream(zoneText.getBytes(StandardCharsets.UTF_8)), origin)) {
            Record r;
            while ((r = master.nextRecord()) != null) {
                records.add(r);
            }
        }
        // dnsjava's Zone constructor rejects a record set without its SOA and NS records, so
        // check() reports that too.
        return new Zone(origin, records.toArray(new Record[0]));
    }

    /** In or under one of the zones, or a dynamic DNS name. */
    public boolean isZoneDomain(String domain) {
        return dynamicNames.containsKey(domain) || findZone(domain) != null;
    }

    /**
     * Synchronized with ConfigLoader's refill, so a lookup never sees a half-filled map.
     */
    private synchronized Zone findZone(String domain) {
        Zone best = null;
        int bestLength = -1;
        for (Map.Entry<String, Zone> e : zones.entrySet()) {
            String origin = e.getKey();
            // The longest matching origin wins, so a child zone answers for its own names. The "."
            // prefix makes "a.example.com" match "example.com" but not "badexample.com".
            if ((domain.equals(origin) || domain.endsWith("." + origin)) && origin.length() > bestLength) {
                best = e.getValue();
                bestLength = origin.length();
            }
        }
        return best;
    }

    /**
     * The authoritative answer to the request's question from the zone it falls in (CNAMEs
     * inside the zone followed), or null when it falls in none.
     */
    public Message lookup(DnsRequest req) {
        Message reply = DnsQueryBuilder.newReply(req);
        if (reply == null) {
            return null;
        }
        Name qname = reply.getQuestion().getName();

        // Dynamic names are checked before the zone files, so they take precedence over a zone
        // record of the same name.
        String ip = dynamicNames.get(req.domain);
        if (ip != null) {
            reply.getHeader().setFlag(Flags.AA);
            // Other query types get an empty authoritative NOERROR reply.
            if (req.qtype == Type.A || req.qtype == Type.ANY) {
                try {
                    // A negative TTL setting is clamped to 0, since a record's TTL cannot be
                    // negative.
                    long ttl = Math.max(0, SystemState.getInstance().dynamicDnsTtl);
                    reply.addRecord(new ARecord(qname, DClass.IN, ttl, Address.getByAddress(ip, Address.IPv4)), Section.ANSWER);
                } catch (IOException e) {
                    logger.error("ZoneChecker.lookup, {}, {}, {}.", req.domain, ip, e.toString());
                }
            }
            return reply;
        }

        Zone zone = findZone(req.domain);
        if (zone == null) {
            return null;
        }
        reply.getHeader().setFlag(Flags.AA);
        Name name = qname;
        // The hop limit stops CNAME loops; after 8 hops the reply holds the chain followed so far.
        for (int hop = 0; hop < MAX_CNAME_HOPS; hop++) {
            SetResponse sr = zone.findRecords(name, req.qtype);
            if (sr == null) {
                break;
            }
            if (sr.isSuccessful()) {
                for (RRset rrset : sr.answers()) {
                    for (Record r : rrset.rrs()) {
                        reply.addRecord(r, Section.ANSWER);
                    }
                }
                break;
            }
            if (sr.isCNAME()) {
                CNAMERecord cname = sr.getCNAME();
                reply.addRecord(cname, Section.ANSWER);
                name = cname.getTarget();
                // A target outside the zone ends the answer at the CNAME; the client resolves the
                // rest.
                if (!name.subdomain(zone.getOrigin())) {
                    break;
                }
                continue;
            }
            if (sr.isDelegation()) {
                // A referral below a zone cut is not authoritative, so AA is cleared and only NS
                // records go out.
                reply.getHeader().unsetFlag(Flags.AA);
                for (Record r : sr.getNS().rrs()) {
                    reply.addRecord(r, Section.AUTHORITY);
                }
                break;
            }
            if (sr.isNXDOMAIN()) {
                reply.getHeader().setRcode(Rcode.NXDOMAIN);
            }
            // Both NXDOMAIN and "no data" carry the zone's SOA in the authority section.
            reply.addRecord(zone.getSOA(), Section.AUTHORITY);
            break;
        }
        return reply;
    }

    // ---- dynamic DNS ----

    /**
     * The ipupdate signal of a remote agent: its user's dynamic DNS name now points at clientIp.
     * sourceIp is the agent's login token, or an address when the user is found by client IP.
     */
    public void registerClient(String clientIp, String sourceIp) {
        SystemState state = SystemState.getInstance();
        if (!state.enableDynamicDns || dynamicDomain.isEmpty()) {
            return;
        }
        LoginSessionRegistry users = LoginSessionRegistry.getInstance();
        // With an address as sourceIp, the user is found by clientIp; otherwise sourceIp is a
        // login token.
        UserInfo user = InputValidator.isIpAddress(sourceIp) ? users.findUserByIp(clientIp) : users.findUserByToken(sourceIp);
        if (user == null) {
            logger.debug("ZoneChecker.registerClient, No user for {}, {}.", clientIp, sourceIp);
            return;
        }
        String name = (user.username + "." + dynamicDomain).toLowerCase();
        String old = dynamicNames.put(name, clientIp);
        // The same address again: the map already holds it, and the table write is skipped.
        if (clientIp.equals(old)) {
            return;
        }
        logger.info("ZoneChecker.registerClient, {} -> {}.", name, clientIp);
        // merge keyed on domain keeps one row per name.
        String sql = "merge into dynamic_domain(domain, ip, mtime) key(domain) values(?, ?, ?)";
        try (Database db = DbPool.getInstance().getDb()) {
            db.update(sql, name, clientIp, DateUtil.now("yyyyMMddHHmmss"));
        }
    }

    /**
     * Takes the dynamic DNS setting of the DNS setup again: with it on, the names of table
     * dynamic_domain under the dynamic DNS domain; with it off, none.
     */
    public void refresh() {
        SystemState state = SystemState.getInstance();
        // With dynamic DNS off, the domain is "", which empties the names below and makes
        // registerClient ignore signals.
        String domain = state.enableDynamicDns ? state.dynamicDnsDomain.trim().toLowerCase() : "";
        if (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        Map<String, String> names = new LinkedHashMap<>();
        if (!domain.isEmpty()) {
            try (Database db = DbPool.getInstance().getDb(); RowSet rs = db.openRowSet("select domain, ip from dynamic_domain")) {
                while (rs.next()) {
                    String name = rs.getString("domain").trim().toLowerCase();
                    // Rows not under the current domain are skipped.
                    if (name.endsWith("." + domain)) {
                        names.put(name, rs.getString("ip").trim());
                    }
                }
            }
        }
        // The fields change only after the whole table is read, so a failing read leaves the
        // previous names in place.
        dynamicDomain = domain;
        dynamicNames.clear();
        dynamicNames.putAll(names);
        logger.info("ZoneChecker.refresh, Dynamic DNS domain = {}, {} names.", domain, names.size());
    }
}
