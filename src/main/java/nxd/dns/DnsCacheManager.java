package nxd.dns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.DbPool;
import app.dns.handler.DnsRequest;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import nxd.zone.SystemState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;

/**
 * The cache of upstream answers, by question name and type. The DNS setup gives its size in
 * answers (resp_cache_size; 0 keeps none), whether negative answers (NXDOMAIN, or no record of
 * the type) are kept (use_negative_cache; for the SOA minimum of the answer), and the least time
 * an answer is kept (min_cache_ttl). When full, the answer used longest ago goes. Answers come out
 * aged: their TTLs lowered by the time they have been kept. With use_persistent_cache, each answer
 * kept is also written to the dns_cache table of the pstcache DB, and the first reload() with it on
 * (at server start) reads the unexpired ones back.
 */
public class DnsCacheManager {

    private static DnsCacheManager instance = null;

    /** Seconds to wait for upstream when the setup gives no timeout. */
    private static final int DEFAULT_TIMEOUT = 3;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Written only by reload() under the instance lock; put() and removeEldestEntry read them
     * under the same lock.
     */
    private int maxEntries = 0;
    private boolean keepNegative = false;
    private int minTtl = 0;
    private boolean restored = false;

    /** In access order, so the first entry is the one used longest ago. */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(1024, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            // Checked after each put. With maxEntries 0, every new entry is dropped at once;
            // otherwise only the entry used longest ago goes, one per put.
            return size() > maxEntries;
        }
    };

    private static class Entry {
        final Message answer;
        final long storedAt;
        final long expiresAt;
        final boolean negative;

        Entry(Message answer, long storedAt, long ttlSeconds, boolean negative) {
            this.answer = answer;
            this.storedAt = storedAt;
            // A TTL in seconds becomes an end time in ms; e.g. stored at t with 300 s expires at t
            // + 300,000.
            this.expiresAt = storedAt + ttlSeconds * 1000L;
            this.negative = negative;
        }
    }

    private DnsCacheManager() {
        reload();
    }

    public static synchronized DnsCacheManager getInstance() {
        if (instance == null) {
            instance = new DnsCacheManager();
        }
        return instance;
    }

    /**
     * Takes the cache settings of the DNS setup again. Answers beyond a smaller size go, and the
     * negative ones when negative answers are no longer kept.
     */
    public synchronized void reload() {
        SystemState state = SystemState.getInstance();
        // A negative size counts as 0, so nothing is kept.
        maxEntries = Math.max(0, state.respCacheSize);
        keepNegative = state.useNegativeCache;
        minTtl = Math.max(0, state.minCacheTtl);
        // restored is set before restore() runs, so the pstcache DB is read at most once per run,
        // even if that read fails or persistence is later switched off and on.
        if (state.usePersistentCache && !restored) {
            restored = true;
            // Runs after maxEntries and keepNegative are set, so the restored answers already obey
            // the size and the negative setting.
            restore();
        }

        // In access order the first entries met are the ones used longest ago, so they are the
        // excess that goes; iterating does not count as access.
        int excess = entries.size() - maxEntries;
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
            Entry e = it.next();
            if (excess > 0) {
                it.remove();
                excess--;
            } else if (e.negative && !keepNegative) {
                it.remove();
            }
        }
        logger.info("DnsCacheManager.reload, size = {}, negative = {}, minTtl = {}, entries = {}.",
                maxEntries, keepNegative, minTtl, entries.size());
    }

    /**
     * Keeps an upstream answer to query. Truncated answers and answers other than NOERROR and
     * NXDOMAIN are not kept, nor those with a TTL of 0.
     */
    public void put(Message query, Message answer) {
        if (answer == null) {
            return;
        }
        Record question = answer.getQuestion();
        // Takes the query's question when upstream's answer carries none.
        if (question == null && query != null) {
            question = query.getQuestion();
        }
        if (question == null || answer.getHeader().getFlag(Flags.TC)) {
            return;
        }
        int rcode = answer.getRcode();
        boolean hasAnswer = answer.getSection(Section.ANSWER).size() > 0;
        // NOERROR with an empty answer section is a no-data answer and counts as negative.
        boolean negative = rcode == Rcode.NXDOMAIN || (rcode == Rcode.NOERROR && !hasAnswer);
        if (rcode != Rcode.NOERROR && rcode != Rcode.NXDOMAIN) {
            return;
        }

        // Works on a clone, so the caller's message is left as it was.
        Message copy = answer.clone();
        for (Record r : copy.getSectionArray(Section.ADDITIONAL)) {
            // The OPT record belongs to the upstream exchange, not to the answer, so it is not
            // handed on to later clients.
            if (r instanceof OPTRecord) {
                copy.removeRecord(r, Section.ADDITIONAL);
            }
        }
        long ttl;
        if (negative) {
            ttl = negativeTtl(copy);
        } else {
            // Raises each TTL to min_cache_ttl before the least is taken; e.g. minTtl 60 with
            // records of 30 and 300 s gives 60 and 300, kept 60 s. Negative answers are not
            // raised.
            DnsQueryBuilder.rewriteTtl(copy, t -> Math.max(t, minTtl));
            ttl = minTtl(copy);
        }

        Entry entry = new Entry(copy, System.currentTimeMillis(), ttl, negative);
        synchronized (this) {
            // Checked under the lock, as reload() may change these. A refused answer is not
            // written to the pstcache DB either.
            if (maxEntries <= 0 || ttl <= 0 || (negative && !keepNegative)) {
                return;
            }
            // The key is lower-cased, so names that differ only in case share one entry.
            entries.put(key(question.getName(), question.getType()), entry);
        }
        if (SystemState.getInstance().usePersistentCache) {
            try (Database db = DbPool.get("pstcache")) {
                if (db != null) {
                    // The name is lower-cased like key(), and the expiry is in ms, which restore()
                    // compares with the clock.
                    db.update("merge into dns_cache(name, type, answer, expiry) key(name, type) values(?, ?, ?, ?)",
                            question.getName().toString().toLowerCase(), question.getType(), copy.toWire(),
                            entry.expiresAt);
                }
            }
        }
    }

    /** Reads the unexpired answers of the pstcache DB into the cache; the expired ones are deleted. */
    private void restore() {
        long now = System.currentTimeMillis();
        try (Database db = DbPool.get("pstcache")) {
            if (db == null) {
                return;
            }
            db.update("delete from dns_cache where expiry <= ?", now);
            // Read soonest expiry first: when the DB holds more than the size, the answers
            // expiring soonest are the ones evicted.
            try (RowSet rs = db.openRowSet("select * from dns_cache order by expiry")) {
                while (rs.next()) {
                    Message m = new Message((byte[]) rs.getObject("answer"));
                    boolean negative = m.getRcode() == Rcode.NXDOMAIN || m.getSection(Section.ANSWER).isEmpty();
                    long ttl = negative ? negativeTtl(m) : minTtl(m);
                    if (!negative || keepNegative) {
                        // The store time is rebuilt as expiry minus TTL, so get() ages the answer
                        // from when it was first kept; e.g. TTL 300 with expiry E gives E −
                        // 300,000.
                        entries.put(rs.getString("name") + "/" + rs.getInt("type"),
                                new Entry(m, rs.getLong("expiry") - ttl * 1000L, ttl, negative));
                    }
                }
            } catch (IOException e) {
                logger.error("DnsCacheManager.restore, {}.", e.toString());
            }
        }
        logger.info("DnsCacheManager.restore, entries = {}.", entries.size());
    }

    /** The kept answer to the request's question, with the client's ID, or null. */
    public Message lookup(DnsRequest req) {
        if (req.queryMessage == null || req.queryMessage.getQuestion() == null) {
            return null;
        }
        Record question = req.queryMessage.getQuestion();
        Message m = get(question.getName(), question.getType());
        if (m == null) {
            return null;
        }
        // m is a fresh clone from get(), so setting the ID and question leaves the kept answer
        // unchanged.
        m.getHeader().setID(req.queryMessage.getHeader().getID());
        m.removeAllRecords(Section.QUESTION);
        // Echoes the question as the client wrote it, letter case included.
        m.addRecord(question, Section.QUESTION);
        return m;
    }

    /**
     * Answers the request's question with the records of another name (a safe-search host or a
     * redirection target): a CNAME from the question name to hostname, then the answer records of
     * hostname for the request's type. An answer not kept is asked upstream now. Null when
     * hostname has no answer (NXDOMAIN, or upstream failed).
     */
    public Message lookup(DnsRequest req, String hostname) {
        Message reply = DnsQueryBuilder.newReply(req);
        if (reply == null) {
            return null;
        }
        Name target;
        try {
            // Relative to the root, so a name with or without the trailing dot gives the same key.
            target = Name.fromString(hostname, Name.root);
        } catch (TextParseException e) {
            logger.error("DnsCacheManager.lookup, Invalid host name, {}.", hostname);
            return null;
        }
        Message answer = get(target, req.qtype);
        if (answer == null) {
            // fetch() also keeps the answer, so later redirects to the same host find it in the
            // cache.
            answer = fetch(target, req.qtype);
        }
        // A NOERROR with no records still gives a reply, holding only the CNAME.
        if (answer == null || answer.getRcode() != Rcode.NOERROR) {
            return null;
        }
        Record[] records = answer.getSectionArray(Section.ANSWER);
        Name qname = reply.getQuestion().getName();
        // The CNAME lives as long as the shortest record of hostname; e.g. records of 120 and 60 s
        // give 60.
        reply.addRecord(new CNAMERecord(qname, DClass.IN, minTtl(answer), target), Section.ANSWER);
        for (Record r : records) {
            reply.addRecord(r, Section.ANSWER);
        }
        return reply;
    }

    /** Asks upstream for name now and keeps the answer; null when upstream fails. */
    public Message fetch(String name, int type) {
        try {
            return fetch(Name.fromString(name, Name.root), type);
        } catch (TextParseException e) {
            logger.error("DnsCacheManager.fetch, Invalid host name, {}.", name);
            return null;
        }
    }

    private Message fetch(Name name, int type) {
        int timeout = SystemState.getInstance().upstreamTimeout;
        try {
            Message query = Message.newQuery(Record.newRecord(name, type, DClass.IN));
            // A setup timeout of 0 or less falls back to DEFAULT_TIMEOUT.
            Message answer = DnsClient.getInstance().withTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT).send(query);
            put(query, answer);
            return answer;
        } catch (IOException e) {
            logger.error("DnsCacheManager.fetch, {}, {}.", name, e.toString());
            return null;
        }
    }

    /** Answers kept, negative ones included. */
    public synchronized int size() {
        return entries.size();
    }

    /** Unexpired answers in the pstcache DB. */
    public int persistentSize() {
        try (Database db = DbPool.get("pstcache")) {
            return db == null ? 0 : db.queryInt("select count(*) from dns_cache where expiry > ?", System.currentTimeMillis());
        }
    }

    /** Negative answers kept. */
    public synchronized int negativeSize() {
        int n = 0;
        for (Entry e : entries.values()) {
            if (e.negative) {
                n++;
            }
        }
        return n;
    }

    /**
     * The kept answer to name and type as lines: whether it is negative and the seconds it has
     * left, then its answer and authority records, aged. Null when none is kept or it expired.
     */
    public List<String> describe(String name, int type) throws TextParseException {
        Name n = Name.fromString(name, Name.root);
        long left;
        boolean negative;
        synchronized (this) {
            Entry e = entries.get(key(n, type));
            if (e == null) {
                return null;
            }
            // Whole seconds left, truncated. get() below returns null when the entry expired in
            // between.
            left = (e.expiresAt - System.currentTimeMillis()) / 1000L;
            negative = e.negative;
        }
        Message m = get(n, type);
        if (m == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        lines.add(String.format("negative = %s, expires in %d s", negative, left));
        for (int section : new int[] {Section.ANSWER, Section.AUTHORITY}) {
            for (Record r : m.getSection(section)) {
                lines.add(r.toString());
            }
        }
        return lines;
    }

    /** Drops the kept answer to name and type; false when none was kept. */
    public synchronized boolean remove(String name, int type) throws TextParseException {
        return entries.remove(key(Name.fromString(name, Name.root), type)) != null;
    }

    /** Drops every kept answer. */
    public synchronized void clear() {
        entries.clear();
    }

    /** Drops the pstcache DB's answer to name and type, or all of them when name is empty; false when none. */
    public boolean removePersistent(String name, int type) throws TextParseException {
        try (Database db = DbPool.get("pstcache")) {
            if (db == null) {
                return false;
            }
            if (name.isEmpty()) {
                return db.update("delete from dns_cache");
            }
            String n = Name.fromString(name, Name.root).toString().toLowerCase();
            return db.queryInt("select count(*) from dns_cache where name = ? and type = ?", n, type) > 0
                    && db.update("delete from dns_cache where name = ? and type = ?", n, type);
        }
    }

    /** An aged copy of the kept answer, or null when none is kept or it expired. */
    private synchronized Message get(Name name, int type) {
        String key = key(name, type);
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Expired entries are dropped here, when read.
        if (now >= e.expiresAt) {
            entries.remove(key);
            return null;
        }
        // Age in whole seconds; e.g. kept 90.5 s with TTL 300 gives 300 − 90 = 210. rewriteTtl
        // stops at 0.
        long age = (now - e.storedAt) / 1000L;
        Message m = e.answer.clone();
        if (age > 0) {
            DnsQueryBuilder.rewriteTtl(m, t -> t - age);
        }
        return m;
    }

    private static String key(Name name, int type) {
        return name.toString().toLowerCase() + "/" + type;
    }

    /** The least TTL of the answer and authority records; 0 when there are none. */
    private static long minTtl(Message m) {
        // -1 marks that no record was seen; the result of 0 then makes put() skip the answer.
        long ttl = -1;
        for (int section : new int[] {Section.ANSWER, Section.AUTHORITY}) {
            for (Record r : m.getSection(section)) {
                ttl = ttl < 0 ? r.getTTL() : Math.min(ttl, r.getTTL());
            }
        }
        return Math.max(0, ttl);
    }

    /** For a negative answer, the lesser of its SOA's TTL and minimum; 0 without an SOA. */
    private static long negativeTtl(Message m) {
        for (Record r : m.getSection(Section.AUTHORITY)) {
            if (r instanceof SOARecord) {
                // e.g. SOA TTL 3600 and minimum 300 give 300. Without an SOA the 0 makes put()
                // skip the answer.
                return Math.min(r.getTTL(), ((SOARecord) r).getMinimum());
            }
        }
        return 0;
    }
}
