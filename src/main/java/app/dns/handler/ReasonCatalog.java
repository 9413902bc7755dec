/*
 * Defines the numeric reason codes for blocked requests and turns a code into display text.
 * NxError uses describe for its master-down reason, and RandomDomainDetect takes
 * BLOCKED_BY_ADMIN_ALT as its block reason.
 */
package app.dns.handler;

public class ReasonCatalog {

	public static final int NONE = 0;
	public static final int BLOCKED_BY_ADMIN = 1;
	public static final int BLOCK_ALL = 2;
	public static final int BLOCKED_BY_CATEGORY = 3;
	public static final int UNCLASSIFIED = 4;
	public static final int UNKNOWN_USER = 5;
	public static final int SCREEN_TIME = 8;
	public static final int EXPIRED_USER = 11;
	public static final int BLOCKED_BY_ADMIN_ALT = 15;
	public static final int DATA_CAP = 16;
	public static final int TOO_MANY_USERS = 17;
	public static final int TOO_MANY_REQUESTS = 22;
	public static final int BLOCK_TIME = 23;
	public static final int BLOCKED_BY_SYSTEM = 24;
	public static final int CNAME_CLOAKING = 25;
	public static final int PENDING = 100;
	public static final int BLOCKED_APPLICATION = 121;
	public static final int BLOCKED_BY_PROXY = 122;
	public static final int INVALID_LICENSE = 123;
	public static final int MASTER_DOWN = 124;
	public static final int UNSPECIFIED = 99;

	/**
	 * Codes without a case fall to "Unknown"; this includes PENDING (100), UNSPECIFIED (99) and
	 * unlisted numbers such as 6. NONE gives the empty string. BLOCKED_BY_ADMIN and
	 * BLOCKED_BY_ADMIN_ALT share the same text, so the text cannot be turned back into a single
	 * code.
	 */
	public static String describe(int reason) {
		switch (reason) {
			case NONE:
				return "";
			case BLOCKED_BY_ADMIN:
				return "Blocked by admin";
			case BLOCK_ALL:
				return "Block all";
			case BLOCKED_BY_CATEGORY:
				return "Blocked by category";
			case UNCLASSIFIED:
				return "Unclassified";
			case UNKNOWN_USER:
				return "Unknown user";
			case SCREEN_TIME:
				return "Screen time";
			case EXPIRED_USER:
				return "Expired user";
			case BLOCKED_BY_ADMIN_ALT:
				return "Blocked by admin";
			case DATA_CAP:
				return "Data cap";
			case TOO_MANY_USERS:
				return "Too many users for license";
			case TOO_MANY_REQUESTS:
				return "Too many requests for license";
			case BLOCK_TIME:
				return "Block time";
			case BLOCKED_BY_SYSTEM:
				return "Blocked by system";
			case CNAME_CLOAKING:
				return "CNAME cloacking";
			case BLOCKED_APPLICATION:
				return "Blocked application";
			case BLOCKED_BY_PROXY:
				return "Blocked by proxy";
			case INVALID_LICENSE:
				return "Invalid license";
			case MASTER_DOWN:
				return "Master down";
			default:
				return "Unknown";
		}
	}
}
