/*
 * Watches DNS queries for many distinct subdomains of one base domain coming from one client, a
 * sign of a random-subdomain attack. checkRandomDomain runs several guards, then splits the host
 * through splitHostAndDomain, which also drops hosts already seen. It then counts each new host
 * against a "baseDomain,clientIp" key in DomainFrequency. When that count passes the caller's
 * threshold, the base domain is marked as alerted. Unless told to stay quiet, it then queues an
 * email and writes a "*.domain" category entry. seenDomains and the counter are cleared together
 * when seenDomains reaches its limit. At construction, the domain_jahas table is checked, and
 * detection is switched off if the table is small.
 */
package app.dns.handler;

import java.util.HashMap;
import java.util.Map;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.LicenseManager;
import nxd.alert.EmailQueue;
import nxd.category.BuiltinCategoryList;
import nxd.filter.DomainWhitelist;
import nxd.service.ReclassifyService;
import nxd.data.CategoryDomainWriter;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Random domain detector using 2LD frequency
 */
public class RandomDomainDetect {
	private static RandomDomainDetect instance = null;
	
	private Logger logger = null;
	private AppConfig settings = null;
	private LicenseManager systemState = null;
	private DomainWhitelist domainWhitelist = null;
	/**
	 * Values are always null; the map serves only as a set of hosts already counted.
	 */
	private Map<String, String> seenDomains = null; //evict by limit
	/**
	 * Base domains that already raised an alert, across all clients; used as a set like
	 * seenDomains.
	 */
	private Map<String, String> alertedDomains = null; //evict by limit
	private DomainFrequency counter = null;
	
	//Config
	private final int seenLimit = 10000;
	private final int alertedLimit = 100000;
	private final int minLabelLength = 6;
	public static final int BLOCK_REASON_ADMIN = ReasonCatalog.BLOCKED_BY_ADMIN_ALT;
	private final int categoryIdMode5 = 58;
	private final int categoryIdMode4 = 44;
	private BuiltinCategoryList builtinCategories = null;
	private boolean disabled = false;
	
	private RandomDomainDetect() {
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		systemState = LicenseManager.getInstance();
		domainWhitelist = DomainWhitelist.getInstance();
		
		seenDomains = new HashMap<>();
		alertedDomains = new HashMap<>();
		counter = new DomainFrequency(this);
		builtinCategories = BuiltinCategoryList.getInstance();
		
		//check jahaslist db
		String sql = "select count(*) from domain_jahas";
		DbPool pool = DbPool.getInstance();
		Database db = pool.getJahasDb();
		int cnt = db.queryInt(sql);
		// Fewer than 5,000,000 rows turns detection off for the life of this instance, because
		// nothing sets disabled back to false.
		if (cnt < 5000000) {
			disabled = true;
			logger.error("RandomDomainDetect.RandomDomainDetect, Jahaslist DB "
				+ "is too small. We don't do random domain attack detection. "
				+ "cnt = {}.", cnt
			);
		}
		db.close();
	}
	
	public static synchronized RandomDomainDetect getInstance() {
		if (instance == null) {
			instance = new RandomDomainDetect();
		}
		return instance;
	}
	
	public void addCategoryDomain(String domain) {
		logger.info("RandomDomainDetect.addSystemDomain, domain = {}", domain);
		int categoryId = 0;
		
		// Only blacklist types 5 and 4 have a category id here; any other type returns without
		// writing.
		if (settings.blacklistType == 5) {
			categoryId = categoryIdMode5;
		} else if (settings.blacklistType == 4) {
			categoryId = categoryIdMode4;
		} else {
			return;
		}
		// The merge is keyed on domain, so a repeated alert updates the existing row instead of
		// adding a duplicate.
		String sql = "merge into category_domain(category_id, domain) key(domain) values(?, ?)";
		try (Database db = DbPool.getInstance().getDb()) {
			db.update(sql, categoryId, "*." + domain);
			// The table is reloaded only after the write succeeds, so the new wildcard entry takes
			// effect; any failure is logged and not thrown.
			ReclassifyService.getInstance().reloadTable("category_domain");
		} catch (Exception ex) {
			logger.error("RandomDomainDetect.addSystemDomain, {}", ex.toString());
		}
	}
	
	private String[] splitHostAndDomain(String host) {
		String[] sa = host.split("\\.");
		if (sa.length <= 2) {
			return null;
		}
		if (sa[0].length() < minLabelLength) {
			return null;
		}
		String tld = sa[sa.length - 1];
		
		if (tld.length() == 2 && sa.length <= 3) {
			return null;
		}
		
		// A host already seen returns null, so each distinct host adds to the count at most once
		// until resetCaches runs.
		if (seenDomains.containsKey(host)) { //duplicate
			return null;
		} else {
			seenDomains.put(host, null);
		}
		String ld = sa[sa.length - 2];
		if (tld.length() > 2 && sa.length >= 3) {
			return new String[]{sa[0], ld + "." + tld};
		} else if (tld.length() == 2 && sa.length >= 4) {
			String sld = sa[sa.length - 3];
			return new String[]{sa[0], sld + "." + ld + "." + tld};
		} else {
			return null;
		}
	}
	
	public synchronized String checkRandomDomain (
		String domain, String clientIp, int randomDomainThrs, boolean noAlert) {
		
		//disabled because jahas list db is too small
		if (disabled) {
			return "";
		}
		//disabled because of our category is in use
		if (builtinCategories.enabled) {
			return "";
		}
		if (systemState.isChecked() || systemState.isUpgraded()) {
			return "";
		}
		if (settings.clusterMode && systemState.isNoLicense()) {
			return "";
		}
		if (InputValidator.isIpAddress(domain)) { //domain is ip addresses
			return "";
		}
		
		// Clearing before the split means the current host is recorded in the fresh cache. It also
		// means counts only cover hosts seen since the last reset of up to 10,000 hosts.
		if (seenDomains.size() >= seenLimit) {
			resetCaches();
		}
		String[] sa = splitHostAndDomain(domain);
		if (sa == null) {
			return "";
		}
		String rxDomain = sa[1];
		String key = rxDomain + "," + clientIp;
		
		// A domain that already alerted returns "" for every client, so the caller gets it back
		// only once until alertedDomains is cleared.
		if (alertedDomains.containsKey(rxDomain)) {
			return "";
		}
		if (domainWhitelist.contains(rxDomain)) {
			return "";
		}
		
		int cnt = counter.count(key);
		
		// With a threshold of 10, the eleventh distinct host under example.com from the same
		// client triggers the alert and returns "example.com".
		if (cnt > randomDomainThrs) {
			// Clearing the whole map at the limit, rather than evicting one entry, lets every
			// earlier domain alert again.
			if (alertedDomains.size() >= alertedLimit) {
				alertedDomains.clear();
			}
			alertedDomains.put(rxDomain, null);
			
			//if noAlert, don't send email
			if (!noAlert) {
				String msg = "Potential random domain attack detected: " + rxDomain;
				String path = AppPaths.templateDir + "/rdtack-email.tpl";
				String body = FileUtil.readText(path);
				body = body.replace("#{domain}", rxDomain);
				EmailQueue.getInstance().add(msg, body);
				logger.info("RandomDomainDetect.checkRandomDomain, " + msg);
				addCategoryDomain(rxDomain);
				if (settings.blacklistType == 5) {
					CategoryDomainWriter w = new CategoryDomainWriter();
					w.write(categoryIdMode5, rxDomain);
				}
			}
			return rxDomain;
		} else {
			return "";
		}
	}
	
	public synchronized void resetCaches() {
		seenDomains.clear();
		counter.reset();
	}
	
	/**
	 * Runs the detector over the second comma field of each CSV line, with threshold 10 and
	 * noAlert set. It prints detections except those under the listed hosting domains.
	 */
	public static void main(String[] args) {
		RandomDomainDetect r = new RandomDomainDetect();
		String fileName = "c:/imsi/jahaslist.csv";
		String[] a = FileUtil.readLines(fileName);
		for (String line: a) {
			String domain = line.replaceAll("\"", "").split(",")[1];
			String rxDomain = r.checkRandomDomain(domain, "192.168.0.100", 10, true);
			if (rxDomain.startsWith("blogspot.")) {
				continue;
			} else if (rxDomain.endsWith(".tumblr.com")) {
				continue;
			} else if (rxDomain.endsWith(".tripod.com")) {
				continue;
			} else if (rxDomain.endsWith(".wordpress.com")) {
				continue;
			} else if (rxDomain.endsWith(".homestead.com")) {
				continue;
			}
			if (StringUtils.isNotEmpty(rxDomain)) {
				System.out.printf("rxDomain = %s, domain = %s\n", rxDomain, domain);
			}
		}
	}
}
