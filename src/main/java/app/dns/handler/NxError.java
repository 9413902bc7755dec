/*
 * Holds one blocked-request error: the domain, user, client, policy, category, group and reason
 * text, plus a creation timestamp. It is built from a DnsRequest, made as a master-down
 * placeholder, or rebuilt from a pipe-separated line. toLine writes seven fields and parse reads
 * them back. The timestamp is not part of the line, so a parsed error gets the time of parsing.
 */
package app.dns.handler;

import dbutil.lib.DateUtil;
import dbutil.lib.StringUtils;

public class NxError {
	public String keyword = "";
	public String domain = "";
	public String userName = "";
	public String clientIp = "";
	public String policyName = "";
	public String categoryLine = "";
	public String groupLine = "";
	public String reasonDetail = "";
	public int timestamp = 0;
	
	public NxError() {
		timestamp = DateUtil.now();
	}
	
	/**
	 * ip, not the request's client address, goes into clientIp and keyword, which lets LastError
	 * file a copy under a relay's address.
	 */
	public NxError(DnsRequest dnsObj, String ip) {
		this();
		domain = dnsObj.domain;
		userName = dnsObj.getUserName();
		clientIp = ip;
		if (dnsObj.policy != null) {
			policyName = dnsObj.policy.policyName;
		}
		if (dnsObj.user != null) {
			groupLine = dnsObj.user.getLine();
		}
		// The category name goes through StringUtils.toText before it is stored, so the request's
		// raw value is not kept as is.
		categoryLine = StringUtils.toText(dnsObj.categoryName);
		reasonDetail = dnsObj.reason;
		keyword = String.format("%s,%s", clientIp, domain);
	}
	
	public NxError(DnsRequest dnsObj) {
		this(dnsObj, dnsObj.clientIp);
	}
	
	public String toLine() {
		String fmt = "%s|%s|%s|%s|%s|%s|%s";
		return String.format(fmt, 
			domain, userName, clientIp, policyName, categoryLine, groupLine, 
			reasonDetail
		);
	}
	
	public static NxError createMasterDown(String clientIp, String domain) {
		NxError e = new NxError();
		e.domain = domain;
		e.clientIp = clientIp;
		
		e.reasonDetail = ReasonCatalog.describe(ReasonCatalog.MASTER_DOWN);
		return e;
	}
	
	/**
	 * Needs exactly the seven fields of toLine, or it returns null. A field containing "|" changes
	 * the count. Java's split also drops trailing empty fields, so a line whose reason is empty
	 * gives six parts and null.
	 */
	public static NxError parse(String errLine) {
		String[] a = errLine.split("\\|");
		if (a.length != 7) {
			return null;
		}
		NxError e = new NxError();
		e.domain = a[0];
		e.userName = a[1];
		e.clientIp = a[2];
		e.policyName = a[3];
		e.categoryLine = a[4];
		e.groupLine = a[5];
		e.reasonDetail = a[6];
		// keyword is rebuilt because it is not part of the line.
		e.keyword = String.format("%s,%s", e.clientIp, e.domain);
		return e;
	}
	
	@Override
	public String toString() {
		String fmt = "NxError{kw=%s, domain=%s, uname=%s, cltIp=%s, policyName=%s, "
			+ "catnameLine=%s, grpLine=%s, reasonDetail=%s, timestamp=%d}";
		return String.format(fmt, 
			keyword, 
			domain, userName, clientIp, policyName, categoryLine, groupLine, 
			reasonDetail, timestamp
		);
	}
}
