/*
 * Reads and writes the DNS settings in dns_setup and checks DoH servers. selectOne maps every
 * column into a DnsSetupData, then adds live cache sizes reported by the running service through
 * SystemCommand. update sanitizes the data, validates the upstream servers, writes every column in
 * one statement, and asks the service to reload dns_setup. testDohServer blocks on a single test
 * query and reports whether it got an answer.
 */
package nxd.dao;

import nxd.data.DnsSetupData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class DnsSetupDao extends FirstDao {
	// DNS
	private boolean checkParams(DnsSetupData data) {
		// Only the first upstream server is required; the second and third are checked only when
		// non-empty.
		if (!ParamTest.isValidUpstreamDnsServer(data.upstreamDns1)) {
			logger.error("DSDcP, Invalid IP address for Upstream DNS server #1!");
			return false;
		}
		if (StringUtils.isNotEmpty(data.upstreamDns2)) {
			if (!ParamTest.isValidUpstreamDnsServer(data.upstreamDns2)) {
				logger.error("DSDcP, Invalid IP address for Upstream DNS server #2!");
				return false;
			}
		}
		if (StringUtils.isNotEmpty(data.upstreamDns3)) {
			if (!ParamTest.isValidUpstreamDnsServer(data.upstreamDns3)) {
				logger.error("DSDcP, Invalid IP address for Upstream DNS server #3!");
				return false;
			}
		}
		
		return true;
	}
	
	public DnsSetupData selectOne() {
		DnsSetupData data = new DnsSetupData();
		
		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet("select * from dns_setup");
		
		data.upstreamDns1 = rs.getString("upstream_dns1");
		data.upstreamDns2 = rs.getString("upstream_dns2");
		data.upstreamDns3 = rs.getString("upstream_dns3");
		data.upstreamTimeout = rs.getInt("upstream_timeout");
		// Boolean settings are stored as strings: str2bool reads them here, and update writes most
		// of them back through bool2str.
		data.upstreamLoadBalance = rs.str2bool("upstream_load_balance");
		data.respCacheSize = rs.getInt("resp_cache_size");
		data.usePersistentCache = rs.str2bool("use_persistent_cache");
		data.useNegativeCache = rs.str2bool("use_negative_cache");
		data.minimalResponses = rs.str2bool("minimal_responses");
		data.minCacheTtl = rs.getInt("min_cache_ttl");
		data.blockCacheTtl = rs.getInt("block_cache_ttl");
		
		data.localDns = rs.getString("local_dns");
		data.localDomain = rs.getString("local_domain");
		data.localTimeout = rs.getInt("local_timeout");
		data.localLoadBalance = rs.str2bool("local_load_balance");
		data.useLocalDns = rs.str2bool("use_local_dns");
		
		data.dynamicDnsDomain = rs.getString("dynamic_dns_domain");
		data.dynamicDnsTtl = rs.getInt("dynamic_dns_ttl");
		data.enableDynamicDns = rs.str2bool("enable_dynamic_dns");
		
		data.dropAttackRequestByDomain = rs.str2bool("drop_attack_request_by_domain");
		data.dropAttackRequestByIp = rs.str2bool("drop_attack_request_by_ip");
		data.dropHostnameWithoutDomain = rs.str2bool("drop_hostname_without_domain");
		data.dropPtrForPrivateIp = rs.str2bool("drop_ptr_for_private_ip");
		data.allowPtrForServerIp = rs.str2bool("allow_ptr_for_server_ip");
		
		data.httpsDnsType = rs.getInt("https_dns_type");
		data.httpsDnsTimeout = rs.getInt("https_dns_timeout");
		data.httpsDnsUrl = rs.getString("https_dns_url");
		data.failsafeWithUdp53 = rs.str2bool("failsafe_with_udp53");
		data.useHttpsDns= rs.str2bool("use_https_dns");
		
		data.allowedRequestType = rs.getString("allowed_request_type");
		data.blockedRequestType = rs.getString("blocked_request_type");
		
		rs.close();
		db.close();
		
		// Get cache size
		String res = SystemCommand.getCacheSize();
		if (res == null) {
			logger.error("DnsSetup.selectOne, Local TCP connection failed!");
			return data;
		}
		
		// For example, "120|30|5" gives in-memory 120, persistent 30 and negative 5. Extra fields
		// are ignored, and fewer than three leaves all three sizes unset.
		String[] sizes = res.split("\\|");
		if (sizes.length >= 3) {
			data.inMemoryCacheSize = StringUtils.toInt(sizes[0]);
			data.persistentCacheSize = StringUtils.toInt(sizes[1]);
			data.negativeCacheSize = StringUtils.toInt(sizes[2]);
		}
		
		return data;
	}
	
	public boolean update(DnsSetupData data) {
		data.sanitize();
		if (!checkParams(data))
			return false;
		
		// Database
		Database db = DaoUtil.getDbConfig();
		// The statement has no where clause, so every row in dns_setup receives these values.
		String sql = "update dns_setup set";
		sql += " upstream_dns1 = ?, upstream_dns2 = ?, upstream_dns3 = ?, upstream_timeout = ?, upstream_load_balance = ?";
		sql += ", resp_cache_size = ?, use_persistent_cache = ?, use_negative_cache = ?, minimal_responses = ?";
		sql += ", dynamic_dns_domain = ?, dynamic_dns_ttl = ?, enable_dynamic_dns = ?";
		sql += ", local_dns = ?, local_domain = ?, local_timeout = ?, local_load_balance = ?, use_local_dns = ?";
		sql += ", drop_attack_request_by_domain = ?, drop_attack_request_by_ip = ?";
		sql += ", drop_hostname_without_domain = ?, drop_ptr_for_private_ip = ?, allow_ptr_for_server_ip = ?";
		sql += ", https_dns_type = ?, https_dns_timeout = ?, https_dns_url = ?, failsafe_with_udp53 = ?, use_https_dns = ?";
		sql += ", min_cache_ttl = ?, block_cache_ttl = ?, allowed_request_type = ?, blocked_request_type = ?";
		
		// The 31 values must follow the order of the 31 placeholders above. Adding a column means
		// inserting its value at the matching position in both lists.
		if (!db.updateThenClose(sql, new Object[]{data.upstreamDns1, data.upstreamDns2, data.upstreamDns3, data.upstreamTimeout,
				StringUtils.bool2str(data.upstreamLoadBalance),
				data.respCacheSize, data.usePersistentCache, data.useNegativeCache, data.minimalResponses, data.dynamicDnsDomain, data.dynamicDnsTtl,
				StringUtils.bool2str(data.enableDynamicDns), data.localDns, data.localDomain, data.localTimeout, 
				StringUtils.bool2str(data.localLoadBalance), StringUtils.bool2str(data.useLocalDns), 
				StringUtils.bool2str(data.dropAttackRequestByDomain), StringUtils.bool2str(data.dropAttackRequestByIp), 
				StringUtils.bool2str(data.dropHostnameWithoutDomain), StringUtils.bool2str(data.dropPtrForPrivateIp), 
				StringUtils.bool2str(data.allowPtrForServerIp), 
				data.httpsDnsType, data.httpsDnsTimeout, data.httpsDnsUrl, 
				StringUtils.bool2str(data.failsafeWithUdp53), StringUtils.bool2str(data.useHttpsDns), 
				data.minCacheTtl, data.blockCacheTtl, data.allowedRequestType, data.blockedRequestType})) {
			logger.error("DB error!");
			return false;
		}
		// Reached only after a successful write, so the service is not told to reload on failure.
		SystemCommand.reloadTable("dns_setup");
		return true;
	}
	
	/**
	 * Sends one A query for google.com. by POST with a timeout of 2 and waits for the result.
	 */
	public boolean testDohServer(String dohServer) {
		try {
			Name name = Name.fromString("google.com.");
			Record record = Record.newRecord(name, Type.A, DClass.IN);
			Message query = Message.newQuery(record);
			DohResolver resolver = new DohResolver(dohServer);
			resolver.setUsePost(true);
			resolver.setTimeout(2);
			// whenComplete only logs the outcome. A failed query makes get() throw, which lands in
			// the catch below and returns false.
			resolver.sendAsync(query).whenComplete((response, e) -> {
				if (e == null) {
					logger.info("DnsSetupDao.testDohServer, It worked. DoH server URL = {}", dohServer);
				} else {
					logger.error("DnsSetupDao.testDohServer, " + e.toString());
				}
			}).toCompletableFuture().get(); // get() is needed to wait for the completion
			
			// True means a response arrived; its contents are not inspected.
			return true;
		} catch(Exception e) {
			logger.error("DnsSetupDao.testDohServer, " + e.toString());
			return false;
		}
	}
}
