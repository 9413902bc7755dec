package nxd.filter;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import admin.AppConfig;
import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.classifier.ClassifierService;
import nxd.data.CategoryDomainMap;
import nxd.zone.SystemState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * Finds the categories of a domain: the custom category domains (category_domain) and, while the
 * built-in list or the globlist is the category source (blacklist type 5 or 8), the domain_jahas
 * table of the jahaslist DB, where an entry covers the domain and its subdomains. Under the built-in
 * list (type 5), a domain with no category is handed to the classifier (ClassifierService.queue).
 */
public class DomainChecker {

    private static final DomainChecker instance = new DomainChecker();

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config = AppConfig.getInstance();
    /**
     * volatile so a reload() on one thread is seen by the DNS workers.
     */
    private volatile boolean useBuiltinList = false;

    private DomainChecker() {
        reload();
    }

    public static DomainChecker getInstance() {
        return instance;
    }

    /** Takes up the category source currently set. */
    public void reload() {
        // Types 5 and 8 both look in domain_jahas.
        useBuiltinList = config.blacklistType == 5 || config.blacklistType == 8;
        logger.info("DomainChecker.reload, blacklistType = {}, builtin list = {}.", config.blacklistType, useBuiltinList);
    }

    /** The categories of the domain; empty, never null, when it has none. The query type does not change them. */
    public BitSet getCategories(String domain, int qtype) {
        BitSet categories = CategoryDomainMap.getInstance().getCategories(domain);
        if (useBuiltinList && StringUtils.isNotEmpty(domain)) {
            int id = findBuiltinCategory(domain.toLowerCase());
            if (id > 0) {
                categories.set(id);
            }
        }
        // Only type 5 queues, and only when neither source gave a category.
        if (categories.isEmpty() && config.blacklistType == 5 && StringUtils.isNotEmpty(domain)) {
            ClassifierService.getInstance().queue(domain);
        }
        return categories;
    }

    /**
     * The category of the most specific domain_jahas entry for the domain or one of its parent
     * domains (down to two labels); 0 if none.
     */
    private int findBuiltinCategory(String domain) {
        List<String> names = new ArrayList<>();
        String name = domain;
        while (name.indexOf('.') > 0) {
            names.add(name);
            name = name.substring(name.indexOf('.') + 1);
        }
        // A single-label name sends no query.
        if (names.isEmpty()) {
            return 0;
        }
        StringBuilder sql = new StringBuilder("select domain, category from domain_jahas where domain in (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');

        String bestDomain = "";
        int bestCategory = 0;
        try (Database db = DbPool.getInstance().getBlacklistDb(); RowSet rs = db.openRowSet(sql.toString(), names.toArray())) {
            while (rs.next()) {
                String d = rs.getString("domain");
                // The longest returned domain is the most specific, so a subdomain's entry wins
                // over its parent's.
                if (d != null && d.length() > bestDomain.length()) {
                    bestDomain = d;
                    bestCategory = StringUtils.toInt(rs.getString("category"));
                }
            }
        } catch (Exception e) {
            // On a DB error the result is 0, as for a domain with no entry.
            logger.error("DomainChecker.findBuiltinCategory, {}, domain = {}.", e.toString(), domain);
        }
        return bestCategory;
    }

    /**
     * Asks the first upstream DNS server (dns_setup) for the domain: false when the answer is
     * NXDOMAIN, true for any other answer; when no answer comes (timeout, server failure or
     * refusal), the result is orNoAnswer.
     */
    public boolean domainExists(String domain, int qtype, boolean orNoAnswer) {
        try {
            Resolver resolver = upstreamResolver();
            // Bounds how long the caller waits for the upstream server.
            resolver.setTimeout(Duration.ofSeconds(5));
            Message query = Message.newQuery(Record.newRecord(Name.fromString(domain, Name.root), qtype, DClass.IN));
            int rcode = resolver.send(query).getRcode();
            if (rcode == Rcode.NXDOMAIN) {
                return false;
            }
            if (rcode == Rcode.NOERROR) {
                return true;
            }
            // Any other rcode (SERVFAIL, REFUSED, ...) falls through to orNoAnswer.
            logger.info("DomainChecker.domainExists, {} for {}.", Rcode.string(rcode), domain);
        } catch (Exception e) {
            logger.info("DomainChecker.domainExists, {}, domain = {}.", e.toString(), domain);
        }
        return orNoAnswer;
    }

    /** The first upstream server, "ip" or "ip:port"; the system's resolver when none is set. */
    private Resolver upstreamResolver() throws Exception {
        // Only the first upstream server is asked.
        String server = SystemState.getInstance().upstreamDns[0];
        if (StringUtils.isEmpty(server)) {
            return new SimpleResolver();
        }
        String[] parts = server.trim().split(":");
        SimpleResolver resolver = new SimpleResolver(InetAddress.getByName(parts[0]));
        // Without a port the resolver keeps the DNS default, 53.
        if (parts.length == 2) {
            resolver.setPort(StringUtils.toInt(parts[1]));
        }
        return resolver;
    }
}
