/*
 * Runs DNS worker threads: each RequestHandler polls a shared RequestQueue and, for each query,
 * drops it, answers it directly, forwards it, or runs it through user lookup and policy checks
 * before answering. run() is the main path. It handles special and signal domains, identifies the
 * user, selects a policy, asks checkAccess for the block decision, then calls respondToClient.
 * respondToClient applies safe-search rewrites and falls through to resolveQuery for redirects,
 * zones, cache and upstream forwarding. Decisions travel on fields of the DnsRequest (rcode,
 * reason, blocked, reportBlock, bypassLog, bypassSafeSearch), which later steps read. requestStop
 * sets a volatile flag that ends the loop once the current iteration finishes.
 */
package nxd.handler;

import java.util.BitSet;

import admin.AppConfig;
import admin.ServerStats;
import admin.LicenseManager;
import nxd.classifier.ClassifierService;
import nxd.daemon.MasterCheck;
import nxd.dao.ParamTest;
import app.dhcp.DhcpSetup;
import app.dhcp.IpPool;
import app.dhcp.LeasedIp;
import app.dns.handler.DnsRequest;
import app.dns.handler.LastError;
import app.dns.handler.RandomDomainDetect;
import app.dns.handler.ReasonCatalog;
import nxd.filter.AuxiliaryLists;
import nxd.filter.BandwidthLimiter;
import nxd.category.CategoryNameLookup;
import nxd.filter.ClientFilter;
import nxd.filter.ConditionalForwarder;
import nxd.filter.DomainChecker;
import nxd.filter.DomainRule;
import nxd.filter.DomainWhitelist;
import nxd.filter.GroupLookup;
import nxd.filter.IpExclusions;
import nxd.session.LoginSessionRegistry;
import nxd.filter.PolicyStore;
import nxd.filter.RedirectStore;
import nxd.filter.ScreenTimeLimiter;
import nxd.core.SystemOptions;
import nxd.filter.TempWhitelistEntry;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;
import nxd.log.QueryLog;
import nxd.net.UdpPinger;
import nxd.policy.AutoSwitchConfig;
import nxd.policy.GlobalCategories;
import nxd.policy.UserInfo;
import nxd.log.DhcpLogStore;
import nxd.zone.AdResolver;
import nxd.zone.BlockDomainResolver;
import nxd.dns.DnsQueryBuilder;
import nxd.zone.LocalResolver;
import nxd.zone.LoginFlow;
import nxd.zone.QueryForwarder;
import nxd.zone.SystemState;
import nxd.dns.ZoneChecker;
import nxd.zone.ZoneTransferRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Takes client requests from the request queue and responds to them, either by
 * querying a backend server directly or after applying services such as
 * filtering policies and login.
 */
public class RequestHandler extends Thread {
	/**
	 * Worker number, used in the thread name and in log lines so output from different handlers
	 * can be told apart.
	 */
	private int index = 0;
	/**
	 * The only collaborator created per handler with new; every other one below is fetched through
	 * its class's getInstance().
	 */
	private QueryForwarder forwarder = null;
	/**
	 * Queue shared with the producer side; run() polls it and also reads its size and fullness to
	 * decide when to shed load.
	 */
	private RequestQueue requestQueue = null;
	/**
	 * Volatile because requestStop is called from another thread and run() must see the change on
	 * its next loop check.
	 */
	private volatile boolean retiring = false;
	
	private Logger logger = null;
	private QueryLog queryLog = null;
	private AppConfig settings = null;
	private LoginFlow loginFlow = null;
	private PolicyStore policyStore = null;
	private SystemOptions domainRules = null;
	private AuxiliaryLists auxiliaryLists = null;
	private DhcpLogStore statsRecorder = null;
	private DomainChecker categoryLookup = null;
	private LoginSessionRegistry userDirectory = null;
	private CategoryNameLookup categoryNames = null;
	private LastError blockRecorder = null;
	private ScreenTimeLimiter screenTime = null;
	private RedirectStore redirects = null;
	private ServerStats workerStats = null;
	private MasterCheck masterNode = null;
	private DomainWhitelist domainWhitelist = null;
	private ZoneTransferRunner zoneTransfer = null;
	private BandwidthLimiter bandwidth = null;
	private AdResolver adResolver = null;
	private ClientFilter clientFilter = null;
	private IpExclusions ipExclusions = null;
	private LocalResolver localResolver = null;
	private ConditionalForwarder conditionalForwarder = null;
	private nxd.dns.DnsCacheManager cacheLookup = null;
	private LicenseManager licenseChecker = null;
	private ZoneChecker zoneLookup = null;
	private GroupLookup groupLookup = null;
	private SystemState serverConfig = null;
	private GlobalCategories globalCategories = null;
	private BlockDomainResolver localAddresses = null;
	private AutoSwitchConfig autoSwitch = null;
	private ClassifierService classifier = null;
	private RandomDomainDetect randomDomainDetect = null;
	private DhcpSetup dhcpConfig = null;
	private IpPool dhcpLeases = null;
	
	/**
	 * Builds a handler bound to one queue; the thread must still be started by the caller, and
	 * nothing is read from the queue until run() executes.
	 */
	public RequestHandler(int index, RequestQueue requestQueue) {
		setName("RequestHandler - " + index);
		this.index = index;
		this.forwarder = new QueryForwarder();
		this.requestQueue = requestQueue;
		this.logger = LoggerFactory.getLogger(getClass());
		this.queryLog = QueryLog.getInstance();
		this.settings = AppConfig.getInstance();
		this.loginFlow = LoginFlow.getInstance();
		this.policyStore = PolicyStore.getInstance();
		this.domainRules = SystemOptions.getInstance();
		this.auxiliaryLists = AuxiliaryLists.getInstance();
		this.statsRecorder = DhcpLogStore.getInstance();
		this.categoryLookup = DomainChecker.getInstance();
		this.userDirectory = LoginSessionRegistry.getInstance();
		this.categoryNames = CategoryNameLookup.getInstance();
		this.blockRecorder = LastError.getInstance();
		this.screenTime = ScreenTimeLimiter.getInstance();
		this.redirects = RedirectStore.getInstance();
		this.workerStats = ServerStats.getInstance();
		this.masterNode = MasterCheck.getInstance();
		this.domainWhitelist = DomainWhitelist.getInstance();
		this.zoneTransfer = ZoneTransferRunner.getInstance();
		this.bandwidth = BandwidthLimiter.getInstance();
		this.adResolver = AdResolver.getInstance();
		this.clientFilter = ClientFilter.getInstance();
		this.ipExclusions = IpExclusions.getInstance();
		this.localResolver = LocalResolver.getInstance();
		this.conditionalForwarder = ConditionalForwarder.getInstance();
		this.cacheLookup = nxd.dns.DnsCacheManager.getInstance();
		this.licenseChecker = LicenseManager.getInstance();
		this.zoneLookup = ZoneChecker.getInstance();
		this.groupLookup = GroupLookup.getInstance();
		this.serverConfig = SystemState.getInstance();
		this.globalCategories = GlobalCategories.getInstance();
		this.localAddresses = BlockDomainResolver.getInstance();
		this.autoSwitch = AutoSwitchConfig.getInstance();
		this.classifier = ClassifierService.getInstance();
		this.randomDomainDetect = RandomDomainDetect.getInstance();
		this.dhcpConfig = DhcpSetup.getInstance();
		this.dhcpLeases = IpPool.getInstance();
	}

	/**
	 * A client counts as local when it is the literal IPv4 loopback address or an address
	 * localAddresses recognises. checkAccess uses this to exempt the server's own queries from
	 * system blocks.
	 */
	private boolean isLocalClient(String cltIp) {
		return cltIp.equals("127.0.0.1") || localAddresses.isLocalAddress(cltIp); 
	}

	/**
	 * Returns true when the license cannot accept this request's user or client IP. Zone-matched
	 * domains and unlimited licenses are never counted. The name registered is the real user name
	 * when the request carries one, otherwise the account name.
	 */
	private boolean isUserOverflow(DnsRequest request) {
		if (request.zoneMatched) {
			return false;
		}
		
		// Check the user account
		if (!licenseChecker.isUnlimited()) {
			String uname = request.user.username;
			if (request.hasRealUname()) {
				uname = request.getRealUname();
			}
			// Short-circuiting means registerUser is called only with login enabled and for users
			// not marked bypassFilter, so such users never take a user slot. The IP is registered
			// whenever this branch did not already return true.
			if (settings.enableLogin && !request.user.bypassFilter && licenseChecker.registerUser(uname)) {
				return true;
			}

			if (licenseChecker.registerIp(request.clientIp)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Decides whether a request passes. On a block it fills rcode and reason, sometimes
	 * reportBlock, and returns false. On a pass it may set bypassLog, bypassSafeSearch or the
	 * remaining time, and returns true. Checks run in a fixed order and the first one that decides
	 * wins, so moving a step changes precedence: license, system block, temporary whitelist,
	 * global admin rules, then the policy's own rules, bandwidth, categories and screen time.
	 */
	private boolean checkAccess(DnsRequest request, DomainRule rule) {
		// An expired or missing license blocks every request before any rule is consulted,
		// including global bypass rules.
		if (licenseChecker.isExpired() || licenseChecker.isUnlicensed()) {
			logger.error("RHiAD, License blocked by {}!", licenseChecker.getBlockReason());
			logger.info(licenseChecker.getSummary());
			request.rcode = 123;
			request.reason = ReasonCatalog.describe(request.rcode);
			request.reportBlock = true;
			return false;
		}
		
		// The license count checks are skipped when blacklistType is 8, the mode the code logs as
		// Globlist.
		if (settings.blacklistType != 8) {
			if (licenseChecker.isUpgraded()) {
				logger.error("RHiAD, Too many requests for the license!");
				logger.info(licenseChecker.getSummary());
				request.rcode = 22;
				request.reason = ReasonCatalog.describe(request.rcode);
				request.reportBlock = true;
				return false;
			}
			
			// markChecked is called only on this overflow path; the other license blocks above do
			// not call it.
			if (isUserOverflow(request)) {
				logger.error("RHiAD, User overflow, uname = {}, IP = {}.", request.user.username, request.clientIp);
				logger.info("RHiAD, {}.", licenseChecker.getSummary());
				request.rcode = 17;
				request.reason = ReasonCatalog.describe(request.rcode);
				licenseChecker.markChecked();
				request.reportBlock = true;
				return false;
			}
		}
		
		// Global log bypass is set before any later return, so it holds whether the request ends
		// allowed or blocked.
		if (rule.isGlobal() && rule.logBypass) {
			logger.debug("RHiAD, Global byass log, {}.", request.domain);
			request.bypassLog = true;
		}
		
		// The system block is skipped for local clients. It sits before the temporary whitelist,
		// so no temporary entry can lift it; reportBlock false makes respondToClient send the
		// block redirect.
		if (rule.systemBlock && !isLocalClient(request.clientIp)) {
			logger.info("RHiAD, System block, {}.", request.domain);
			request.rcode = ReasonCatalog.BLOCKED_BY_SYSTEM;
			request.reason = ReasonCatalog.describe(request.rcode);
			request.reportBlock = false;
			return false;
		}
		
		// An entry applies only when active and its target matches. targetType 1 compares the
		// target with the user name or client IP; 2 resolves it to a group id and requires
		// membership, so an id of 0 or less never matches; 100 applies to everyone. An inactive or
		// unmatched entry falls through to the checks below.
		TempWhitelistEntry tempEntry = auxiliaryLists.findTempWhitelist(request.domain);
		if (tempEntry != null && tempEntry.isActive()) {
			boolean allowed = false;
			if (tempEntry.targetType == 1 && (tempEntry.target.equals(request.user.username) || tempEntry.target.equals(request.clientIp))) {
				logger.debug("RequestHandler.isAllowedDomain, Temporary whitelist for user = {}.", tempEntry.target);
				logger.debug(tempEntry.toString());
				allowed = true;
			} else if (tempEntry.targetType == 2) {
				int groupId = groupLookup.getGroupId(tempEntry.target);
				if (groupId > 0 && request.user.inGroup(groupId)) {
					logger.debug("RequestHandler.isAllowedDomain, Temporary whitelist for group = {}.", tempEntry.target);
					logger.debug(tempEntry.toString());
					allowed = true;
				}
			} else if (tempEntry.targetType == 100) {
				logger.debug("RequestHandler.isAllowedDomain, Temporary whitelist for global.");
				allowed = true;
			}
			
			if (allowed) {
				// The remaining time is capped. For example, an entry whose expireTime is 500 past
				// DateUtil.now() gives 500, unless MAX_REMAINING_TIME is smaller, in which case
				// the cap is stored instead.
				int remTime = tempEntry.expireTime - DateUtil.now();
				if (remTime > GroupLookup.MAX_REMAINING_TIME) {
					remTime = GroupLookup.MAX_REMAINING_TIME;
				}
				request.setRemainingTime(remTime);
				return true;
			}
		}
		
		// Global admin block and global bypass come before the filterEnabled test, so they apply
		// even to policies with filtering turned off.
		if (rule.isGlobal() && rule.adminBlock) {
			logger.info("RHiAD, Global admin block, {}.", request.domain);
			request.rcode = ReasonCatalog.BLOCKED_BY_ADMIN;
			request.reason = ReasonCatalog.describe(request.rcode);
			request.reportBlock = false;
			return false;
		}
		
		if (rule.isGlobal() && rule.bypassFilter) {
			logger.debug("RHiAD, Global bypass filter, {}.", request.domain);
			request.bypassSafeSearch = true;
			return true;
		}
		
		// Returning here skips every policy rule, bandwidth, category and screen-time check below.
		if (!request.policy.filterEnabled) {
			logger.info("RHiAD, Filtering not enabled, {}.", request.domain);
			return true;
		}
		
		// These policy-scoped rules mirror the global ones but fire only when the rule matches
		// this request's policy id.
		if (rule.logBypass && rule.matchesPolicy(request.policy.policyId)) {
			logger.debug("RHiAD, Policy bypass log, {}.", request.domain);
			request.bypassLog = true;
		}
		
		// reportBlock is left as run() set it (policy.logOnly), so under a log-only policy this
		// block is recorded but the client still gets a normal answer.
		if (rule.adminBlock && rule.matchesPolicy(request.policy.policyId)) {
			logger.info("RHiAD, Policy admin block, {}.", request.domain);
			request.rcode = ReasonCatalog.BLOCKED_BY_ADMIN_ALT;
			request.reason = ReasonCatalog.describe(request.rcode);
			return false;
		}
		
		if (rule.bypassFilter && rule.matchesPolicy(request.policy.policyId)) {
			logger.debug("RHiAD, Policy bypass filter, {}.", request.domain);
			request.bypassSafeSearch = true;
			return true;
		}
		
		if (request.policy.blockAll) {
			logger.info("RHiAD, Block all, {}.", request.domain);
			request.rcode = ReasonCatalog.BLOCK_ALL;
			request.reason = ReasonCatalog.describe(request.rcode);
			return false;
		}
		
		if (request.policy.inBtTimeWindow) {
			logger.info("RHiAD, Block time, {}.", request.domain);
			request.rcode = ReasonCatalog.BLOCK_TIME;
			request.reason = ReasonCatalog.describe(request.rcode);
			return false;
		}
		
		// Needs the global bandwidth switch, a positive limit in the policy, and the limiter
		// reporting this user name as over its limit.
		if (settings.bandwidthEnabled && request.policy.bandwidthLimit > 0L && bandwidth.isOverLimit(request.user.username)) {
			logger.info("RHiAD, Bandwidth limit exceeded, {}.", request.domain);
			request.rcode = ReasonCatalog.DATA_CAP;
			request.reason = ReasonCatalog.describe(request.rcode);
			return false;
		}
		
		// PTR queries are exempt; any other query whose domain has an empty category set is
		// blocked when the policy asks for it.
		if (request.policy.blockUnclassified && request.qtype != Type.PTR && request.categories.isEmpty()) {
			logger.info("RHiAD, Unclassified domain, {}.", request.domain);
			request.rcode = ReasonCatalog.UNCLASSIFIED;
			request.reason = ReasonCatalog.describe(request.rcode);
			return false;
		}
		
		// The hash of the full category set is kept here so the strict comparison below can tell
		// whether the blocked subset equals the whole set.
		BitSet blkSet = (BitSet) request.categories.clone();
		int blkCatCode = blkSet.hashCode();
		// In blacklistType 8, the full set is first checked against the global categories. On no
		// hit, the set is rebuilt and bits 0 to 98 are cleared (the upper bound of clear is
		// exclusive). Example: categories {5, 120} with neither in the global set leave only {120}
		// to match against the policy.
		if (settings.blacklistType == 8) {
			blkSet.and(globalCategories.categories);
			if (!blkSet.isEmpty()) {
				String blockedCats = categoryNames.getNames(blkSet);
				logger.info("RHiAD, Blocked by category ({}), {}.", blockedCats, request.domain);
				request.rcode = ReasonCatalog.BLOCKED_BY_CATEGORY;
				request.blockedCategories = (BitSet) blkSet.clone();
				request.reason = String.format("Blocked categories (%s)", blockedCats);
				return false;
			}
			
			blkSet = (BitSet) request.categories.clone();
			blkSet.clear(0, 99);
		}
		blkSet.and(request.policy.blockCategories);
		int blkAfterGlobCatCode = blkSet.hashCode();
		// Without strictCategory, any overlap with the policy's blocked categories blocks. With
		// it, the blocked subset must hash the same as the domain's full set, which is the case
		// when every category of the domain is blocked. Example: categories {3,7} with blocked {3}
		// pass, while blocked {3,7} blocks. In mode 8 the low bits were cleared, so a domain
		// having any category below 99 hashes differently.
		if (!blkSet.isEmpty() && (!settings.strictCategory || (settings.strictCategory && blkCatCode == blkAfterGlobCatCode))) {
			String blockedCats = categoryNames.getNames(blkSet);
			logger.info("RHiAD, Blocked by category ({}), {}.", blockedCats, request.domain);
			request.rcode = ReasonCatalog.BLOCKED_BY_CATEGORY;
			request.blockedCategories = (BitSet) blkSet.clone();
			request.reason = String.format("Blocked categories (%s)", blockedCats);
			return false;
		}
		
		// bypassFilter users skip only screen time; every block above has already been applied to
		// them.
		if (request.user.bypassFilter) {
			return true;
		}
		
		// Screen time applies when the policy counts all traffic or a category overlaps its quota
		// set. If checkQuota returns true, the request passes with reportBlock set and the user is
		// charged through consumeQuota; if it returns false, the request is blocked with
		// SCREEN_TIME.
		BitSet stSet = (BitSet) request.categories.clone();
		stSet.and(request.policy.quotaCategories);
		if (request.policy.quotaAll || !stSet.isEmpty()) {
			if (screenTime.checkQuota(request.user.username, request.policy.quota)) {
				request.reportBlock = true;
				request.blockedCategories = (BitSet) stSet.clone();
				screenTime.consumeQuota(request.user.username);
			} else {
				String stCatNames = categoryNames.getNames(stSet);
				logger.info("RHiAD, Screen time block by category ({}), {}.", stCatNames, request.domain);
				request.rcode = ReasonCatalog.SCREEN_TIME;
				request.blockedCategories = (BitSet) stSet.clone();
				// With quotaAll the stock reason text is used; otherwise the reason names the
				// quota categories that matched.
				if (request.policy.quotaAll) {
					request.reason = ReasonCatalog.describe(request.rcode);
				} else {
					request.reason = String.format("Screen time categories (%s)", stCatNames);
				}
				return false;
			}
		}
		
		return true;
	}
	
	private boolean isGoogleSearch(String domain) {
		// Accepts a www or encrypted host followed by a 2 to 3 character label and an optional
		// 2-character label, covering both a .com and a .co.uk style suffix. Other subdomains do
		// not match.
		return domain.matches("^(www|encrypted)\\.google\\.\\w{2,3}(\\.\\w{2})?$");
	}
	
	private boolean isYoutube(String domain) {
		// The contains test is a cheap filter; only the five exact hostnames below count.
		if (!domain.contains("youtube")) return false;
		return domain.equals("www.youtube.com") || domain.equals("m.youtube.com") || domain.equals("youtubei.googleapis.com") || domain.equals("youtube.googleapis.com") || domain.equals("www.youtube-nocookie.com");
	}
	
	private boolean isBing(String domain) {
		return domain.equals("www.bing.com");
	}

	private boolean isDuckDuckGo(String domain) {
		return domain.equals("duckduckgo.com") || domain.equals("www.duckduckgo.com");
	}
	
	private boolean isYandex(String domain) {
		// Accepts the bare or www-prefixed name with a com suffix or any two-word-character
		// suffix.
		return domain.matches("^(www\\.)?yandex\\.(com|\\w{2})$");
	}
	
	/**
	 * Answers without filtering, trying sources in order and stopping at the first that answers:
	 * redirect rules (A queries only), relay signal, local zone, AD resolver, zone-transfer data,
	 * NXDOMAIN for private PTR, cache, and finally the upstream forwarder. Asynchronous sends pass
	 * the request itself as the callback target and mark it forwarded.
	 */
	private void resolveQuery(DnsRequest request) {
		if (request.qtype == Type.A) {
			boolean bypass = false;
			String redirDomain = redirects.getRedirectDomain(request.domain);
			String redirIp = redirects.getRedirectIp(request.domain);
			if ((redirDomain != null && redirDomain.equals("0.0.0.0")) || (redirIp != null && redirIp.equals("0.0.0.0"))) {
				bypass = true;
				logger.debug("RHsFM, Redirected domain with bypass flag, {} -> {}.", request.domain, redirDomain);
			}
			
			// An IP redirect wins over a domain redirect. Custom queries receive the raw bytes of
			// the target, relay clients get a redirect without a TTL argument, and all others get
			// a TTL of 60.
			if (redirIp != null && !bypass) {
				logger.debug("RHsFM, Redirected IP, {} -> {}.", request.domain, redirIp);
				if (request.customQuery) {
					DnsQueryBuilder.replyRaw(request, redirIp.getBytes());
				} else {
					logger.debug("RHsFM, Redirecting to {}.", redirIp);
					if (request.relay) {
						logger.debug("RHsFM, Signal relay redirection to {}.", redirIp);
						DnsQueryBuilder.redirect(request, redirIp);
					} else {
						DnsQueryBuilder.redirect(request, redirIp, 60);
					}
				}
				return;
			}
			
			if (redirDomain != null && !bypass) {
				logger.debug("RHsFM, Redirected domain, {} -> {}.", request.domain, redirDomain);
				if (request.customQuery) {
					DnsQueryBuilder.replyRaw(request, redirDomain.getBytes());
					return;
				} else {
					// A domain-to-domain redirect is answered from the cache entry of the target
					// name. On a cache miss it only logs an error and continues down the chain, so
					// the original domain is then resolved.
					Message msg = cacheLookup.lookup(request, redirDomain);
					if (msg != null) {
						DnsQueryBuilder.reply(request, msg);
						return;
					} else {
						logger.error("RHsFM, Domain to domain redirection but couldn't find a CNAME cache!");
					}
				}
			}
		}
		
		// Relay requests not yet answered get the fixed reply the code logs as SUCC_KW before any
		// real lookup takes place.
		if (request.relay && !request.relayAnswered) {
			logger.debug("RHsFM, Signal relay, sending SUCC_KW.");
			DnsQueryBuilder.replyIp(request, "127.100.100.100");
			return;
		}
		
		Message msg = zoneLookup.lookup(request);
		if (msg != null) {
			logger.debug("RHsFM, Found from ZoneLookup, {}.", request.domain);
			request.fromZone = true;
			DnsQueryBuilder.reply(request, msg);
			return;
		}
		
		Resolver resolver = adResolver.getResolver(request.domain);
		if (resolver != null) {
			request.forwarded = true;
			logger.debug("RHsFM, AD domain #2, {}.", request.domain);
			resolver.sendAsync(request.queryMessage, request);
			return;
		}

		msg = zoneTransfer.fillAnswer(request);
		if (msg != null) {
			logger.debug("RHsFM, From zone-transfer, {}.", request.domain);
			DnsQueryBuilder.reply(request, msg);
			return;
		}

		// Private reverse lookups are answered NXDOMAIN when no private resolver is enabled, so
		// they never reach the cache or the forwarder.
		if (request.qtype == Type.PTR && !serverConfig.isPrivateResolverEnabled() && InputValidator.isPrivatePtr(request.domain)) {
			logger.debug("RHsFM, Answer with NX rcode, Private PTR query to public DNS, {}.", request.domain);
			DnsQueryBuilder.replyNx(request);
			return;
		}
		
		msg = cacheLookup.lookup(request);
		if (msg != null) {
			if (settings.dumpEnabled && settings.isDumpDomain(request.domain)) {
				logger.info("RHsFM, Dump msg from a cached response to client.");
				logger.info("RHsFM, {}.", msg);
			}
			
			CachedResponseSender.getInstance().respond(request, msg);
			return;
		}

		// Once ServerStats reports more than 30 errors, this whole handler thread sleeps a second
		// before each forward, delaying every later request in its queue share as well.
		if (workerStats.getErrorCount() > 30) {
			System.out.println("RHsFM, Too many errors in request forwarding, need to wait for a while, " + workerStats.getErrorCount());
			StringUtils.sleep(1000);
		}
		
		forwarder.forward(request);
	}
	
	private void tryLoginByDns(DnsRequest request) {
		if (!request.domain.endsWith(settings.logoutSuffix)) {
			logger.info("RequestHandler.tryLoginByDns, Trying to find a user, domain = {}, cltIp = {}.", request.domain, request.clientIp);
			if (ParamTest.isValidToken(request.domain.replaceFirst("." + settings.tokenDomain, ""))) {
				request.user = userDirectory.findUserByIpAndToken(request.clientIp, request.sourceIp);
				if (request.user != null) {
					logger.info("RequestHandler.tryLoginByDns, User logged in, cltIp = {}, uname = {}.", request.clientIp, request.user.username);
				}
			}
		} else {
			logger.info("RequestHandler.tryLoginByDns, Deleting login session for {}.", request.clientIp);
			String uname = userDirectory.removeSession(request.sourceIp);
			if (StringUtils.isNotEmpty(uname)) {
				logger.info("RequestHandler.tryLoginByDns, User logged out, cltIp = {}, uname = {}.", request.clientIp, uname);
			}
		}
	}

	/**
	 * Returns whether a user was attached to the request. The lookup key depends on whether the
	 * source value parses as an IP address.
	 */
	private boolean findRemoteUser(DnsRequest request) {
		logger.debug("RequestHandler.findRemoteUser, Trying to find a remote user for {}.", request.domain);
		// A source IP that is an address means lookup by client IP. Any other source value is
		// treated as a login token.
		if (InputValidator.isIpAddress(request.sourceIp)) {
			// On the IP path a miss falls to the final return, which yields false.
			request.user = userDirectory.findUserByIp(request.clientIp);
			if (request.user != null) {
				logger.debug("RequestHandler.findRemoteUser, Found a user based on client IP, - {} = {}.", request.clientIp, request.user.username);
				return true;
			}
		} else {
			// With remoteLogin and a remote name key configured, the client IP is tried first and
			// the token only if that found nothing. A token miss returns false before the
			// real-name step.
			if (request.remoteLogin && StringUtils.isNotEmpty(settings.remoteNameKey)) {
				request.user = userDirectory.findUserByIp(request.clientIp);
			}
			if (request.user == null) {
				request.user = userDirectory.findUserByToken(request.sourceIp);
			}
			
			if (request.user == null) {
				return false;
			}
			logger.debug("RequestHandler.findRemoteUser, Found a remote user by token, {}.", request.user.username);
			
			// A real user name found in the directory replaces the token user. Otherwise the token
			// user stays and the method returns true at the end.
			if (request.hasRealUname()) {
				UserInfo user = userDirectory.findUserByRealName(request.getRealUname());
				if (user != null) {
					request.user = user;
					logger.debug("RequestHandler.findRemoteUser, Found a remote user by realUname, {}.", request.user.username);
					return true;
				}
			}
		}
		
		return request.user != null;
	}
	
	/**
	 * The loop tests the flag once per iteration, so the thread exits after finishing the current
	 * request or the current poll wait.
	 */
	public void requestStop() {
		retiring = true;
	}
	
	/**
	 * Removes the session from both the directory and UdpPinger; the pinger removal runs even when
	 * no session name came back.
	 */
	private void logoutUser(String clientIp) {
		String uname = userDirectory.removeSession(clientIp);
		if (!StringUtils.isEmpty(uname)) {
			logger.info("RHdL, User logout, {}, {}.", clientIp, uname);
		}
		UdpPinger.getInstance().removeSession(clientIp);
	}
	
	private void handleVxLogon(String clientIp, String query) {
		if (StringUtils.isEmpty(query)) return;
		
		// run() calls this only for names ending in "." + vxLogonDomain; the user name is what
		// comes before.
		String uname = query.substring(0, query.length() - settings.vxLogonDomain.length() - 1);
		// Example: with vxLogonDomain "vx.lan" and query "user1.vx.lan", the end index is 12 - 6 -
		// 1 = 5, giving "user1". A query equal to just "." plus the domain yields an empty name
		// and is rejected here.
		if (StringUtils.isEmpty(uname)) {
			logger.error("RHdND, Empty uname, {}.", clientIp);
			return;
		}
		
		// Only private client addresses may create a logon session this way.
		if (!InputValidator.isPrivateIp(clientIp)) {
			logger.error("RHdND, Not a private IP, {}, {}.", clientIp, uname);
			return;
		}
		
		// loginVx reports whether a new session was made; the user is looked up either way, and
		// only a new login registers the client with UdpPinger.
		boolean login = userDirectory.loginVx(clientIp, uname);
		UserInfo user = userDirectory.findUserByVx(clientIp, uname);
		if (user == null) {
			logger.error("RHdND, Couldn't find the user {}, {}.", clientIp, uname);
		} else {
			if (login) {
				logger.info("RHdND, New login session by VxLogon for {}, {}.", clientIp, user.username);
				UdpPinger.getInstance().addSession(clientIp, uname);
			} else {
				logger.debug("RHdND, Login session refreshed by VxLogon for {}, {}.", clientIp, user.username);
			}
		}
	}
	
	/**
	 * Chooses the reply for a request that has passed through the block decision. A blocked
	 * request without reportBlock gets the block redirect, so a blocked request with reportBlock
	 * set is answered normally from here on. Otherwise it tries signal queries, safe-search
	 * rewrites and raw protocol replies, then falls back to resolveQuery.
	 */
	private void respondToClient(DnsRequest request) {
		if (request.blocked && !request.reportBlock) {
			DnsQueryBuilder.replyRedirect(request, false); 
			return;
		}

		if (request.signalQuery) {
			logger.debug("RequestHandler.talkToClient, Signal query, sending SUCC_KW.");
			DnsQueryBuilder.replyIp(request, "127.100.100.100");
			return;
		}
		
		// Safe-search applies only to A and AAAA queries, only when no bypass rule set
		// bypassSafeSearch, and only when the policy asks for it. Each rewrite answers from the
		// cache entry of the safe hostname; a cache miss falls through to ordinary resolution of
		// the original name.
		if ((request.qtype == Type.A || request.qtype == Type.AAAA) && !request.bypassSafeSearch && request.policy.isSafeSearch()) {
			Message msg;
			if (isGoogleSearch(request.domain)) {
				logger.debug("RequestHandler.talkToClient, Safe-search for Google, {}.", request.domain);
				msg = cacheLookup.lookup(request, "forcesafesearch.google.com");
				if (msg != null) {
					DnsQueryBuilder.reply(request, msg);
					return;
				}
			} else if (isBing(request.domain)) {
				logger.debug("RequestHandler.talkToClient, Safe-search for Bing, {}.", request.domain);
				msg = cacheLookup.lookup(request, "strict.bing.com");
				if (msg != null) {
					DnsQueryBuilder.reply(request, msg);
					return;
				}
			} else if (!request.policy.safeModeAlert && isYoutube(request.domain)) {
				logger.debug("RequestHandler.talkToClient, Safe-search for Youtube, {}.", request.domain);
				msg = null;
				if (request.policy.safeMode == 1) {
					msg = cacheLookup.lookup(request, "restrictmoderate.youtube.com");
				} else if (request.policy.safeMode == 2) {
					msg = cacheLookup.lookup(request, "restrict.youtube.com");
				}
				if (msg != null) {
					DnsQueryBuilder.reply(request, msg);
					return;
				}
			} else if (isDuckDuckGo(request.domain)) {
				logger.debug("RequestHandler.talkToClient, Safe-search for DuckDuckGo, {}.", request.domain);
				msg = cacheLookup.lookup(request, "safe.duckduckgo.com");
				if (msg != null) {
					DnsQueryBuilder.reply(request, msg);
					return;
				}
			} else if (isYandex(request.domain)) {
				logger.debug("RequestHandler.talkToClient, Safe-search for Yandex, {}.", request.domain);
				// This host gets a fixed-address redirect with TTL 600 and no cache lookup, so it
				// never falls through.
				DnsQueryBuilder.redirect(request, "213.180.193.56", 600);
				return;
			}
		}
		
		// ZX/HX requests, and custom queries whose name is a literal IP, are answered with the
		// name's own bytes echoed back.
		if (request.zxProtocol || request.hxProtocol) {
			logger.debug("RequestHandler.talkToClient, Responding to ZX or HX protocol, {}.", request.domain);
			DnsQueryBuilder.replyRaw(request, request.domain.getBytes());
			return;
		} else if (request.customQuery && InputValidator.isIpAddress(request.domain)) {
			logger.debug("RequestHandler.talkToClient, Bypassing IP host for custom query, {}.", request.domain);
			DnsQueryBuilder.replyRaw(request, request.domain.getBytes());
			return;
		}
		resolveQuery(request);
	}
	
	/**
	 * Consulted only while the queue is over maxQueueSize. It keeps .local names and names that
	 * have a local, AD or conditional resolver; of the rest it keeps only A queries of at most 32
	 * characters. Example: a 15-character name asked as AAAA is dropped, the same name asked as A
	 * is kept, and a 40-character A query is dropped.
	 */
	private boolean shouldDropQuery(String domain, int qtype) {
		return (!domain.endsWith(".local") && 
			localResolver.getResolver(domain) == null && 
			adResolver.getResolver(domain) == null && 
			conditionalForwarder.getResolver(domain) == null) && 
			(qtype != Type.A || domain.length() > 32);
	}
	
	/**
	 * Every step that answers or drops a request ends with continue, so the order sets precedence.
	 * For example, the ACL refusal comes before any special domain, and local and conditional
	 * resolvers come before the client filter and all policy checks. Only requests reaching the
	 * end get user lookup, policy selection, checkAccess, respondToClient and logging.
	 */
	@Override
	public void run() {
		// Each handler thread polls the shared queue until it is told to stop. A null poll (none
		// came while poll() waited) just retries, so a stopped thread leaves even while idle.
		while (!retiring) {
			DnsRequest request = requestQueue.poll();
			if (request == null) continue;
			
			// Malformed requests are written to the query log and get no reply at all.
			if (request.malformed) {
				queryLog.log(new String[] {
					"rhr", "invalid query", request.domain, request.clientIp
				}, String.format("RHr, Invalid query! domain = %s, ip = %s.", request.domain, request.clientIp));
				
				continue;
			}
			
			// HTTPS queries and signal relay are not allowed with Globlist
			if (settings.blacklistType == 8) {
				// In blacklistType 8 these requests are dropped silently, with no reply sent.
				if (request.https) {
					logger.info("RHr, HTTPS query not allowed for Globlist!");
					continue;
				}
				
				if (request.relay) {
					logger.info("RHr, Signal relay not allowed for Globlist!");
					continue;
				}
			}
			
			// Load shedding: a request is discarded without reply only when the queue is over
			// maxQueueSize and shouldDropQuery agrees.
			if (requestQueue.size() > settings.maxQueueSize && shouldDropQuery(request.domain, request.qtype)) {
				continue;
			}
			
			// Cache-refresh requests skip every later check, including the access list, and go
			// straight to the forwarder.
			if (request.cacheRefresh) {
				logger.debug("RHr, Cache refresh for {}.", request.domain);
				forwarder.forward(request);
				continue;
			}
			
			// DNS blocked clients, and clients outside a non-empty DNS allowed list, are refused.
			if (nxd.data.AccessControlList.getInstance().isDnsRefused(request.clientIp)) {
				logger.debug("RHr, REFUSED to DNS blocked client, {} - {}.", request.clientIp, request.domain);
				DnsQueryBuilder.replyRefused(request);
				continue;
			}
			
			Record question = request.queryMessage.getQuestion();
			logger.debug("RHr, RH #{}, {}, rqSize = {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", 
				index, request.domain, requestQueue.size(), question.getDClass(), question.getTTL(), question.getType(), request.clientIp
				);
			// An empty domain is dropped without reply; this test comes after the access-list
			// refusal and the debug log.
			if (StringUtils.isEmpty(request.domain)) {
				logger.info("RHr, Empty domain query, {}, rqSize = {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", 
						request.domain, requestQueue.size(), question.getDClass(), question.getTTL(), question.getType(), request.clientIp
						);
				continue;
			}
			
			if (settings.dumpEnabled && settings.isDumpDomain(request.domain)) {
				logger.info("RHr, Dump data of a client query.");
				logger.info("RHr, {}.", request.queryMessage);
				
				Record[] rr = request.queryMessage.getSectionArray(Section.ADDITIONAL);
				if (rr != null && rr.length > 0) {
					Record opt = rr[0];
					logger.info(opt.toString());
					logger.info("Type = {}, Type.OPT = {}, rdata = {}", opt.getType(), Type.OPT, opt.rdataToString());
				}
			}
			
			// zoneMatched is read by isUserOverflow, so queries for zone domains never count
			// against the license.
			if (zoneLookup.isZoneDomain(request.domain)) {
				request.zoneMatched = true;
			}

			// This drop applies only with dropPtrForPrivateIp; otherwise resolveQuery may still
			// answer NXDOMAIN, depending on the private-resolver setting.
			if (serverConfig.dropPtrForPrivateIp && request.qtype == Type.PTR && InputValidator.isPrivatePtr(request.domain)) {
				logger.debug("RHr, Drop PTR query for private IP, {}.", request.domain);
				DnsQueryBuilder.replyNx(request);
				continue;
			}
			
			// IPv6 reverse lookups and the DoH server's own name skip all filtering and go
			// straight to resolveQuery.
			if (request.qtype == Type.PTR && request.domain.endsWith(".ip6.arpa")) {
				logger.debug("RHr, Bypass ipv6 PTR, {}.", request.domain);
				resolveQuery(request);
				continue;
			}
			
			if (request.domain.equals(settings.dohDomain)) {
				logger.debug("RHr, Bypass DoH server domain, {}.", request.domain);
				resolveQuery(request);
				continue;
			}
			
			if (settings.isAdminDomain(request.domain)) {
				DnsQueryBuilder.redirect(request);
				logger.debug("RHr, Admin domain redirection for {}.", request.clientIp);
				continue;
			}
			
			// Relay clients get the block redirect with false, every other client gets it with
			// true.
			if (request.domain.startsWith("block.vendor.example")) {
				if (request.relay) {
					DnsQueryBuilder.replyRedirect(request, false);
					logger.debug("RHr, Domain redirection by block domain for NxRelay, {}.", request.clientIp);
					continue;
				}
				
				
				DnsQueryBuilder.replyRedirect(request, true);
				logger.debug("RHr, Domain redirection by block domain for {}.", request.clientIp);
				continue;
			}
			
			if (request.domain.startsWith("nslookup.vendor.example")) {
				DnsQueryBuilder.replyRedirect(request, true);
				logger.debug("RHr, Domain redirection by nslookup domain for {}.", request.clientIp);
				continue;
			}
			
			if (request.domain.startsWith("home.home-vendor.example")) {
				DnsQueryBuilder.replyRedirect(request, true);
				logger.debug("RHr, Domain redirection by NXHOME_DOMAIN for {}.", request.clientIp);
				continue;
			}
			
			if (request.domain.startsWith("auto-switch-")) {
				if (autoSwitch.sendUserAgent && request.domain.equals(autoSwitch.adDomain)) {
					DnsQueryBuilder.replyIp(request, "127.100.100.100");
					logger.debug("RHr, NxProxy auto-switch domain found, domain = {}, cltIp = {}.", request.domain, request.clientIp);
				} else {
					DnsQueryBuilder.replyIp(request, "127.100.100.1");
					logger.debug("RHr, Invalid auto-switch domain found, domain = {}, cltIp = {}.", request.domain, request.clientIp);
				}
				continue;
			}
			
			// PTR queries for the server's own names get NXDOMAIN unless allowPtrForServerIp is
			// set.
			if (request.qtype == Type.PTR && !serverConfig.allowPtrForServerIp && localAddresses.isSelfDomain(request.domain)) {
				logger.debug("RHr, Drop PTR query for myself, {}.", request.domain);
				DnsQueryBuilder.replyNx(request);
				continue;
			}
			
			if (settings.isLoginDomain(request.domain)) {
				DnsQueryBuilder.replyRedirect(request, true);
				logger.debug("RHr, Login redirection by login domain for {}.", request.clientIp);
				continue;
			}
			
			// The session is removed before the reply is sent, so the redirect is answered for a
			// client that is already logged out.
			if (request.domain.startsWith("logout.signal.vendor.example") || settings.isLogoutDomain(request.domain)) {
				logoutUser(request.clientIp);

				DnsQueryBuilder.replyRedirect(request, true);
				logger.debug("RHr, Logout signal for {}.", request.clientIp);
				continue;
			}
			
			// The redirect reply is sent whether or not handleVxLogon created or found a session.
			if (settings.useVxLogon && settings.isVxLogonDomain(request.domain)) {
				handleVxLogon(request.clientIp, request.domain);
				
				DnsQueryBuilder.replyRedirect(request, true);
				logger.debug("RHr, VxLogon logon signal for {}.", request.clientIp);
				continue;
			}

			if (request.domain.startsWith("version.signal.vendor.example")) {
				DnsQueryBuilder.replyVersion(request);
				logger.debug("RHr, Version signal for {}.", request.clientIp);
				continue;
			}
			
			// Relay requests skip local and conditional resolvers. For others the local resolver
			// is tried first, and either one sends asynchronously, bypassing the client filter and
			// all policy checks.
			Resolver resolver;
			if (! request.relay) {
				resolver = localResolver.getResolver(request.domain);
				if (resolver != null) {
					request.forwarded = true;
					logger.debug("RHr, Local domain = {}.", request.domain);
					resolver.sendAsync(request.queryMessage, request);
					continue;
				}
				
				resolver = conditionalForwarder.getResolver(request.domain);
				if (resolver != null) {
					request.forwarded = true;
					logger.debug("RHr, Conditional forwarding rule found for domain = {}.", request.domain);
					resolver.sendAsync(request.queryMessage, request);
					continue;
				}
			}
			
			// Filtered or excluded clients bypass user lookup and every policy check, but remain
			// subject to the steps above.
			if (clientFilter.isFilteredClient(request.clientIp) || ipExclusions.isExcluded(request.clientIp)) {
				logger.debug("RHr, Bypass All, {} - {}.", request.clientIp, request.domain);
				resolveQuery(request);
				continue;
			}
			
			if (request.domain.startsWith("use-application-dns.net")) {
				logger.debug("RHr, 0.0.0.0 to DOH, {} - {}.", request.clientIp, request.domain);
				DnsQueryBuilder.redirect(request, "0.0.0.0", 3600);
				continue;
			}
			
			// HTTPS record queries are refused only here, after the bypass branches above, so
			// excluded clients and local or conditional domains still get them resolved.
			if (request.qtype == Type.HTTPS) {
				logger.debug("RHr, REFUESD to Type 65, {} - {}.", request.clientIp, request.domain);
				DnsQueryBuilder.replyRefused(request);
				continue;
			}
			
			// A total-bypass rule resolves without filtering. Names without a dot get NXDOMAIN
			// when dropHostnameWithoutDomain is set and the rule is not bypassed, and
			// whitelistDrop rules also get NXDOMAIN.
			DomainRule rule = domainRules.getRule(request.domain);
			if (rule.isTotalBypass()) {
				logger.debug("RHr, Total bypass for {}.", request.domain);
				resolveQuery(request);
				continue;
			} else if (!rule.isBypassed() && serverConfig.dropHostnameWithoutDomain && request.domain.indexOf('.') == -1) {
				logger.debug("RHr, Drop packet for hostname without domain {}.", request.domain);
				DnsQueryBuilder.replyNx(request);
				continue;
			} else if (rule.whitelistDrop) {
				logger.debug("RHr, Drop packet by whitelist for {}.", request.domain);
				DnsQueryBuilder.replyNx(request);
				continue;
			}
			
			if (!settings.enableLogin && (request.fromRemote || request.remoteUser)) {
				DnsQueryBuilder.replyIp(request, "127.100.100.1");
				logger.warn("RHr, Login disabled for remote user! client IP = {}.", request.clientIp);
				continue;
			}
			
			// With the queue full, non-address queries are dropped silently unless the domain's
			// rule sets bypassFilter.
			if (!rule.bypassFilter && requestQueue.isFull() && request.qtype != Type.A && request.qtype != Type.AAAA) {
				logger.debug("RHr, Queue full drop for {}, {}.", request.domain, request.qtype);
				continue;
			}
			
			// Remote users must be identified first; signal domains are then answered directly,
			// and any other domain continues to filtering with the found user.
			if (settings.enableLogin && request.remoteUser) {
				if (!findRemoteUser(request)) {
					logger.debug("RHr, Remote login failed from {}.", request.clientIp);
					DnsQueryBuilder.replyIp(request, "127.100.100.1");
					continue;
				}
				
				if (request.domain.equals("ping.signal.vendor.example")) {
					DnsQueryBuilder.replyIp(request, "127.100.100.100");
					statsRecorder.logSignal(request);
					continue;
				}
				
				// The client is registered with the zone lookup before the static-IP test, so
				// static users are registered as well.
				if (request.domain.equals("ipupdate.signal.vendor.example")) {
					zoneLookup.registerClient(request.clientIp, request.sourceIp);
					if (userDirectory.isStaticIpUser(request.clientIp)) {
						DnsQueryBuilder.replyIp(request, "127.100.100.2");
						logger.error("RHr, IPUPDATE signal from a static IP user found! - {}.", request.clientIp);
					} else {
						DnsQueryBuilder.replyIp(request, "127.100.100.100");
						userDirectory.findUserByIpAndToken(request.clientIp, request.sourceIp);
						// The update is logged only when the current minute is 4, 9, 14 and so on
						// (minute % 5 == 4), thinning these periodic signals to one logging minute
						// in five.
						if (StringUtils.toInt(DateUtil.format("mm")) % 5 == 4) {
							statsRecorder.logSignal(request);
						}
					}
					continue;
				}
				
				if (request.domain.equals("start.signal.vendor.example") || request.domain.equals("stop.signal.vendor.example") || request.domain.equals("switch.signal.vendor.example")) {
					DnsQueryBuilder.replyIp(request, "127.100.100.100");
					statsRecorder.logSignal(request);
					continue;
				}
				
				if (request.domain.endsWith("applog.signal.vendor.example")) {
					DnsQueryBuilder.replyIp(request, "127.100.100.100");
					statsRecorder.logAppLog(request);
					workerStats.recordAppLog();
					continue;
				}
				
				if (request.domain.endsWith("proxylog.signal.vendor.example")) {
					DnsQueryBuilder.replyIp(request, "127.100.100.100");
					// A proxy log is converted to a request and stored with the request errors,
					// alongside enforced blocks.
					DnsRequest proxyRequest = statsRecorder.toProxyRequest(request);
					blockRecorder.addRequestError(proxyRequest);
					workerStats.recordProxyLog();
					continue;
				}
			} else if (settings.enableLogin && !request.remoteUser) {
				if (StringUtils.isNotEmpty(request.relayUname)) {
					UserInfo unameUser = userDirectory.findUserByVx(request.clientIp, request.relayUname);
					if (unameUser != null) {
						logger.debug("RequestHandler.run, User found by relayUname, uname = {}, ip = {}.", request.relayUname, request.clientIp);
						request.user = unameUser;
					}
				}

				// With DHCP on, a user not found by relay name is looked up by lease MAC first,
				// then by lease hostname. The plain client IP lookup below applies only if both miss.
				if (request.user == null && dhcpConfig.runDhcp) {
					LeasedIp leasedIp = dhcpLeases.findLeasedIp(request.clientIp);
					if (leasedIp != null) {
						logger.debug("RequestHandler.run, DHCP leased IP found, " + leasedIp.toString());
						request.user = userDirectory.findUserByLeaseName(leasedIp.mac);
						if (request.user != null) {
							logger.debug("RequestHandler.run, Found user by MAC, " + request.user.toString());
						}
						if (request.user == null) {
							request.user = userDirectory.findUserByLeaseName(leasedIp.hostname);
							if (request.user != null) {
								logger.debug("RequestHandler.run, Found user by hostname, " + request.user.toString());
							}
						}
					}
				}
				
				if (request.user == null) {
					request.user = userDirectory.findUserByIp(request.clientIp);
					if (request.user != null) {
						logger.debug("RequestHandler.run, Found user by userDic.findByIp, " + request.user.toString());
					}
				}
				
				// An unidentified user still gets AD domains forwarded. For other domains, unless
				// the rule is whitelisted: relay clients are blocked and recorded, a down master
				// with masterDownRedirectOff resolves unfiltered, address queries get the login
				// redirect unless disabled, and everything else goes to blockLogin.
				if (request.user == null) {
						resolver = adResolver.getResolver(request.domain);
						if (resolver != null) {
							request.forwarded = true;
							logger.debug("RHr, AD domain #1, {}.", request.domain);
							resolver.sendAsync(request.queryMessage, request);
							continue;
						}

						if (!rule.whitelisted) {
							if (request.relay) {
								logger.debug("RHr, Anonymous user from {} has been blocked.", request.clientIp);
								request.rcode = ReasonCatalog.UNKNOWN_USER;
								request.reason = ReasonCatalog.describe(request.rcode);
								blockRecorder.addRequestError(request);
								DnsQueryBuilder.replyRedirect(request, false);
								continue;
							} else if (settings.masterDownRedirectOff && masterNode.masterDown) {
								logger.debug("RHr, Login redireciton disabled as master node down, {}.", request.clientIp);
								resolveQuery(request);
								continue;
							} else if (!settings.disableLoginRedirection && (request.qtype == Type.A || request.qtype == Type.AAAA)) {
								logger.debug("RHr, Login redirection for {}.", request.clientIp);
								DnsQueryBuilder.replyRedirect(request, true);
								loginFlow.startLoginRedirect();
								continue;
							} else {
								// No reply is sent on this branch.
								loginFlow.blockLogin();
								continue; 
							}
						}

						
						// A whitelisted domain lets an anonymous client continue; it receives the
						// default user below.
						logger.debug("RHr, Bypass authentication by whitelist for {}.", request.domain);
					}
				}
			
			// With aQueryOnly, non-address queries skip filtering. This comes after user lookup,
			// so the anonymous-user handling above has already taken place.
			if (settings.aQueryOnly && (request.qtype != Type.A && request.qtype != Type.AAAA)) {
				logger.debug("RHr, Bypass filtering by aQueryOnly, cltIp = {}, domain = {}, type = {}.", request.clientIp, request.domain, request.qtype);
				resolveQuery(request);
				continue;
			}
			
			// From here on request.user is never null, since the policy and license steps below
			// dereference it.
			if (request.user == null) {
				request.assignDefaultUser();
			}
			
			// isUserOverflow here calls the license registration methods, and checkAccess calls it
			// again for the same request.
			if (request.qtype != Type.PTR && !isUserOverflow(request)) {
				request.categories = categoryLookup.getCategories(request.domain, request.qtype);
			}
			
			request.categoryName = categoryNames.getNames(request.categories);
			request.noCategories = request.categories.isEmpty();
			// The random-domain check runs only for uncategorised domains when the classifier is
			// enabled and blacklistType is 5.
			if (request.categories.isEmpty() && classifier.enabled && settings.blacklistType == 5) {
				randomDomainDetect.checkRandomDomain(request.domain, request.clientIp, 15, false);
			}

			// The first id selects the policy and the second feeds groupLookup.getRemainingTime.
			// Without a policy the request is dropped unanswered, except in blacklistType 8, where
			// the default policy is used instead.
			int[] policyIds = request.user.getPolicyIds(settings.policyMode);
			request.policy = policyStore.getPolicy(policyIds[0]);
			if (request.policy == null) {
				if (settings.blacklistType != 8) {
					logger.error("RHr, No policy for {}.", request.user.username);
					continue;
				} else {
					logger.warn("RHr, You can't have more than 3 policies with Globlist!");
					request.policy = policyStore.getPolicy(UserInfo.DEFAULT_POLICY_ID);
				}
			}

			request.setRemainingTime(groupLookup.getRemainingTime(policyIds[1]));
			// reportBlock starts from the policy's log-only flag. The expiry branch forces it to
			// false, so expired users always get the block redirect. An expireTime of 0 or less
			// means no expiry.
			request.reportBlock = request.policy.logOnly;
			if (request.user.expireTime > 0 && DateUtil.now() > request.user.expireTime) {
				logger.info("RHr, Expired user, {}.", request.domain);
				request.rcode = 11;
				request.reason = ReasonCatalog.describe(request.rcode) + ", " + DateUtil.format("yyyy-MM-dd HH:mm", request.user.expireTime);
				request.reportBlock = false;
				request.blocked = true;
			}

			// checkAccess is skipped for expired users, so license counting and rule-based log
			// bypass do not happen for them.
			if (!request.blocked && !checkAccess(request, rule)) {
				request.blocked = true;
			}
		
			// Only enforced blocks are recorded; log-only blocks are answered normally and appear
			// only in the request log.
			if (request.blocked && !request.reportBlock) {
				blockRecorder.addRequestError(request);
			}
			
			respondToClient(request);
			
			// bypassLog, set by checkAccess from log-bypass rules, suppresses both the request
			// record and the worker statistics.
			if (!request.bypassLog) {
				statsRecorder.logRequest(request);
				workerStats.recordRequest(request);
			}
		}
		logger.info("RHr, I am retiring.., RH #{}.", index);
	}
}
