/*
 * Records the most recent error for each pair of client IP and domain, so it can be looked up
 * later by that pair. Errors come from local DNS requests or from other nodes. In cluster mode,
 * each locally added error is sent to peers through UdpPinger. A local miss is asked of the peers,
 * and any answer is cached. One shared instance, created lazily, holds the map for the whole
 * process.
 */
package app.dns.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import admin.AppConfig;
import nxd.net.UdpPinger;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Last error per client and domain
 */
public class LastError {
	
	private static LastError instance = null;
	
	private Logger logger = null;
	private AppConfig settings = null;
	/**
	 * Keyed by NxError.keyword, "clientIp,domain", so a newer error for the same pair replaces the
	 * older one.
	 */
	private Map<String, NxError> errors = null;
		
	private LastError() {
		logger = LoggerFactory.getLogger(getClass());
		settings = AppConfig.getInstance();
		errors = new ConcurrentHashMap<>();
	}
	
	//---< public static >-------------------------------------------------------
	
	public static synchronized LastError getInstance() {
		if (instance == null) {
			instance = new LastError();
		}
		return instance;
	}
	
	//---< public >--------------------------------------------------------------
	
	public void addRequestError(DnsRequest dnsObj) {
		// The first entry is keyed by the request's own client IP.
		NxError e = new NxError(dnsObj);
		errors.put(e.keyword, e);
		if (settings.clusterMode) {
			UdpPinger.getInstance().sendError(e);
		}
		logger.debug("LastError.add, Adding error from request, {}", e.toString());
		
		//add one more if nxrelay is used (key by nxrelay ip)
		if (StringUtils.isNotEmpty(dnsObj.nxRelay)) {
			// A second copy keyed by the relay address lets lookups made with the relay's IP find
			// the same error.
			e = new NxError(dnsObj, dnsObj.nxRelay);
			errors.put(e.keyword, e);
			if (settings.clusterMode) {
				UdpPinger.getInstance().sendError(e);
			}
			logger.debug("LastError.add, Adding one more error for NxRelay, {}", e.toString());
		}
	}
	
	/**
	 * Stored only, never forwarded through UdpPinger, so errors received from peers are not sent
	 * back out.
	 */
	public void addNodeError(NxError error) {
		errors.put(error.keyword, error);
		logger.debug("LastError.add, Adding error from a node, {}", error.toString());
	}
	
	public NxError getError(String clientIp, String domain) {
		String keyword = String.format("%s,%s", clientIp, domain);
		NxError e = errors.get(keyword);
		
		if (e == null && settings.clusterMode) { //not found locally, ask UdpPinger
			e = UdpPinger.getInstance().fetchError(clientIp, domain);
			if (e != null) {
				addNodeError(e);
			}
		}
		return e;
	}
	
	public void clear() {
		errors.clear();
	}
	
	public void printAll() {
		System.out.println("[LastError]");
		// Printing from a copy lets other threads keep adding or clearing entries while the loop
		// runs.
		Map<String, NxError> snapshot = new ConcurrentHashMap<>();
		snapshot.putAll(errors);
		for (NxError error: snapshot.values()) {
			if (error == null) {
				continue;
			}
			System.out.println(error);
		}
		System.out.println("");
	}
}
