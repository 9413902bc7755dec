/*
 * Keeps the running filter's in-memory state in step with a configuration database. The
 * constructor runs loadAll once, which fills a fixed sequence of singleton holders (AppConfig,
 * SystemState, PolicyStore, GroupLookup, WhitelistStore and others) from their tables. run then
 * polls update_time every two seconds, compares each row's mtime with the copy remembered in
 * updateTimes, and reloads only the holders tied to names whose time moved forward. Names that
 * start with a slash, such as "/L ", "/LO " or "/LICLOAD ", are one-off commands rather than
 * tables and go to the deal methods. Most loaders borrow a pooled connection, clear or reset a
 * holder, refill it row by row and finish with a rebuild, finish or save call on that holder.
 */
package admin;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxd.alert.AlertConfig;
import nxd.classifier.ClassifierService;
import nxd.daemon.MasterCheck;
import nxd.dao.BlockPageDao;
import nxd.data.AccessControlList;
import nxd.data.AllowedIpList;
import nxd.filter.AllowedMacList;
import nxd.category.BuiltinCategoryList;
import nxd.data.CategoryDomainMap;
import nxd.category.CategoryNameLookup;
import nxd.filter.ConditionalForwarder;
import nxd.category.DefaultCategoryList;
import nxd.filter.DeniedMacList;
import nxd.data.DomainRegistry;
import nxd.data.FreeTimeRegistry;
import nxd.filter.GroupLookup;
import nxd.filter.IpFilter;
import nxd.session.LoginSessionRegistry;
import nxd.filter.PolicyStore;
import nxd.filter.RedirectStore;
import nxd.filter.AuxiliaryLists;
import nxd.filter.TempWhitelistEntry;
import nxd.filter.DomainRule;
import nxd.data.WhitelistStore;
import app.dhcp.DhcpSetup;
import app.dhcp.IpPool;
import nxd.dns.BlockRedirector;
import nxd.dns.DnsCacheManager;
import nxd.zone.SystemState;
import nxd.dns.LdapChecker;
import nxd.dns.ProxyControl;
import nxd.dns.UserCache;
import nxd.dns.ZoneChecker;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.policy.Group;
import nxd.policy.Policy;
import nxd.policy.FilterOptions;
import nxd.policy.GlobalCategories;
import nxd.policy.AutoSwitchConfig;
import nxd.model.PolicyNxRelay;
import nxd.policy.ProxyOptions;
import nxd.policy.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a named thread. Because construction already performs the full load, the holders are
 * filled before start() is ever called.
 */
class ConfigLoader extends Thread {
	private Logger logger = null;
	private AppConfig config = null;
	private DbPool dbPool = null;
	/**
	 * Maps each name seen in update_time, whether a table or a command string, to the last mtime
	 * accepted for it. It is filled by the first findUpdatedTables call and only ever grows.
	 */
	private Map<String, String> updateTimes = null;
	private Main main = null;
	/**
	 * Read only in run. On a slave node its masterDown flag suspends polling.
	 */
	private MasterCheck pauseState = null;
	
	/**
	 * The full load runs here on the caller's thread. The constructor therefore blocks until every
	 * loader has finished, and run only has to watch for later changes.
	 */
	public ConfigLoader(Main main) {
		this.setName("ConfigLoader");
		this.main = main;
		
		logger = LoggerFactory.getLogger(this.getClass());
		config = AppConfig.getInstance();
		dbPool = DbPool.getInstance();
		pauseState = MasterCheck.getInstance();
		
		updateTimes = new HashMap<String, String>();
		
		this.loadAll();
	}
	
	/**
	 * Returns every update_time name whose mtime is new or greater than the stored one, and stores
	 * the new mtime as it goes. On the first call the map is empty, so every row counts as
	 * updated; run calls it once and discards that list to prime the map.
	 */
	private List<String> findUpdatedTables() {
		List<String> updated = new ArrayList<String>();
		
		String sql = "select * from update_time";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		while (rs.next()) {
			String tname = rs.getString("tname");
			String mtime = rs.getString("mtime");
			String oldMtime = updateTimes.get(tname);
			
			// compareTo below 1 means the new time is equal to or lower than the stored one, so
			// the row is skipped. Example: stored "0005" and read "0005" gives 0 and is skipped,
			// while read "0006" gives a positive result and is reported. The comparison is on
			// strings, so times only order correctly in a form that sorts lexically, such as
			// fixed-width digits.
			if ((StringUtils.isNotEmpty(oldMtime)) && (mtime.compareTo(oldMtime) < 1)) {
				continue;
			} else {
				// A first sighting has no stored time and is not logged. Only real changes after
				// the priming pass produce this line.
				if (StringUtils.isNotEmpty(oldMtime)) {
					logger.info("CLgUT, Updated tname = {}", tname);
				}
				
				updateTimes.put(tname, mtime);
				updated.add(tname);
			}
		}
		
		rs.close();
		db.close();
		
		// The poll time is recorded after every pass, including passes that find nothing new.
		ServerStats.getInstance().onUpdate(DateUtil.now());
		
		return updated;
	}
	
	/**
	 * queryRowSet reads the single row selected by limit 1. Its three fields go straight into the
	 * shared AppConfig instance.
	 */
	private void loadVxlogon() {
		logger.info("ConfigLoader.loadVxlogon, Loading vxlogon.");
		
		String sql = "select * from vxlogon limit 1";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.queryRowSet(sql)) {
			config.vxLogonDomain = rs.getString("logon_domain");
			config.vxLogoffDomain = rs.getString("logoff_domain");
			config.useVxLogon = rs.getBoolean("use_vxlogon");
		}
	}

	private void loadRadius() {
		logger.info("ConfigLoader.loadRadius, Loading radius.");

		String sql = "select * from radius limit 1";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.queryRowSet(sql)) {
			config.radiusAcctPort = rs.getInt("radius_acct_port");
			config.radiusSharedSecret = rs.getString("radius_shared_secret");
			config.radiusEnableLogout = rs.getBoolean("radius_enable_logout");
			config.useRadius = rs.getBoolean("use_radius");
			config.radiusLocalDomain = rs.getString("radius_local_domain");
			config.radiusGrpId = rs.getInt("radius_grp_id");
			config.radiusAddNew = rs.getBoolean("radius_add_new");
			
			// The local domain list is split on commas without trimming. "a.lan,b.lan" gives two
			// entries, while "a.lan, b.lan" keeps a leading space on the second entry.
			config.radiusLocalDomains = config.radiusLocalDomain.split(",");
		}
	}
	
	private void loadCxlogon() {
		logger.info("ConfigLoader.loadCxlogon, Loading cxlogon.");
		
		String sql = "select * from cxlogon limit 1";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.queryRowSet(sql)) {
			config.cxlogonGrpId = rs.getInt("cxlogon_grp_id");
			config.cxlogonAddNew = rs.getBoolean("cxlogon_add_new");
		}
	}

	/**
	 * Reads the config row, then the passwords from admin, then pushes the results out: the
	 * redirect IP goes to BlockRedirector, the login fields are copied to the local DB, and the
	 * session TTL goes to LoginSessionRegistry. run calls this method whenever config changes, so
	 * all three consumers are refreshed together.
	 */
	private void loadConfig() {
		logger.info("CLlC, Loading config.");
		
		String sql = "select * from config limit 1";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.queryRowSet(sql)) {
			config.blockRediIp = rs.getString("block_redi_ip");
			config.silentBlock = rs.str2bool("silent_block");
			config.loginDomain = rs.getString("login_domain");
			config.logoutDomain = rs.getString("logout_domain");
			config.enableLogin = rs.str2bool("enable_login");
			config.disableLoginRedirection = rs.str2bool("disable_login_redirection");
			config.loginSessionTtl = rs.getInt("login_session_ttl");
			config.syslogHost = rs.getString("syslog_host");
			config.syslogPort = rs.getInt("syslog_port");
			config.exportBlockedOnly = rs.str2bool("export_blocked_only");
			config.fromEachNode = rs.str2bool("from_each_node");
			config.syslogJson = rs.str2bool("syslog_json");
			config.remoteLogging = rs.str2bool("remote_logging");
			config.fileExport = rs.str2bool("file_export");
			config.netflowIp = rs.getString("netflow_ip");
			config.netflowPort = rs.getInt("netflow_port");
			config.useNetflow = rs.str2bool("use_netflow");
			config.autoBackupDays = rs.getInt("auto_backup_days");
			config.adminDomain = rs.getString("admin_domain");
			config.logRetentionDays = rs.getInt("log_retention_days");
			config.aQueryOnly = rs.str2bool("a_query_only");
			config.disableVersionCheck = rs.str2bool("disable_version_check");
			config.installTime = rs.getString("install_time");
			config.systemId = rs.getString("system_id");
			config.webLoginLimit = rs.getInt("web_login_limit");
		}
		
		sql = "select admin_pw, client_pw from admin limit 1";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.queryRowSet(sql)) {
			config.adminPw = rs.getString("admin_pw");
			config.clientPw = rs.getString("client_pw");
		}
		
		// Runs after the config row has been read, so the redirector receives the value just
		// loaded.
		BlockRedirector.getInstance().setRedirectIp(config.blockRediIp);
		
		// copyConfig queries the config table again on its own connection, rather than reusing the
		// values read above.
		this.copyConfig();
		
		LoginSessionRegistry.getInstance().setTtl(config.loginSessionTtl);
	}
	
	/**
	 * SystemState is reset and refilled from the single dns_setup row. Request handlers are
	 * restarted through Main only when isChanged reports true. After that the state is saved, and
	 * the DNS cache and the zone checker are refreshed on every call, whether or not anything
	 * changed.
	 */
	private void loadDnsSetup() {
		logger.info("ConfigLoader.loadDnsSetup, Loading dns_setup.");

		SystemState dsc = SystemState.getInstance();

		String sql = "select * from dns_setup limit 1";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.queryRowSet(sql)) {
			// reset runs inside the try, before any field is assigned, so nothing from the earlier
			// load survives into the new values.
			dsc.reset();
			dsc.upstreamDns[0] = rs.getString("upstream_dns1");
			dsc.upstreamDns[1] = rs.getString("upstream_dns2");
			dsc.upstreamDns[2] = rs.getString("upstream_dns3");
			dsc.upstreamTimeout = rs.getInt("upstream_timeout");
			dsc.respCacheSize = rs.getInt("resp_cache_size");
			dsc.minimalResponses = rs.str2bool("minimal_responses");
			dsc.usePersistentCache = rs.str2bool("use_persistent_cache");
			dsc.useNegativeCache = rs.str2bool("use_negative_cache");
			dsc.minCacheTtl = rs.getInt("min_cache_ttl");
			dsc.blockCacheTtl = rs.getInt("block_cache_ttl");
			dsc.localDns = rs.getString("local_dns");
			dsc.localDomain = rs.getString("local_domain");
			dsc.localTimeout = rs.getInt("local_timeout");
			dsc.useLocalDns = rs.str2bool("use_local_dns");
			dsc.dynamicDnsDomain = rs.getString("dynamic_dns_domain");
			dsc.dynamicDnsTtl = rs.getInt("dynamic_dns_ttl");
			dsc.enableDynamicDns = rs.str2bool("enable_dynamic_dns");
			dsc.httpsDnsType = rs.getInt("https_dns_type");
			dsc.httpsDnsUrl = rs.getString("https_dns_url");
			dsc.httpsDnsTimeout = rs.getInt("https_dns_timeout");
			dsc.failsafeWithUdp53 = rs.str2bool("failsafe_with_udp53");
			dsc.useHttpsDns = rs.str2bool("use_https_dns");
			dsc.dropAttackRequestByDomain = rs.str2bool("drop_attack_request_by_domain");
			dsc.dropAttackRequestByIp = rs.str2bool("drop_attack_request_by_ip");
			dsc.dropHostnameWithoutDomain = rs.str2bool("drop_hostname_without_domain");
			dsc.dropPtrForPrivateIp = rs.str2bool("drop_ptr_for_private_ip");
			dsc.allowPtrForServerIp = rs.str2bool("allow_ptr_for_server_ip");
			
			// The allowed and blocked request types are passed to SystemState as the two raw
			// column strings.
			dsc.setRequestTypes(rs.getString("allowed_request_type"), rs.getString("blocked_request_type"));
		}
		
		// isChanged is asked before save. Main.restartWorkers is called only when it reports true.
		if (dsc.isChanged()) {
			logger.info("ConfigLoader.loadDnsSetup, DNS settings has been changed. We restart request handlers.");
			main.restartWorkers();
		}
		
		dsc.save();
		
		// When the negative cache is turned off, ProxyControl is reset as well.
		if (!dsc.useNegativeCache) {
			ProxyControl.getInstance().reset();
		}
		
		DnsCacheManager.getInstance().reload();
		
		ZoneChecker.getInstance().refresh();
		
		logger.debug("ConfigLoader.loadDnsSetup, {}", dsc.toString());
	}
	
	/**
	 * Clears and refills the zone list while holding the ZoneChecker's own lock. Code that
	 * synchronizes on the same object never sees the list half filled.
	 */
	private void loadZoneFile() {
		logger.info("CLlZF, Loading zone_file.");
		
		ZoneChecker zc = ZoneChecker.getInstance();
		
		String sql = "select * from zone_file";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			synchronized (zc) {
				zc.clear();
				
				while (rs.next()) {
					String domain = rs.getString("domain");
					String zone = rs.getString("zone");
					
					zc.addZone(domain, zone);
				}
			}
		}
	}
	
	/**
	 * Fills ConditionalForwarder with one domain-to-IP pair per row. The list is cleared and
	 * refilled under the forwarder's own lock.
	 */
	private void loadConditionalForwarder() {
		logger.info("ConfigLoader.loadConditionalForwarder, Loading conditional_forwarder.");
		
		ConditionalForwarder fwd = ConditionalForwarder.getInstance();
		
		String sql = "select * from conditional_forwarder";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			synchronized (fwd) {
				fwd.clear();
				
				while (rs.next()) {
					String domain = rs.getString("domain");
					String ip = rs.getString("ip");
					
					// The first "*." is removed before storing. "*.corp.lan" is stored as
					// "corp.lan", and "corp.lan" is stored unchanged.
					fwd.add(domain.replaceFirst("\\*\\.", ""), ip);
				}
			}
		}
	}
	
	/**
	 * The alert settings are loaded entirely by AlertConfig.load.
	 */
	private void loadAlert() {
		logger.info("CLlA, Loading alert.");
		
		AlertConfig.getInstance().load();
	}

	/**
	 * Reads user, user_ip, user_mac and user_grp in that order on one borrowed connection, feeding
	 * each row into LoginSessionRegistry. reload runs only after all four tables are in. run calls
	 * this after any change to those tables and after policy or grp reloads.
	 */
	private void loadUser() {
		logger.info("CLlU, Loading user.");
		
		LoginSessionRegistry lsr = LoginSessionRegistry.getInstance();
		
		String sql = "select * from user";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		while (rs.next()) {
			UserInfo u = new UserInfo();
			
			u.id = rs.getInt("id");
			u.username = rs.getString("name");
			u.token = rs.getString("token");
			u.policyId = rs.getInt("policy_id");
			u.ftPolicyId = rs.getInt("ft_policy_id");
			
			// A zero free-time policy falls back to the normal policy. Policy 4 with ft_policy_id
			// 0 uses 4 for both.
			if (u.ftPolicyId == 0) {
				u.ftPolicyId = u.policyId;
			}
			
			String expDate = rs.getString("exp_date");
			
			// An empty exp_date leaves expireTime unset. A non-empty value is parsed with the
			// twelve-digit pattern yyyyMMddHHmm.
			if (expDate.length() > 0) {
				u.expireTime = DateUtil.parseDate("yyyyMMddHHmm", expDate);
			}
			
			lsr.addUser(u);
		}
		
		rs.close();
		
		rs = db.openRowSet("select * from user_ip");
		
		while (rs.next()) {
			lsr.addUserIpRange(rs.getInt("user_id"), rs.getString("start_ip"), rs.getString("end_ip"));
		}
		
		rs.close();
		
		rs = db.openRowSet("select * from user_mac");
		
		while (rs.next()) {
			lsr.addUserMac(rs.getInt("user_id"), rs.getString("mac"));
		}
		
		rs.close();
		
		rs = db.openRowSet("select * from user_grp");
		
		while (rs.next()) {
			lsr.addUserGroup(rs.getInt("user_id"), rs.getInt("grp_id"));
		}
		
		rs.close();
		
		db.close();
		
		lsr.reload();
		
		// The cache is marked ready only once the registry reload has finished. Every call sets
		// the flag again.
		UserCache.getInstance().setReady(true);
	}

	/**
	 * Rebuilds PolicyStore from the policy table under its lock. Each row becomes a Policy, and
	 * two comma lists become the category bitsets.
	 */
	private void loadPolicy() {
		logger.info("CLlP, Loading policy.");
		
		PolicyStore pr = PolicyStore.getInstance();
		
		String sql = "select * from policy";
		
		// When blacklistType is 8, only the three policies with the lowest ids are loaded.
		if (config.blacklistType == 8) {
			sql = "select * from policy order by id limit 3";
		}
		
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		synchronized (pr) {
			pr.clear();
			
			while (rs.next()) {
				Policy p = new Policy();
				
				p.policyId = rs.getInt("id");
				p.policyName = rs.getString("name");
				p.filterEnabled = rs.str2bool("enable_filter");
				p.blockAll = rs.str2bool("block_all");
				p.blockUnclassified = rs.str2bool("block_unclass");
				p.logOnly = rs.str2bool("log_only");
				p.quota = rs.getInt("quota");
				p.quotaAll = rs.str2bool("quota_all");
				p.maxDomainLength = rs.getInt("max_domain_len");
				p.blockCovertChannel = rs.str2bool("block_covert_chan");
				p.blockMailerWorm = rs.str2bool("block_mailer_worm");
				p.blockDnsRebinding = rs.str2bool("block_dns_rebinding");
				p.blockCNameCloaking = rs.str2bool("block_cname_cloaking");
				p.aRecordOnly = rs.str2bool("a_record_only");
				p.bandwidthLimit = rs.getInt("bwdt_limit");
				p.adRemove = rs.str2bool("ad_remove");
				p.disableAppControl = rs.str2bool("disable_application_control");
				p.disableProxy = rs.str2bool("disable_proxy");
				p.safeMode = rs.getInt("safe_mode");
				p.safeModeAlert = rs.str2bool("safe_mode_without_youtube");
				p.btStartTime = rs.getString("bt_stime");
				p.btEndTime = rs.getString("bt_etime");
				
				// The category lists are comma-separated ids. "3,7,x" sets bits 3 and 7 and
				// ignores "x". A null column becomes "", which splits to one empty token whose
				// parse fails, so it is ignored too.
				String categories = StringUtils.nullToEmpty(rs.getString("block_category"));
				
				for (String c: categories.split(",")) {
					try {
						p.blockCategories.set(Integer.parseInt(c));
					} catch (Exception e) {
					}
				}
				
				categories = StringUtils.nullToEmpty(rs.getString("quota_category"));
				
				for (String c: categories.split(",")) {
					try {
						p.quotaCategories.set(Integer.parseInt(c));
					} catch (Exception e) {
					}
				}
				
				pr.add(p);
			}
		}
		
		rs.close();
		db.close();
	}
	
	/**
	 * Adds each grp row to GroupLookup, then the child-to-parent links from grp_grp, then calls
	 * rebuild. The links are added only after every group is in place.
	 */
	private void loadGrp() {
		logger.info("CLlG, Loading grp.");
		
		GroupLookup gr = GroupLookup.getInstance();
		
		String sql = "select * from grp";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		while (rs.next()) {
			Group g = new Group();
			
			g.groupId = rs.getInt("id");
			g.groupName = rs.getString("name");
			g.policyId = rs.getInt("policy_id");
			// Each group's policy points come from a separate query on the policy table, made on
			// the same connection while the grp row set is still open.
			g.policyPoints = db.queryInt("select points from policy where id = " + g.policyId);
			g.freeTimePolicyId = rs.getInt("ft_policy_id");
			
			// With no free-time policy, the group reuses its normal policy id and its points.
			// Otherwise the points are fetched for the free-time policy too.
			if (g.freeTimePolicyId == 0) {
				g.freeTimePolicyId = g.policyId;
				g.freeTimePolicyPoints = g.policyPoints;
			} else {
				g.freeTimePolicyPoints = db.queryInt("select points from policy where id = " + g.freeTimePolicyId);
			}
			
			g.freeTimeStart = rs.getString("ft_stime");
			g.freeTimeEnd = rs.getString("ft_etime");
			
			gr.add(g);
		}
		
		rs.close();
		
		rs = db.openRowSet("select * from grp_grp");
		
		while (rs.next()) {
			gr.addParent(rs.getInt("child_id"), rs.getInt("parent_id"));
		}
		
		rs.close();
		db.close();
		
		gr.rebuild();
	}
	
	/**
	 * Returns the policy ids linked to a whitelist row (wh_policy), or to a keyword row
	 * (whkw_policy) when isKeyword is true. It borrows its own connection, so callers inside a row
	 * loop hold two at once.
	 */
	private List<Integer> getPolicyIds(int id, boolean isKeyword) {
		String sql = "select policy_id from wh_policy where wh_id = ?";
		
		if (isKeyword) {
			sql = "select policy_id from whkw_policy where whkw_id = ?";
		}
		
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql, id);
		List<Integer> policyIds = new ArrayList<Integer>();
		
		while (rs.next()) {
			policyIds.add(rs.getInt("policy_id"));
		}
		
		rs.close();
		db.close();
		
		// A row with no links gets the single id 0. This is the same 0 that loadWhitelistGroups
		// uses for whitelist rows absent from wh_policy.
		if (policyIds.isEmpty()) {
			policyIds.add(0);
		}
		
		return policyIds;
	}
	
	/**
	 * Turns the common_bypass text into whitelist rules carrying the row's two bypass flags. When
	 * both flags are false, nothing is added. Text split: lines are trimmed, blank lines and "#"
	 * lines are skipped, and each remaining line splits on whitespace. "a.test b.test\n# note"
	 * therefore adds a.test and b.test.
	 */
	private void addWhitelistCommon() {
		WhitelistStore ws = WhitelistStore.getInstance();
		
		String sql = "select * from common_bypass limit 1";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.queryRowSet(sql)) {
			boolean bypassAuth = rs.str2bool("bypass_auth");
			boolean bypassFilter = rs.str2bool("bypass_filter");
			String domains = rs.getString("domain");
			
			if (bypassAuth || bypassFilter) {
				if (StringUtils.isNotEmpty(domains)) {
					for (String d: domains.split("\n")) {
						d = d.trim();
						
						if (StringUtils.isEmpty(d) || d.startsWith("#")) {
							continue;
						}
						
						for (String dm: d.split("\\s+")) {
							// Domains already in the store are skipped. loadWhitelist adds the
							// whitelist table first, so a table entry keeps its own flags over the
							// common list.
							if (ws.containsDomain(dm)) {
								logger.info("ConfigLoader.addWhitelistCommon, We don't add {} as it is already in the dictionary.", dm);
							} else {
								ws.add(new DomainRule(dm, bypassAuth, bypassFilter, false, false, false));
							}
						}
					}
				}
			} else {
				logger.info("ConfigLoader.addWhitelistCommon, We return here as there's no flag set.");
			}
		}
	}
	
	/**
	 * Each ldap row of type 1 that has a domain becomes a "*." rule that bypasses auth and filter.
	 * The bare domain is also registered in DomainRegistry.
	 */
	private void addLdapWhitelist() {
		DomainRegistry dc = DomainRegistry.getInstance();
		WhitelistStore ws = WhitelistStore.getInstance();
		
		String sql = "select * from ldap where ldap_type = 1 and length(domain) > 0";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			while (rs.next()) {
				String domain = rs.getString("domain");
				
				ws.add(new DomainRule("*." + domain, true, true, false, false, false));
				dc.register(domain);
			}
		}
	}
	
	/**
	 * Each zone_file domain becomes a "*." rule using that row's three bypass flags, and the bare
	 * domain is registered. Because zone_file feeds this method, run reloads the whitelist when
	 * zone_file changes.
	 */
	private void addZoneWhitelist() {
		DomainRegistry dc = DomainRegistry.getInstance();
		WhitelistStore ws = WhitelistStore.getInstance();
		
		String sql = "select * from zone_file";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			while (rs.next()) {
				String domain = rs.getString("domain");
				boolean bypassAuth = rs.str2bool("bypass_auth");
				boolean bypassFilter = rs.str2bool("bypass_filter");
				boolean bypassLog = rs.str2bool("bypass_log");
				
				ws.add(new DomainRule("*." + domain, bypassAuth, bypassFilter, bypassLog, false, false));
				dc.register(domain);
			}
			
			rs.close();
		}
	}
	
	/**
	 * The two default arrays are read in step by index, so defaultDomainsAlt needs at least as
	 * many entries as defaultDomains. Every default gets auth, filter and log bypass.
	 */
	private void addDefaultBypass() {
		DomainRegistry dc = DomainRegistry.getInstance();
		WhitelistStore ws = WhitelistStore.getInstance();
		
		for (int i = 0; i < DefaultCategoryList.defaultDomains.length; i++) {
			String domain = DefaultCategoryList.defaultDomains[i];
			String domainAlt = DefaultCategoryList.defaultDomainsAlt[i];
			
			ws.add(new DomainRule(domain, true, true, true, false, false));
			ws.add(new DomainRule(domainAlt, true, true, true, false, false));
			dc.register(domain);
			dc.register(domainAlt);
		}
	}

	/**
	 * Builds per-policy lists of whitelist domains whose bypass_filter text is 'TRUE'. Key 0 holds
	 * rows linked to no policy, and each distinct policy in wh_policy gets its own list from one
	 * extra query. Example: if row 1 is unlinked and row 2 is linked to policy 5, key 0 gets row
	 * 1's domain and key 5 gets row 2's domain.
	 */
	private void loadWhitelistGroups() {
		WhitelistStore ws = WhitelistStore.getInstance();

		try (Database db = dbPool.borrow()) {
			ArrayList<String> bypassAllPolicyDomains = new ArrayList<String> ();
			String sql = "select domain from whitelist\n" +
					     "where bypass_filter = 'TRUE'\n" +
					     "and id not in(select wh_id from wh_policy)\n" +
					     "order by id;";
			RowSet rs = db.openRowSet(sql);

			while (rs.next()){
				bypassAllPolicyDomains.add(rs.getString("domain"));
			}
			rs.close();
			ws.setPolicyDomains(0, bypassAllPolicyDomains);

			sql = "select distinct(policy_id) from wh_policy";
			rs = db.openRowSet(sql);

			while (rs.next()){
				int policy_id = rs.getInt("policy_id");
				ArrayList<String> policyDomains = new ArrayList<String> ();

				sql = "select domain from whitelist\n" +
					     "where bypass_filter = 'TRUE'\n" +
					     "and id in(select wh_id from wh_policy where policy_id = ?)\n" +
					     "order by id;";
				try (RowSet domainRs = db.openRowSet(sql, policy_id)) {
					while (domainRs.next()){
						policyDomains.add(domainRs.getString("domain"));
					}
				}
				ws.setPolicyDomains(policy_id, policyDomains);
			}
			rs.close();
		}
	}
	
	/**
	 * Adds up to 100000 whitelist rows as DomainRules tagged with their policy ids, then the
	 * common, ldap, zone, per-policy and default sources, and finally calls rebuild. The table
	 * comes first so that addWhitelistCommon can skip domains it already holds.
	 */
	private void loadWhitelist() {
		logger.info("CLlW, Loading whitelist.");
		
		WhitelistStore ws = WhitelistStore.getInstance();
		
		String sql = "select * from whitelist limit 100000";

		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			while (rs.next()) {
				int id = rs.getInt("id");
				String domain = rs.getString("domain");
				boolean bypassAuth = rs.str2bool("bypass_auth");
				boolean bypassFilter = rs.str2bool("bypass_filter");
				boolean bypassLog = rs.str2bool("bypass_log");
				boolean adminBlock = rs.str2bool("admin_block");
				boolean dropPacket = rs.str2bool("drop_packet");
				List<Integer> policyIds = getPolicyIds(id, false);
				DomainRule we = new DomainRule (domain, bypassAuth, bypassFilter, bypassLog, adminBlock, dropPacket);
				
				for (int pid: policyIds) {
					we.addPolicy(pid);
				}
				
				ws.add(we);
				
				// Only rows that bypass all three of auth, filter and log also go into the
				// separate bypass-domain set.
				if (bypassAuth && bypassFilter && bypassLog) {
					ws.addBypassDomain(domain);
				}
			}
		}
		
		this.addWhitelistCommon();
		this.addLdapWhitelist();
		this.addZoneWhitelist();
		this.loadWhitelistGroups();
		this.addDefaultBypass();
		
		// rebuild runs once, after every source has been added.
		ws.rebuild();
	}
	
	/**
	 * The keyword counterpart of loadWhitelist. Each whitelist_kw row becomes a DomainRule with
	 * its policies from whkw_policy, or 0 when it has none, and rebuildKeywords follows the loop.
	 */
	private void loadWhitelistKw() {
		logger.info("CLlWK, Loading whitelist_kw.");
		
		WhitelistStore ws = WhitelistStore.getInstance();
		
		String sql = "select * from whitelist_kw";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			while (rs.next()) {
				int id = rs.getInt("id");
				String keyword = rs.getString("keyword");
				boolean bypassAuth = rs.str2bool("bypass_auth");
				boolean bypassFilter = rs.str2bool("bypass_filter");
				boolean bypassLog = rs.str2bool("bypass_log");
				boolean adminBlock = rs.str2bool("admin_block");
				boolean dropPacket = rs.str2bool("drop_packet");
				List<Integer> policyIds = getPolicyIds(id, true);
				DomainRule we = new DomainRule(keyword, bypassAuth, bypassFilter, bypassLog, adminBlock, dropPacket);
				
				for (int pid: policyIds) {
					we.addPolicy(pid);
				}
				
				ws.addKeyword(we);
			}
		}
		
		ws.rebuildKeywords();
	}

	private void loadWhitelistTemp() {
		logger.info("ConfigLoader.loadWhitelistTemp, Loading whitelist_temp.");
		
		AuxiliaryLists tw = AuxiliaryLists.getInstance();
		
		String sql = "select * from whitelist_temp order by id";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			while (rs.next()) {
				String domain = rs.getString("domain");
				String uname = rs.getString("uname");
				int ctime = rs.getInt("ctime");
				int ttl = rs.getInt("ttl");
				int type = rs.getInt("type");
				// ttl is in hours, so expiry is ctime plus ttl times 3600 seconds. ctime 1000 with
				// ttl 2 gives 1000 + 7200 = 8200.
				int expire = ctime + (ttl * 3600);
				
				// A ttl of 0 means 3650 days: 86400 × 3650 = 315360000 seconds added to ctime.
				if (ttl == 0) {
					expire = ctime + (86400 * 3650);
				}
				
				TempWhitelistEntry twe = new TempWhitelistEntry(domain, uname, expire, type);
				
				// Entries that fail isValid are dropped. flush runs once after the loop.
				if (twe.isValid()) {
					tw.add(twe);
				}
			}
			
			rs.close();
		}
		
		tw.flush();
	}
	
	/**
	 * Both classifier loaders delegate to ClassifierService. loadAll never calls them; run calls
	 * them only when their tables change.
	 */
	private void loadClassifierRuleset() {
		logger.info("CLlCR, Loading classifier_ruleset.");
		
		ClassifierService.getInstance().reloadRuleset();
	}
	
	private void loadClassifierSetup() {
		logger.info("CLlCS, Loading classifier_setup.");
		
		ClassifierService.getInstance().reloadSetup();
	}
	
	/**
	 * Called only from loadCategory, which already holds the lookup's lock and has just cleared
	 * it.
	 */
	private void loadCategoryKomodia() {
		logger.info("CLlCK, Loading category_komodia.");
		
		CategoryNameLookup cnl = CategoryNameLookup.getInstance();
		
		for (String[] name: DefaultCategoryList.komodiaCategories()) {
			// Komodia rows take the category id from column 0 and the name from column 2. Jahaslist
			// rows below take the name from column 1.
			cnl.addName(StringUtils.toInt(name[0].trim()), name[2].trim());
		}
	}
	
	private void loadCategoryJahaslist() {
		logger.info("CLlCJ, Loading category_jahaslist.");
		
		CategoryNameLookup cnl = CategoryNameLookup.getInstance();
		
		for (String[] name: BuiltinCategoryList.jahaslistCategories()) {
			cnl.addName(StringUtils.toInt(name[0].trim()), name[1].trim());
		}
	}

	/**
	 * Rebuilds the category name lookup under its lock. Custom categories go in first, then one
	 * source chosen by blacklistType. Values up to 3 read the table named in config.categoryTable,
	 * 4 uses one built-in list, and 5 or 8 use the other. Any other value leaves only the custom
	 * names.
	 */
	private void loadCategory() {
		logger.info("CLlC, Loading category.");
		
		CategoryNameLookup cnl = CategoryNameLookup.getInstance();
		Database db = dbPool.borrow();
		
		synchronized (cnl) {
			cnl.clear();
			
			RowSet rs = db.openRowSet("select * from category_custom");
			
			while (rs.next()) {
				cnl.addName(rs.getInt("id"), rs.getString("name"));
			}
			
			rs.close();
			
			if (config.blacklistType <= 3) {
				rs = db.openRowSet("select * from " + config.categoryTable);
				
				while (rs.next()) {
					cnl.addName(rs.getInt("id"), rs.getString("name"));
				}
				
				rs.close();
			} else if (config.blacklistType == 4) {
				this.loadCategoryKomodia();
			} else if (config.blacklistType == 5) {
				this.loadCategoryJahaslist();
			} else if (config.blacklistType == 8) {
				this.loadCategoryJahaslist();
			}
		}
		
		db.close();
	}
	
	/**
	 * Maps domains to category ids and then calls finish. A wildcard row is stored twice, so
	 * "*.ads.test" with category 9 also maps "ads.test" to 9.
	 */
	private void loadCategoryDomain() {
		logger.info("Config.loadCategoryDomain, Loading category_domain.");
		
		CategoryDomainMap cdm = CategoryDomainMap.getInstance();
		String sql = "select * from category_domain";
		int count = 0;
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		while (rs.next()) {
			String domain = rs.getString("domain");
			int categoryId = rs.getInt("category_id");
			
			cdm.addDomain(domain, categoryId);
			
			if (domain.startsWith("*.")) {
				cdm.addDomain(domain.replaceFirst("\\*\\.", ""), categoryId);
			}
			
			count++;
			
			// The cap counts rows, not entries. Loading stops at the 300000th row, even though
			// wildcard rows add two entries each, and finish still runs.
			if (count >= 300000) {
				logger.info ("Config.loadCategoryDomain, Too many domains! - {}", count);
				break;
			}
		}
		
		rs.close();
		db.close();
		
		cdm.finish();
	}
	
	/**
	 * Reads four space- or comma-separated lists from the single allowed_ip row. The connection is
	 * closed before the lock is taken, and the lists are then cleared and refilled.
	 */
	private void loadAllowedIp() {
		logger.info("CLlAI, Loading allowed_ip.");
		
		AllowedIpList ail = AllowedIpList.getInstance();
		String sql = "select * from allowed_ip";
		Database db = dbPool.borrow();
		RowSet rs = db.queryRowSet(sql);
		
		String dnsAllowed = rs.getString("dns_allowed");
		String dnsBlocked = rs.getString("dns_blocked");
		String loginAllowed = rs.getString("login_allowed");
		String bypassAll = rs.getString("bypass_all");
		
		rs.close();
		db.close();
		
		synchronized (ail) {
			ail.clear();
			
			for (String d: dnsAllowed.split("\\s+|,")) {
				d = d.trim();
				
				if (StringUtils.isEmpty(d)) {
					continue;
				} else {
					ail.addDnsAllowed(d);
				}
			}
			
			for (String d: dnsBlocked.split("\\s+|,")) {
				d = d.trim();
				
				if (StringUtils.isEmpty(d)) {
					continue;
				} else {
					ail.addDnsBlocked(d);
				}
			}
			
			for (String d: loginAllowed.split("\\s+|,")) {
				d = d.trim();
				
				if (StringUtils.isEmpty(d)) {
					continue;
				} else {
					ail.addLoginAllowed(d);
				}
			}
			
			for (String d: bypassAll.split("\\s+|,")) {
				d = d.trim();
				
				if (StringUtils.isEmpty(d)) {
					continue;
				} else {
					ail.addBypassAll(d);
				}
			}
		}
	}
	
	/**
	 * Parses the access_control row's three lists the same way as loadAllowedIp, then calls
	 * rebuild.
	 */
	private void loadAccessControl() {
		logger.info("CLlAI, Loading access_control.");
		
		AccessControlList acl = AccessControlList.getInstance();
		String sql = "select * from access_control";
		Database db = dbPool.borrow();
		RowSet rs = db.queryRowSet(sql);
		
		String dnsAllowed = rs.getString("dns_allowed");
		String dnsBlocked = rs.getString("dns_blocked");
		String bypassAll = rs.getString("bypass_all");
		
		rs.close();
		db.close();
		
		for (String d: dnsAllowed.split("\\s+|,")) {
			d = d.trim();
			
			if (StringUtils.isEmpty(d)) {
				continue;
			} else {
				acl.addDnsAllowed(d);
			}
		}
		
		for (String d: dnsBlocked.split("\\s+|,")) {
			d = d.trim();
			
			if (StringUtils.isEmpty(d)) {
				continue;
			} else {
				acl.addDnsBlocked(d);
			}
		}
		
		for (String d: bypassAll.split("\\s+|,")) {
			d = d.trim();
			
			if (StringUtils.isEmpty(d)) {
				continue;
			} else {
				acl.addBypassAll(d);
			}
		}
		
		acl.rebuild();
		
		logger.debug("ConfigLoader.loadAccessControl, {}", acl.toString());
	}
	
	/**
	 * Rebuilds the source-to-destination map under its lock. run also calls
	 * ProxyControl.refreshRedirection after this method.
	 */
	private void loadRedirection() {
		logger.info("CLlR, Loading redirection.");
		
		RedirectStore rr = RedirectStore.getInstance();
		String sql = "select * from redirection";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		synchronized (rr) {
			rr.clear();
			
			while (rs.next()) {
				rr.add(rs.getString("src"), rs.getString("dst"));
			}
		}
		
		rs.close();
		db.close();
	}
	
	/**
	 * Each free_time row adds a start time, an end time and a weekday set.
	 */
	private void loadFreeTime() {
		logger.info("CLlFT, Loading free_time.");
		
		FreeTimeRegistry ftr = FreeTimeRegistry.getInstance();
		String sql = "select * from free_time";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		synchronized (ftr) {
			ftr.clear();
			
			while (rs.next()) {
				String stime = rs.getString("stime");
				String etime = rs.getString("etime");
				String days = StringUtils.nullToEmpty(rs.getString("wday"));
				BitSet wday = new BitSet(8);
				
				// "1,3,5" sets bits 1, 3 and 5. Tokens that are not numbers, including the "" from
				// a null column, are ignored.
				for (String d: days.split(",")) {
					try {
						wday.set(Integer.parseInt(d));
					} catch (Exception e) {
					}
				}
				
				ftr.add(stime, etime, wday);
			}
		}
		
		rs.close();
		db.close();
		
		// The summary is taken after the lock is released and stored in AppConfig.
		config.freeTimeSummary = ftr.summary();
	}
	
	/**
	 * Copies the single policy_proxy row into ProxyOptions and saves it. Field and column names
	 * differ, for example bypassInternal comes from block_ip_host and connectionLimit from
	 * cache_ttl, so a change to either side must keep this mapping.
	 */
	private void loadPolicyProxy() {
		logger.info("CLlPP, Loading policy_proxy.");
		
		ProxyOptions pp = ProxyOptions.getInstance();
		String sql = "select * from policy_proxy";
		Database db = dbPool.borrow();
		RowSet rs = db.queryRowSet(sql);
		
		pp.enabled = rs.str2bool("enable_proxy");
		pp.bypassInternal = rs.str2bool("block_ip_host");
		pp.bypassOutbound = rs.str2bool("block_other_browser");
		pp.extraOptions = rs.getString("blocked_keyword");
		pp.proxyBackup = rs.getString("ie_proxy_bypass");
		pp.connectionLimit = rs.getInt("cache_ttl");
		
		rs.close();
		db.close();
		
		pp.save();
		
		logger.debug("CLlPP, PolicyProxy = {}", pp.describe(0));
	}
	
	/**
	 * Fills FilterOptions from policy_cxblock and saves it. categoryThreshold is read from the
	 * cache_ttl column.
	 */
	private void loadPolicyCxblock() {
		logger.info("CLlPP, Loading policy_cxblock.");
		
		FilterOptions cxb = FilterOptions.getInstance();
		String sql = "select * from policy_cxblock";
		Database db = dbPool.borrow();
		RowSet rs = db.queryRowSet(sql);
		
		cxb.enabled = rs.str2bool("enable_filter");
		cxb.setBlockedKeyword(rs.getString("blocked_keyword"));
		cxb.categoryThreshold = rs.getInt("cache_ttl");
		
		rs.close();
		db.close();
		
		cxb.save();
		
		logger.debug("CLlPP, PolicyCxBlock = {}", cxb.describe(0));
	}
	
	/**
	 * The relay settings reload themselves. run calls this after dns_setup changes, and loadAll
	 * calls it after the other proxy options.
	 */
	private void loadPolicyNxrelay() {
		logger.info("CLlPP, Loading policy_nxrelay.");
		
		PolicyNxRelay pnp = PolicyNxRelay.getInstance();
		
		pnp.reload();
		
		logger.debug("CLlPP, PolicyNxRelay = {}", pnp.describe());
	}
	
	/**
	 * Copies policy_nxproxy into AutoSwitchConfig and saves it. As in loadPolicyProxy, several
	 * fields read columns with different names.
	 */
	private void loadPolicyNxproxy() {
		logger.info("CLlPP, Loading policy_nxproxy.");
		
		AutoSwitchConfig nxp = AutoSwitchConfig.getInstance();
		String sql = "select * from policy_nxproxy";
		Database db = dbPool.borrow();
		RowSet rs = db.queryRowSet(sql);
		
		nxp.enableFilter = rs.str2bool("enable_filter");
		nxp.domainName = rs.getString("local_dns");
		nxp.localDomains = rs.getString("local_domain");
		nxp.adDomain = rs.getString("auto_switch_domain");
		nxp.sendUserAgent = rs.str2bool("use_auto_switch");
		nxp.enableAuto = rs.str2bool("enable_android");
		nxp.bypassPatterns = rs.getString("bypassed_packages");
		
		rs.close();
		db.close();
		
		nxp.save();
		
		logger.debug("CLlPP, PolicyNxProxyWindows = {}", nxp.describeWindows());
		logger.debug("CLlPP, PolicyNxProxyAndroid = {}", nxp.describeAndroid());
	}
	
	/**
	 * adRemove is assigned directly, while the three block flags go through their setters.
	 */
	private void loadPolicyGloblist() {
		logger.info("CLlPA, Loading policy_globlist.");
		
		GlobalCategories pad = GlobalCategories.getInstance();
		String sql = "select * from policy_globlist";
		Database db = dbPool.borrow();
		RowSet rs = db.queryRowSet(sql);
		
		pad.adRemove = rs.str2bool("ad_remove");
		pad.setBlockAds(rs.str2bool("block_ads"));
		pad.setBlockPhimal(rs.str2bool("block_phimal"));
		pad.setBlockPorn(rs.str2bool("block_porn"));
		
		rs.close();
		db.close();
	}
	
	/**
	 * BlockPageDao.writeCache does the copying into the local cache. It runs at startup and
	 * whenever block_page changes.
	 */
	private void copyBlockPage() {
		logger.info("CLcLBP, Copying block_page into local cacle.");
		
		BlockPageDao bpDao = new BlockPageDao();
		bpDao.writeCache();
	}
	
	/**
	 * Copies the admin name and password from the config DB to the local DB. There is no where
	 * clause, so every admin row of the local DB gets these values.
	 */
	private void copyAdminPw() {
		logger.info("CLcLAP, Copying admin_pw into local DB.");
		
		String sql = "select * from admin";
		Database db = dbPool.borrow();
		// queryRowSet takes the first admin row only.
		RowSet rs = db.queryRowSet(sql);
		String name = rs.getString("name");
		String adminPw = rs.getString("admin_pw");
		
		rs.close();
		db.close();
		
		Database localDb = dbPool.local();
		sql = "update admin set name = ?, admin_pw = ?";
		localDb.update(sql, name, adminPw);
		localDb.close();
	}
	
	/**
	 * Writes the login settings to the local DB. Booleans go through toDbValue so they are stored
	 * in the same form str2bool reads.
	 */
	private void copyConfig() {
		logger.info("CLcLC, Copying config into local DB.");
		
		String sql = "select * from config";
		Database db = dbPool.borrow();
		RowSet rs = db.queryRowSet(sql);
		boolean enableLogin = rs.str2bool("enable_login");
		String loginDomain = rs.getString("login_domain");
		String logoutDomain = rs.getString("logout_domain");
		boolean disableLoginRedirection = rs.str2bool("disable_login_redirection");
		
		rs.close();
		db.close();
		
		Database localDb = dbPool.local();
		sql = "update config set enable_login = ?, login_domain = ?, logout_domain = ?, disable_login_redirection = ?";
		localDb.update(sql, StringUtils.toDbValue(enableLogin), loginDomain, logoutDomain, StringUtils.toDbValue(disableLoginRedirection));
		localDb.close();
	}
	
	/**
	 * Adds each stored IP-to-username session to LoginSessionRegistry. loadAll calls it right
	 * after loadUser; run never calls it.
	 */
	public void loadIpSession() {
		logger.info("ConfigLoader.loadIpSession, Loading ip_session.");
		
		LoginSessionRegistry lsr = LoginSessionRegistry.getInstance();
		String sql = "select * from ip_session";
		
		try (Database db = dbPool.borrow(); RowSet rs = db.openRowSet(sql)) {
			while (rs.next()) {
				lsr.addIpSession(rs.getString("ip"), rs.getString("uname"));
			}
		}
	}
	
	/**
	 * Refills the allowed MAC list under its lock, after clearing it.
	 */
	private void loadDhcpAllowedMac() {
		logger.info("CLlR, Loading dhcp_allowed_mac.");
		
		AllowedMacList aml = AllowedMacList.getInstance();
		String sql = "select * from dhcp_allowed_mac";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		synchronized (aml) {
			aml.clear();
			
			while (rs.next()) {
				aml.add(rs.getString("mac"));
			}
		}
		
		rs.close();
		db.close();
	}
	
	/**
	 * Refills the denied MAC list under its lock, after clearing it.
	 */
	private void loadDhcpDeniedMac() {
		logger.info("CLlR, Loading dhcp_denied_mac.");
		
		DeniedMacList dml = DeniedMacList.getInstance();
		String sql = "select * from dhcp_denied_mac";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		synchronized (dml) {
			dml.clear();
			
			while (rs.next()) {
				dml.add(rs.getString("mac"));
			}
		}
		
		rs.close();
		db.close();
	}
	
	/**
	 * Keeps only reservations inside the DHCP range, both ends included. With a range of 100 to
	 * 200 as numbers, address 150 is kept and 50 is dropped. DhcpSetup must already hold its range
	 * when this runs.
	 */
	private void loadDhcpReservedIp() {
		logger.info("CLlR, Loading dhcp_reserved_ip.");
		
		IpFilter ipf = IpFilter.getInstance();
		DhcpSetup dhs= DhcpSetup.getInstance();
		String sql = "select * from dhcp_reserved_ip";
		Database db = dbPool.borrow();
		RowSet rs = db.openRowSet(sql);
		
		synchronized (ipf) {
			ipf.clear();
			
			while (rs.next()) {
				String ip = rs.getString("ip");
				String mac = rs.getString("mac");
				long ipAddr = InputValidator.ipToLong(ip);
				
				if ((ipAddr >= dhs.startIpNumeric) && (ipAddr <= dhs.endIpNumeric)) {
					ipf.add(ip, mac);
				}
			}
		}
		
		rs.close();
		db.close();
	}
	
	private void dealLoginSessionResetUser(String cmd) {
		logger.info("ConfigLoader.dealLoginSessionResetUser, " + cmd);
			
		// "/LR user1" yields "user1". A non-empty MAC from removeLoginSession means a session
		// existed and was removed.
		String uname = cmd.replaceFirst("/LR ", "").trim();
		String mac = LoginSessionRegistry.getInstance().removeLoginSession(uname);
		
		if (StringUtils.isNotEmpty(mac)) {
			logger.info("ConfigLoader.dealLoginSessionResetUser, Delete login session for {}.", uname);
		} else {
			logger.info("ConfigLoader.dealLoginSessionResetUser, No such user found. uname = {}.", uname);
		}
	}
	
	/**
	 * Handle a login command.
	 * 
	 * For example, "/L user ip" means a login event of "user", "ip".
	 */
	private void dealLogin(String cmd) {
		logger.info("ConfigLoader.dealLogin, " + cmd);
		
		String[] args = cmd.replaceFirst("/L ", "").trim().split("\\s+");
		
		if (args.length == 2) {
			String uname = args[0];
			String ip = args[1];
			LoginSessionRegistry lsr = LoginSessionRegistry.getInstance();
			// login reports whether the session is new. findUser then looks up the matching user
			// to decide which message is logged.
			boolean isNew = lsr.login(uname, ip);
			UserInfo u = lsr.findUser(uname, ip);
			
			if (u == null) {
				logger.error("ConfigLoader.dealLogin, Couldn't find the user {}, {}", uname, ip);
			} else if (isNew) {
				logger.info("ConfigLoader.dealLogin, New login session for {}, {}", uname, u.username);
			} else {
				logger.debug("ConfigLoader.dealLogin, Login session refreshed for {}, {}", uname, u.username);
			}
		}
	}
	
	private void dealLogout(String cmd) {
		logger.info("ConfigLoader.dealLogout, " + cmd);
		
		String uname = cmd.replaceFirst("/LO ", "").trim();
		// Only a non-empty detail from logoutUser is logged.
		String detail = LoginSessionRegistry.getInstance().logoutUser(uname);
		
		if (StringUtils.isNotEmpty(detail)) {
			logger.info("ConfigLoader.dealLogout, User logout, {}, {}", uname, detail);
		}
	}
	
	/**
	 * Only a slave node saves and reloads a license pushed through "/LICLOAD ".
	 */
	private void dealLicLoad(String cmd) {
		if (!config.isSlave) {
			return;
		}
		
		logger.info("ConfigLoader.dealLicLoad, " + cmd);
		
		// The text after the prefix is passed to saveLicenseFile, and the license is then
		// reloaded.
		LicenseManager.saveLicenseFile(cmd.replaceFirst("/LICLOAD ", "").trim());
		LicenseManager.getInstance().reload();
	}
	
	/**
	 * Only nodes that are not slaves release leased IPs.
	 */
	private void dealDelLeasedIp(String cmd) {
		if (config.isSlave) {
			return;
		}
		
		logger.info("ConfigLoader.dealDelLeasedIp, " + cmd);
		
		// An empty remainder is ignored, so "/DEL_LEASED_IP " alone releases nothing.
		String ip = cmd.replaceFirst("/DEL_LEASED_IP ", "").trim();
		
		if (StringUtils.isNotEmpty(ip)) {
			IpPool.getInstance().delLeasedIp(ip);
		}
	}
	
	/**
	 * The order matters. Config comes before DNS, policy before grp before user, zone_file before
	 * the whitelist that reads it, and the DHCP reserved IPs after the DHCP range is set. The
	 * local-DB copies come last.
	 */
	private void loadAll() {
		this.loadVxlogon();
		this.loadRadius();
		this.loadCxlogon();
		this.loadConfig();
		this.loadDnsSetup();
		this.loadZoneFile();
		this.loadConditionalForwarder();
		this.loadAlert();
		this.loadPolicy();
		this.loadGrp();
		this.loadUser();
		this.loadIpSession();
		this.loadWhitelist();
		this.loadWhitelistKw();
		this.loadWhitelistTemp();
		this.loadCategory();
		this.loadCategoryDomain();
		this.loadAllowedIp();
		this.loadAccessControl();
		this.loadRedirection();
		this.loadFreeTime();
		this.loadPolicyProxy();
		this.loadPolicyCxblock();
		this.loadPolicyNxproxy();
		this.loadPolicyNxrelay();
		this.loadPolicyGloblist();
		this.loadDhcpAllowedMac();
		this.loadDhcpDeniedMac();
		this.loadDhcpReservedIp();
		this.copyConfig();
		this.copyAdminPw();
		this.copyBlockPage();
		
		logger.debug(AppConfig.getInstance().toString());
		logger.debug(SystemState.getInstance().toString());
		logger.debug(AlertConfig.getInstance().toString());
		
		// The dumps run only when dumpEnabled is set and cover five holders.
		if (config.dumpEnabled) {
			PolicyStore.getInstance().dump();
			GroupLookup.getInstance().dump();
			AllowedIpList.getInstance().dump();
			RedirectStore.getInstance().dump();
			FreeTimeRegistry.getInstance().dump();
		}
	}

	@Override
	public void run() {
		// This initializes the internal map of update times.
		this.findUpdatedTables();
		
		// The loop never exits. Each turn starts with a two-second sleep.
		while (true) {
			StringUtils.sleep(2000);
			
			// On a slave node polling pauses while the master is down. The sleep still runs each
			// turn, so the loop does not spin.
			if (config.isSlave) {
				if (pauseState.masterDown) {
					continue;
				}
			}
			
			List<String> updated = this.findUpdatedTables();
			
			// An empty list, which is the normal quiet case, goes straight back to sleep.
			if (updated == null || updated.isEmpty()) {
				continue;
			}
			
			// Each name is tested against every branch. Dependent holders are reloaded together:
			// policy also reloads grp and user, and grp also reloads user. If policy and grp both
			// change in one poll, grp and user load twice.
			for (String tname: updated) {
				if (tname.equals("config")) {
					this.loadConfig();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (tname.equals("vxlogon")) {
					this.loadVxlogon();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (tname.equals("radius")) {
					this.loadRadius();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (tname.equals("cxlogon")) {
					this.loadCxlogon();
					logger.debug(AppConfig.getInstance().toString());
				}
				
				if (tname.equals("dns_setup")) {
					this.loadDnsSetup();
					this.loadPolicyNxrelay();
				}
				
				// The whitelist reads zone_file in addZoneWhitelist, so its rules are rebuilt too.
				if (tname.equals("zone_file")) {
					this.loadZoneFile();
					this.loadWhitelist();
				}
				
				if (tname.equals("conditional_forwarder")) {
					this.loadConditionalForwarder();
				}
				
				if (tname.equals("alert")) {
					this.loadAlert();
					logger.debug(AlertConfig.getInstance().toString());
				}
				
				if (tname.equals("policy")) {
					this.loadPolicy();
					this.loadGrp();
					this.loadUser();
				}
				
				if (tname.equals("grp")) {
					this.loadGrp();
					this.loadUser();
				}
				
				if (tname.equals("user") || tname.equals("user_ip") || tname.equals("user_mac") || tname.equals("user_grp")) {
					this.loadUser();
				}
				
				if (tname.equals("whitelist")) {
					this.loadWhitelist();
				}
				
				// common_bypass is read only inside loadWhitelist, so the whole whitelist is
				// rebuilt.
				if (tname.equals("common_bypass")) {
					this.loadWhitelist();
				}
				
				if (tname.equals("whitelist_kw")) {
					this.loadWhitelistKw();
				}
				
				if (tname.equals("whitelist_temp")) {
					this.loadWhitelistTemp();
				}
				
				if (tname.equals("category")) {
					this.loadCategory();
				}
				
				if (tname.equals("category_domain")) {
					this.loadCategoryDomain();
				}
				
				if (tname.equals("allowed_ip")) {
					this.loadAllowedIp();
				}
				
				if (tname.equals("access_control")) {
					this.loadAccessControl();
				}
				
				if (tname.equals("redirection")) {
					this.loadRedirection();
					ProxyControl.getInstance().refreshRedirection();
				}
				
				if (tname.equals("free_time")) {
					this.loadFreeTime();
				}
				
				// LdapChecker is reloaded first, then the whitelist, because addLdapWhitelist
				// reads the ldap table.
				if (tname.equals("ldap")) {
					LdapChecker.getInstance().reload();
					this.loadWhitelist();
				}
				
				if (tname.equals("policy_proxy")) {
					this.loadPolicyProxy();
				}
				
				if (tname.equals("policy_cxblock")) {
					this.loadPolicyCxblock();
				}
				
				if (tname.equals("policy_nxproxy")) {
					this.loadPolicyNxproxy();
				}
				
				if (tname.equals("policy_globlist")) {
					this.loadPolicyGloblist();
				}
				
				if (tname.equals("block_page")) {
					this.copyBlockPage();
				}
				
				if (tname.equals("classifier_ruleset")) {
					this.loadClassifierRuleset();
				}
				
				if (tname.equals("classifier_setup")) {
					this.loadClassifierSetup();
				}
				
				if (tname.equals("admin")) {
					this.copyAdminPw();
				}
				
				if (tname.equals("dhcp_allowed_mac")) {
					this.loadDhcpAllowedMac();
				}
				
				if (tname.equals("dhcp_denied_mac")) {
					this.loadDhcpDeniedMac();
				}
				
				if (tname.equals("dhcp_reserved_ip")) {
					this.loadDhcpReservedIp();
				}
				
				// The prefixes do not overlap. "/LR " and "/LO " have R or O as their third
				// character, so they do not match "/L ", and each command reaches exactly one
				// handler.
				if (tname.startsWith("/LR ")) {
					this.dealLoginSessionResetUser(tname);
				}
				
				if (tname.startsWith("/L ")) {
					this.dealLogin(tname);
				}
				
				if (tname.startsWith("/LO ")) {
					this.dealLogout(tname);
				}
				
				if (tname.startsWith("/LICLOAD ")) {
					this.dealLicLoad(tname);
				}
				
				if (tname.startsWith("/DEL_LEASED_IP ")) {
					this.dealDelLeasedIp(tname);
				}
			}
		}
	}
}
