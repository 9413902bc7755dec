/*
 * Runs as a background thread that keeps pulling DNS zones from the servers listed in the
 * zone_transfer table, then answers queries from the zones it holds. Each pass of run calls
 * transferZones. That method reads the distinct (domain, ip) pairs, requests an incremental
 * transfer for each, and passes every zone received to addZone. addZone keeps one zone per origin,
 * favouring the higher SOA serial. fillAnswer and resolveSuffixed read the shared zone list under
 * the same lock that addZone takes, so lookups never see a half-updated list.
 */
package nxd.zone;

import java.util.ArrayList;
import java.util.List;

import admin.DbPool;
import app.dns.handler.DnsRequest;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Type;
import org.xbill.DNS.Zone;
import org.xbill.DNS.ZoneTransferIn;

public class ZoneTransferRunner extends Thread {

	private static ZoneTransferRunner instance = null;

	private Logger logger = null;
	private DbPool dbPool = null;
	/**
	 * Holds at most one zone per origin; the order of the list decides which zone answers first.
	 */
	private List<Zone> zones = null;
	private List<String> suffixes = null;

	private ZoneTransferRunner() {
		setName("ZoneTransfer");
		logger = LoggerFactory.getLogger(getClass());
		dbPool = DbPool.getInstance();
		zones = new ArrayList<>();
		suffixes = new ArrayList<>();
	}

	public static ZoneTransferRunner getInstance() {
		if (instance == null) {
			instance = new ZoneTransferRunner();
		}
		return instance;
	}

	/**
	 * The first zone is added without reading its SOA. Later zones replace an entry with the same
	 * origin only when their serial is strictly higher, so an equal or older serial is dropped.
	 */
	private synchronized void addZone(Zone zone) {
		if (zones.isEmpty()) {
			zones.add(zone);
			return;
		}
		Zone target = null;
		long targetSerial = 0;
		Name newName;
		long newSerial;
		try {
			newName = zone.getOrigin();
			newSerial = zone.getSOA().getSerial();
		} catch (Exception ex) {
			logger.error("ZTcRZ, {}", ex);
			return;
		}
		for (Zone oldZone : zones) {
			Name oldName = oldZone.getOrigin();
			long oldSerial = oldZone.getSOA().getSerial();
			if (newName.equals(oldName)) { //zone with the same origin is found
				if (newSerial > oldSerial) {
					// Returning right after the remove ends the loop, so the list is not iterated
					// again after it has changed.
					zones.remove(oldZone);
					zones.add(zone);
				}
				return;
			}
		}
		zones.add(zone);
	}

	private List<String[]> loadTransferTargets() {
		List<String[]> list = new ArrayList<>();
		String fmt = "select %s from %s";
		// The group by turns duplicate rows into a single transfer per (domain, ip) pair.
		String sql = String.format(fmt, "domain, ip", "zone_transfer group by domain, ip");
		try (Database db = dbPool.getDb(); RowSet rs = db.openRowSet(sql)) {
			while (rs.next()) {
				String domain = rs.getString("domain");
				String ip = rs.getString("ip");
				list.add(new String[]{domain, ip});
			}
		}
		return list;
	}

	/**
	 * Not synchronized; only addZone takes the lock, so a slow transfer does not hold up
	 * fillAnswer. A failure for one target is logged and does not stop the others.
	 */
	public final void transferZones() {
		List<String[]> targets = loadTransferTargets();
		String domain, ip;

		for (String[] target: targets) {
			domain = target[0];
			ip = target[1];
			logger.debug("ZTuZ, {}, {}", domain, ip);
			try {
				Name name = new Name(domain + ".");
				// Serial 0 with fallback set to true asks for the whole zone, and falls back to a
				// full transfer if the server does not do incremental ones.
				ZoneTransferIn zti = ZoneTransferIn.newIXFR(name, 0, true, ip, null);
				zti.setTimeout(6);
				addZone(new Zone(zti));
			} catch (Exception ex) {
				logger.error("ZTuZ, {}, {}, {}",
					ex.toString(), domain, ip);
			}
		}
	}

	/**
	 * The first zone in list order with a non-empty answer wins; later zones are not consulted.
	 */
	private List<RRset> findAnswers(Name qName, int qType) {
		SetResponse sr;
		List<RRset> rrsets;
		for (Zone zone: zones) {
			sr = zone.findRecords(qName, qType);
			if (sr == null) {
				continue;
			}
			rrsets = sr.answers();
			if (rrsets == null) {
				continue;
			}
			if (rrsets.size() <= 0) {
				continue;
			}
			return rrsets;
		}
		return null;
	}

	private RRset findExactMatch(Name qName, int qType) {
		RRset rrset = null;
		for (Zone zone : zones) {
			rrset = zone.findExactMatch(qName, qType);
			if (rrset == null) {
				continue;
			}
			return rrset;
		}
		return null;
	}

	/**
	 * Returns null when no zone is held or no zone has an answer, so the caller can tell "not
	 * ours" apart from a reply.
	 */
	public synchronized Message fillAnswer(DnsRequest dnsObj) {
		if (zones.isEmpty()) {
			return null;
		}
		Message m = null;
		try {
			Record qry = dnsObj.queryMessage.getQuestion();
			Name qName = qry.getName();
			int qType = qry.getType();
			
			List<RRset> rrsets = findAnswers(qName, qType);
			if (rrsets == null) {
				return null;
			}
			// The answers go into a new reply to the request's question; a failure part way gives
			// no answer.
			Message reply = new Message(dnsObj.queryMessage.getHeader().getID());
			reply.addRecord(qry, Section.QUESTION);
			for (RRset rrset: rrsets) {
				for (Record r: rrset.rrs()) {
					reply.addRecord(r, Section.ANSWER);
				}
			}
			// The reply reuses the query ID so the client can match it, sets QR to mark it as a
			// response, and echoes RD only when the query asked for recursion.
			reply.getHeader().setRcode(Rcode.NOERROR);
			reply.getHeader().setFlag(Flags.QR);
			if (dnsObj.queryMessage.getHeader().getFlag(Flags.RD)) {
				reply.getHeader().setFlag(Flags.RD);
			}
			m = reply;
		} catch (Exception e) {
			//no answer
		}
		return m;
	}

	/**
	 * Tries domain + "." + suffix for each suffix in order, looking only for an exact A record. It
	 * returns the address of the first match, or null if none match or no suffixes are set.
	 */
	public synchronized String resolveSuffixed(String domain) {
		if (suffixes.isEmpty()) {
			return null;
		}
		for (String suffix: suffixes) {
			try {
				String name = domain + "." + suffix + ".";
				RRset rrset = findExactMatch(new Name(name), Type.A);
				if (rrset == null) {
					// No A record under this suffix: the next suffix is tried.
					continue;
				}
				return rrset.first().toString().replaceFirst(".+\\s+", "").trim();
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	public void run() {
		// Each pass transfers every target again, so changes on the servers show up after the next
		// pass and pause.
		while (true) {
			transferZones();
			StringUtils.sleep(5000);
		}
	}

	public static void testTransfer(String domain, String msrAddr) throws Exception {
		Name name = new Name(domain + ".");
		ZoneTransferIn zti = ZoneTransferIn.newIXFR(name, 0, true, msrAddr, null);
		zti.setTimeout(6);
		Zone zone = new Zone(zti);
	}

	public static void main(String[] args) {
		ZoneTransferRunner runner = new ZoneTransferRunner();
		runner.start();
	}
}
