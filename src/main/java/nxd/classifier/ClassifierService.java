package nxd.classifier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import admin.DbPool;
import nxd.category.BuiltinCategoryList;
import nxd.data.CategoryDomainWriter;
import nxd.dns.DnsClient;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

/**
 * The classifier of the built-in category list (blacklist type 5). classify() fetches a domain's
 * home page and scores its parts against the rules of classifier_ruleset: each rule is a regular
 * expression (case-insensitive) looked for in one target (T title, A domain, D description meta,
 * K keywords meta, P domain + title + description + keywords, X body text) and worth points to a
 * category; the category with the most points (above 0) wins. A domain whose name doesn't resolve
 * or whose page can't be read is an error and gets no category. Names are resolved through the
 * upstream DNS servers of the DNS setup (DnsClient), and an http page is asked for at the address
 * they give.
 *
 * queue() hands over a queried domain that has no category (DomainChecker, on the DNS path); a
 * worker started with the service classifies each once and stores it as a new domain_classified
 * row, as below.
 *
 * start() runs a worker that classifies again every domain stored in domain_classified with the
 * current rules (after dropping rows older than classified_retention_days), counts the hits of
 * the rules that matched, puts each classified domain in the built-in list (domain_jahas) and
 * rewrites classified_stats.
 *
 * Settings come from classifier_setup (timeouts in seconds); enabled is its
 * random_domain_attack_detect, which the DNS handler tests before asking the random domain
 * detector about an unclassified domain.
 */
public class ClassifierService {
    /**
     * The read loop checks the size before each 8 KB read, so a page can reach 1 MB + 8191 bytes.
     */
    private static final int MAX_PAGE_BYTES = 1024 * 1024;
    /**
     * Counted from 0, so at most 5 redirects are followed (6 requests); a 6th redirect throws.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * offer drops a domain when 10,000 are waiting.
     */
    private static final int QUEUE_SIZE = 10000;
    /**
     * After a clear, a domain can be handed over again; classifyQueued then skips it when it is
     * already stored.
     */
    private static final int MAX_SEEN = 100000;

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Finds both <meta charset="utf-8"> and the charset inside a content="text/html; charset=..."
     * value; quotes are not part of the group.
     */
    private static final Pattern META_CHARSET = Pattern.compile("<meta[^>]+charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT_TYPE_CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("<body[\\s>]", Pattern.CASE_INSENSITIVE);
    /**
     * The backreference closes each element with its own tag, so a <script> ends at </script>, not
     * at a </style>.
     */
    private static final Pattern HIDDEN = Pattern.compile("<(script|style|noscript)[^>]*>.*?</\\1\\s*>|<!--.*?-->", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private static ClassifierService instance = null;

    private Logger logger = null;

    public volatile boolean enabled = false;

    /**
     * Replaced whole by reloadRuleset; a scoring run keeps the list it started with.
     */
    private volatile List<Rule> rules = Collections.emptyList();
    private volatile int dnsTestTimeout = 5;
    private volatile int httpConnTimeout = 5;
    private volatile int httpReadTimeout = 10;
    /**
     * 0 keeps every row.
     */
    private volatile int classifiedRetentionDays = 0;
    private volatile boolean disableClassification = false;
    private volatile boolean keepHtmlText = false;

    private Thread worker = null;

    /** Domains waiting for the queue worker, and those handed over since the set was last full. */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    /**
     * Concurrent because queue() is called from the DNS handler's threads.
     */
    private final Set<String> seen = ConcurrentHashMap.newKeySet();

    /** One classifier_ruleset row, its keyword compiled. */
    private static class Rule {
        int id;
        String target;
        String keyword;
        Pattern pattern;
        int points;
        int categoryId;
    }

    private ClassifierService() {
        logger = LoggerFactory.getLogger(getClass());
        // Loaded before the queue worker starts, so its first domain is scored with the rules.
        reload();
        Thread queueWorker = new Thread(this::classifyQueued, "NxClassifierQueue");
        // Daemon, so this endless worker does not keep the JVM alive.
        queueWorker.setDaemon(true);
        queueWorker.start();
    }

    public static synchronized ClassifierService getInstance() {
        if (instance == null) {
            instance = new ClassifierService();
        }
        return instance;
    }

    public void reload() {
        reloadRuleset();
        reloadSetup();
    }

    public void reloadRuleset() {
        List<Rule> list = new ArrayList<>();
        String sql = "select id, target, keyword, points, category_id from classifier_ruleset";

        try (Database db = DbPool.getInstance().getConfigDb(); RowSet rs = db.openRowSet(sql)) {
            while (rs.next()) {
                Rule rule = new Rule();
                rule.id = rs.getInt("id");
                rule.target = StringUtils.nullToEmpty(rs.getString("target")).trim();
                rule.keyword = rs.getString("keyword");
                rule.points = rs.getInt("points");
                rule.categoryId = rs.getInt("category_id");
                try {
                    // A null or invalid pattern is skipped, and the other rules still load.
                    rule.pattern = Pattern.compile(rule.keyword, Pattern.CASE_INSENSITIVE);
                } catch (Exception ex) {
                    logger.warn("CSrR, Invalid rule! - {}", rule.keyword);
                    continue;
                }
                list.add(rule);
            }
        } catch (Exception ex) {
            logger.error("CSrR, {}", ex.toString());
            // On a database error the previous rules stay in use.
            return;
        }

        rules = Collections.unmodifiableList(list);
        logger.info("CSrR, {} classifier rules loaded.", list.size());
    }

    public void reloadSetup() {
        try (Database db = DbPool.getInstance().getConfigDb();
                RowSet rs = db.queryRowSet("select * from classifier_setup")) {
            // No setup row, or an error below, keeps the previous settings.
            if (rs == null) {
                return;
            }
            dnsTestTimeout = rs.getInt("dns_test_timeout");
            httpConnTimeout = rs.getInt("http_conn_timeout");
            httpReadTimeout = rs.getInt("http_read_timeout");
            classifiedRetentionDays = rs.getInt("classified_retention_days");
            disableClassification = rs.str2bool("disable_classification");
            keepHtmlText = rs.str2bool("keep_html_text");
            enabled = rs.str2bool("random_domain_attack_detect");
        } catch (Exception ex) {
            logger.error("CSrS, {}", ex.toString());
        }
    }

    /**
     * Starts the worker that classifies the stored domains again; false when classification is
     * disabled or a run is still going.
     */
    public synchronized boolean start() {
        if (disableClassification) {
            logger.info("CSs, Classification is disabled.");
            return false;
        }
        if (worker != null && worker.isAlive()) {
            logger.info("CSs, Classification is already running.");
            return false;
        }
        try {
            worker = new Thread(this::classifyStored, "NxClassifier");
            worker.start();
            return true;
        } catch (Exception ex) {
            logger.error("CSs, {}", ex.toString());
            return false;
        }
    }

    /**
     * Hands a domain that has no category to the queue worker, once; nothing when classification
     * is disabled or the queue is full. Returns at once.
     */
    public void queue(String domain) {
        // The domain is marked seen even when the queue is full below, so it is not offered again
        // until the set is cleared.
        if (disableClassification || !seen.add(domain)) {
            return;
        }
        // E.g. the 100,001st domain clears the set, itself included, and is still offered.
        if (seen.size() > MAX_SEEN) {
            seen.clear();
        }
        queue.offer(domain);
    }

    public ClassifyResult classify(String domain) {
        ClassifyResult result = new ClassifyResult();
        // "Example.COM." becomes "example.com".
        result.domain = StringUtils.nullToEmpty(domain).trim().toLowerCase().replaceFirst("\\.$", "");

        // A timeout of 0 skips this test; fetchPage still has to resolve the name.
        if (dnsTestTimeout > 0 && resolve(result.domain, dnsTestTimeout) == null) {
            result.errFlag = true;
            result.errString = "Domain not found: " + result.domain;
            return result;
        }

        String html;
        try {
            html = fetchPage(result);
        } catch (Exception ex) {
            result.errFlag = true;
            result.errString = ex.toString();
            return result;
        }

        result.title = clean(firstGroup(TITLE, html));
        Matcher m = META.matcher(html);
        while (m.find()) {
            String tag = m.group();
            String name = attribute(tag, "name").toLowerCase();
            // The first description and the first keywords meta win; later ones are ignored.
            if (name.equals("description") && result.description.isEmpty()) {
                result.description = clean(attribute(tag, "content"));
            } else if (name.equals("keywords") && result.keywords.isEmpty()) {
                result.keywords = clean(attribute(tag, "content"));
            }
        }
        Matcher b = BODY.matcher(html);
        // From the <body tag on (the whole page when there is none); scripts, styles, noscript and
        // comments are blanked before tags are removed, so their text never counts.
        String body = HIDDEN.matcher(b.find() ? html.substring(b.start()) : html).replaceAll(" ");
        result.bodyText = clean(TAG.matcher(body).replaceAll(" "));

        score(result);
        return result;
    }

    private void score(ClassifyResult result) {
        // Target P sees all four parts joined by spaces, so a pattern can match across their
        // joins.
        String dtdk = result.domain + " " + result.title + " " + result.description + " " + result.keywords;
        Map<Integer, Integer> points = new LinkedHashMap<>();

        for (Rule rule : rules) {
            String text;
            // Targets are trimmed on load but match case-sensitively; any other value, "t"
            // included, is ignored.
            switch (rule.target) {
            case "T":
                text = result.title;
                break;
            case "A":
                text = result.domain;
                break;
            case "D":
                text = result.description;
                break;
            case "K":
                text = result.keywords;
                break;
            case "P":
                text = dtdk;
                break;
            case "X":
                text = result.bodyText;
                break;
            default:
                continue;
            }
            if (rule.pattern.matcher(text).find()) {
                // Points of a category add up over its matching rules; negative points lower it.
                points.merge(rule.categoryId, rule.points, Integer::sum);
                result.ruleIds.add(rule.id);
                result.reasons.add(rule.target + ":" + rule.keyword + "=" + rule.points);
            }
        }

        // Starting at 0, only a positive total wins; with strict > a tie goes to the category
        // matched first, e.g. {3: 10, 7: 10, 2: -5} gives 3.
        int best = 0;
        for (Map.Entry<Integer, Integer> e : points.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                result.categoryId = e.getKey();
            }
        }
        if (result.categoryId > 0) {
            result.categoryName = BuiltinCategoryList.getName(result.categoryId);
            result.reasons.add(result.categoryName + "=" + best);
        }
    }

    /** The IPv4 address of a host as written or as the upstream DNS servers give it; null if none. */
    private InetAddress resolve(String host, int timeoutSec) {
        try {
            // An address written as a dotted quad is used without a lookup.
            if (Address.isDottedQuad(host)) {
                return Address.getByAddress(host);
            }
            Lookup lookup = new Lookup(host, Type.A);
            lookup.setResolver(DnsClient.getInstance().withTimeout(timeoutSec));
            Record[] answers = lookup.run();
            return lookup.getResult() == Lookup.SUCCESSFUL ? ((ARecord) answers[0]).getAddress() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * GETs http://domain/, following up to 5 redirects (also to https); sets lastUrl and charset
     * and returns the page, of which at most 1 MB is read. An http request goes to the host's
     * address from resolve(), sent as to a proxy there so it still names the host.
     */
    private String fetchPage(ClassifyResult result) throws Exception {
        String url = "http://" + result.domain + "/";

        for (int i = 0; ; i++) {
            URL u = new URL(url);
            Proxy via = Proxy.NO_PROXY;
            if (u.getProtocol().equals("http")) {
                // At least 1 s, so a timeout of 0 in the setup does not fail every lookup.
                InetAddress address = resolve(u.getHost(), Math.max(httpConnTimeout, 1));
                if (address == null) {
                    throw new Exception("Domain not found: " + u.getHost());
                }
                // The request goes to the resolved address as to an HTTP proxy, so it carries the
                // full URL and still names the host; an https URL gets no proxy and the JVM
                // resolves its host itself.
                via = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(address.getHostAddress(), u.getPort() < 0 ? 80 : u.getPort()));
            }
            HttpURLConnection conn = (HttpURLConnection) u.openConnection(via);
            try {
                // Redirects are followed by hand so each http hop is resolved through resolve()
                // and their number is capped.
                conn.setInstanceFollowRedirects(false);
                // At least 1 s: URLConnection takes 0 as no timeout at all.
                conn.setConnectTimeout(Math.max(httpConnTimeout, 1) * 1000);
                conn.setReadTimeout(Math.max(httpReadTimeout, 1) * 1000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");

                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A 3xx without Location is not followed; its body is read as the page.
                if (code >= 300 && code < 400 && location != null) {
                    if (i >= MAX_REDIRECTS) {
                        throw new Exception("Too many redirects: " + url);
                    }
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                if (code >= 400) {
                    throw new Exception("HTTP " + code + ": " + url);
                }

                byte[] page;
                try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while (out.size() < MAX_PAGE_BYTES && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    page = out.toByteArray();
                }

                // The Content-Type charset comes first. Otherwise the meta tag is sought in the
                // bytes read as ISO-8859-1, which maps every byte to a char, so ASCII markup is
                // readable whatever the page's encoding.
                String charset = firstGroup(CONTENT_TYPE_CHARSET, StringUtils.nullToEmpty(conn.getContentType()));
                if (charset.isEmpty()) {
                    charset = firstGroup(META_CHARSET, new String(page, StandardCharsets.ISO_8859_1));
                }
                Charset cs = StandardCharsets.UTF_8;
                try {
                    if (!charset.isEmpty()) {
                        // Unknown or illegal names throw, and the page stays UTF-8.
                        cs = Charset.forName(charset);
                    }
                } catch (Exception ex) {
                    // unknown charset: read as UTF-8
                }

                // The URL the page came from after redirects.
                result.lastUrl = url;
                result.charset = cs.name();
                return new String(page, cs);
            } finally {
                conn.disconnect();
            }
        }
    }

    private static String firstGroup(Pattern p, String s) {
        Matcher m = p.matcher(s);
        return m.find() ? m.group(1) : "";
    }

    private static String attribute(String tag, String name) {
        // Takes a double-quoted, single-quoted or bare value (groups 2, 3, 4); an empty quoted
        // value gives "".
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) {
            return "";
        }
        for (int g = 2; g <= 4; g++) {
            if (m.group(g) != null) {
                return m.group(g);
            }
        }
        return "";
    }

    private static String clean(String s) {
        // Entities first, then whitespace runs collapse: "Tom &amp;\n  Jerry" gives "Tom & Jerry".
        return SPACES.matcher(StringEscapeUtils.unescapeHtml4(s)).replaceAll(" ").trim();
    }

    private void classifyStored() {
        DbPool pool = DbPool.getInstance();
        // Taken at the start, so the stats carry the run's start time.
        String now = DateUtil.now("yyyyMMddHHmm");

        Map<Integer, String> domains = new LinkedHashMap<>();
        try (Database db = pool.jahaslistMaster()) {
            if (classifiedRetentionDays > 0) {
                // Days in seconds, e.g. 30 days = 2,592,000 s; the fixed-width yyyyMMddHHmm
                // strings compare in time order.
                String oldest = DateUtil.nowOffset("yyyyMMddHHmm", -classifiedRetentionDays * 86400);
                db.update("delete from domain_classified where ctime < ?", oldest);
            }
            // All rows are read and the connection closed before classifying, so none is held
            // during the slow HTTP fetches.
            try (RowSet rs = db.openRowSet("select id, domain from domain_classified order by id")) {
                while (rs.next()) {
                    domains.put(rs.getInt("id"), rs.getString("domain"));
                }
            }
        }
        logger.info("CScS, Classifying {} domains.", domains.size());

        for (Map.Entry<Integer, String> e : domains.entrySet()) {
            save(e.getKey(), classify(e.getValue()));
        }

        writeStats(now);
        logger.info("CScS, Classification done.");
    }

    /** Classifies the queued domains in turn, each not yet in domain_classified into a new row. */
    private void classifyQueued() {
        while (true) {
            try {
                String domain = queue.take();
                try (Database db = DbPool.getInstance().jahaslistMaster()) {
                    // A domain already stored is left to classifyStored.
                    if (db.queryInt("select count(*) from domain_classified where domain = ?", domain) > 0) {
                        continue;
                    }
                }
                save(0, classify(domain));
                // Stats are rewritten after every queued domain.
                writeStats(DateUtil.now("yyyyMMddHHmm"));
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                logger.error("CScQ, {}", ex.toString());
            }
        }
    }

    /**
     * Writes a result into its domain_classified row (a new row when id is 0), counts the hits of
     * the rules that matched and puts a classified domain in the built-in list (domain_jahas).
     */
    private void save(int id, ClassifyResult r) {
        DbPool pool = DbPool.getInstance();
        // Both statements take their parameters in the same order, the last being the id for an
        // update and the domain for an insert.
        String sql = id > 0 ? "update domain_classified set ctime = ?, last_url = ?, charset = ?, title = ?, description = ?"
                + ", keywords = ?, body_text = ?, reason = ?, category_id = ?, category_name = ?, err_flag = ? where id = ?"
                : "insert into domain_classified(ctime, last_url, charset, title, description, keywords, body_text"
                + ", reason, category_id, category_name, err_flag, domain) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Database db = pool.jahaslistMaster()) {
            db.update(sql, DateUtil.now("yyyyMMddHHmm"), r.lastUrl, r.charset, r.title, r.description,
                    r.keywords, keepHtmlText ? r.bodyText : "", r.errFlag ? r.errString : r.getReason(),
                    r.categoryId, r.categoryName, StringUtils.bool2str(r.errFlag), id > 0 ? id : r.domain);
        }
        if (!r.ruleIds.isEmpty()) {
            try (Database db = pool.getConfigDb()) {
                for (int ruleId : r.ruleIds) {
                    // A rule matches once per score, so each adds at most one hit per domain.
                    db.update("update classifier_ruleset set hits = hits + 1 where id = ?", ruleId);
                }
            }
        }
        // Only a domain with a winning category goes into the built-in list.
        if (r.categoryId > 0) {
            new CategoryDomainWriter().write(r.categoryId, r.domain);
        }
    }

    /** Rewrites classified_stats from domain_classified. */
    private void writeStats(String now) {
        try (Database db = DbPool.getInstance().jahaslistMaster()) {
            int total = db.queryInt("select count(*) from domain_classified");
            int classified = db.queryInt("select count(*) from domain_classified where category_id > 0");
            int errors = db.queryInt("select count(*) from domain_classified where err_flag = 'TRUE'");
            // The table holds a single row, the latest counts.
            db.update("delete from classified_stats");
            // E.g. 100 rows, 60 classified and 15 errors give 25 unclassified.
            db.update("insert into classified_stats(ctime, total_count, classified_count, unclassified_count, error_count)"
                    + " values(?, ?, ?, ?, ?)", now, total, classified, total - classified - errors, errors);
        }
    }
}
