/*
 * Holds the current license in a process-wide singleton. It reads a serial from the license file
 * or, on a slave, from the master, decrypts it into a dash-separated line and parses the end date,
 * user limit and type from that line. Without a serial it builds a free license line from the
 * first-serial date and the configured blacklist type. Users and IPs are tracked in maps capped at
 * the user limit, with overflow maps for the excess, through synchronized methods. LicenseChecker
 * sets the block, upgrade and request-count state, and static helpers check a serial without
 * touching the instance.
 */
package admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxd.category.BuiltinCategoryList;
import nxd.category.DefaultCategoryList;
import nxd.net.MasterConnector;
import nxd.util.IpComparator;

import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManager {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static LicenseManager instance = null;

	private Logger logger = null;
	private AppConfig config = null;

	/**
	 * Passed to Crypto for every serial and uid decryption in this class.
	 */
	public static final String cipherKey = "Ccf6FJ585ptmUyQOcN9z/Q==";

	public static final int TYPE_1 = 1;
	public static final int TYPE_3 = 3;
	public static final int TYPE_DEFAULT = TYPE_1;

	/**
	 * Ceiling for maxUsers. A limit at or above it counts as unlimited, and joinKeys stops after
	 * about this many keys.
	 */
	private final int MAX_USERS_CAP = 100000;

	private String serial = "";
	private String licenseLine = "";
	private String endDate = "";
	private int maxUsers = 0;
	private String uid = "";
	private String systemId = "";
	private boolean freeLicense = false;
	private int licenseType = 0;

	/**
	 * Only the keys matter, since every value put is null, so each map acts as a set of names or
	 * addresses.
	 */
	private Map<String, Object> users = null;
	private Map<String, Object> overflowUsers = null;
	private Map<String, Object> ips = null;
	private Map<String, Object> overflowIps = null;

	private final int FREE_DAYS = 30;
	private final int EXTENDED_DAYS = 3650;
	private final String FREE_SERIAL_TAG = "NXFREE06";

	private final int DEFAULT_DAYS = 30;
	private final int FREE_USERS = 100000 / 10;
	private final int TYPE4_USERS = 50;
	private final int FULL_USERS = 100000 / 10;

	/**
	 * block sets this and unblock clears it; the first reason is kept until unblock runs.
	 */
	private boolean blocked = false;
	private boolean checked = false;
	private boolean upgraded = false;

	private long requestCount = 0;
	private String blockReason = "";

	private LicenseManager() {
		// initialize another singleton in constructor for later use
		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();

		users = new HashMap<String, Object>();
		overflowUsers = new HashMap<String, Object>();
		ips = new HashMap<String, Object>();
		overflowIps = new HashMap<String, Object>();

		resetFields();
	}// ()

	public static LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}// if

		return instance;
	}// getInstance()

	/**
	 * Re-reads everything from the serial. A higher new user limit clears the upgraded mark, and
	 * types 5 and 4 reload their category lists afterwards.
	 */
	public final void reload() {
		int prevMaxUsers = maxUsers;

		resetFields();

		if (getLicenseType() == 5) {
			BuiltinCategoryList.getInstance().load();
		} else if (getLicenseType() == 4) {
			DefaultCategoryList.getInstance().reload();
		}

		if (maxUsers > prevMaxUsers) {
			upgraded = false;
			logger.debug("LrL, License upgrade = {}.", getLicenseLine());
		}

		logger.debug("LrL, Reloaded serial = {}.", getLicenseLine());

	}// reload()

	/**
	 * licenseType is not cleared here, so a new line without a third field keeps the previous
	 * type.
	 */
	public final void resetFields() {
		licenseLine = "";
		endDate = "";
		maxUsers = 0;
		uid = "";
		systemId = "";
		freeLicense = false;

		decodeLicense();
		parseUidSystemId();
	}// resetFields()

	/**
	 * A non-blank license file wins. A slave with no file asks the master and saves the answer, so
	 * later reads find it locally.
	 */
	private String readSerial() {
		String serial = "";

		if (FileUtil.exists(AppPaths.LICENSE_FILE)) {
			serial = FileUtil.readFile(AppPaths.LICENSE_FILE).trim();
		}// if

		if (StringUtils.isNotBlank(serial)) {
			return serial;
		}// if

		if (config.isSlave) {
			String s = MasterConnector.getInstance().getSerial();

			if (StringUtils.isNotBlank(s)) {
				serial = s;
				saveLicenseFile(serial);
			}// if
		}// if

		return StringUtils.toSafeString(serial);
	}// readSerial()

	/**
	 * Expects at least two dash fields, endDate-maxUsers, with an optional third for the type; for
	 * example, yyyyMMdd-50-4 gives 50 users of type 4.
	 */
	public void parseLicense(String licLine) {
		licenseLine = licLine;

		String[] tmp = licenseLine.split("-");

		endDate = tmp[0];
		maxUsers = StringUtils.toInt(tmp[1]);

		if (tmp.length > 2) {
			licenseType = StringUtils.toInt(tmp[2]);
		}// if

		// Over-cap counts are clamped to 100,000, which isUnlimited then reports as unlimited.
		if (maxUsers > MAX_USERS_CAP) {
			maxUsers = MAX_USERS_CAP;
		}// if

		// Type 8 under any other blacklist type sets the limit to 30, the value isNoLicense checks
		// for.
		if (licenseType == 8 && config.blacklistType != 8) {
			maxUsers = DEFAULT_DAYS;
		}// if

	}// parseLicense()

	public void decodeLicense() {
		String tmp = "";
		// The first whitespace-separated token is the encrypted license; parseUidSystemId uses the
		// second token.
		String[] tmp2 = readSerial().split("\\s+");

		if (tmp2.length >= 1) {
			serial = tmp2[0].trim();
		}// if

		// Without a serial, a free license needs a first serial and is only built for blacklist
		// types 4, 5 and 8.
		if (StringUtils.isBlank(serial)) {
			if (StringUtils.isBlank(config.firstSerial)) {
				logger.debug("LrLF, First one missing!");
				return;
			}// if

			if (config.blacklistType != 5 && config.blacklistType != 4 && config.blacklistType != 8) {
				logger.debug("LrLF, Free license is not possible for your blacklist type!");
				return;
			}// if

			// no serial: build a free license line counted from the first serial's date
			int days = DEFAULT_DAYS;
			int userCnt = FREE_USERS;
			int type = 0;

			if (config.blacklistType == 4) {
				userCnt = TYPE4_USERS;
				type = 4;
			}// if

			// The free period ends 30 days after the start date taken from firstSerial.
			String endDate = DateUtil.addDays("yyyyMMdd", getStartDateFromSerial(), days);
			String curDate = DateUtil.today("yyyyMMdd");

			// Once that period is over, type 8 gets 3650 days and 10,000 users, and type 5 gets
			// 3650 days, 30 users and type 5. Type 4 keeps 50 users and the 30-day end date, so it
			// reads as expired.
			if (config.blacklistType == 8 && curDate.compareTo(endDate) > 0) {
				days = EXTENDED_DAYS;
				userCnt = FULL_USERS;
			}// if

			if (config.blacklistType == 5 && curDate.compareTo(endDate) > 0) {
				days = EXTENDED_DAYS;
				userCnt = 30;
				type = 5;
			}// if

			// freeLicense holds only while today is on or before the 30-day end.
			if (curDate.compareTo(endDate) <= 0) {
				freeLicense = true;
			}

			// Builds the same endDate-users-type form as a decrypted line, plus the free tag, so
			// parseLicense handles both alike.
			tmp = String.format("%s-%s-%s-%s",
					DateUtil.addDays("yyyyMMdd", getStartDateFromSerial(), days), userCnt, type, FREE_SERIAL_TAG);
		} else {
			try {
				tmp = new Crypto(cipherKey).decrypt(serial);
			} catch (Exception e) {
				logger.error("LrLF, {}", e.toString());
				return;
			}// try-catch
		}// if-else

		parseLicense(tmp);
	}// decodeLicense()

	/**
	 * A slave takes the uid from the master; otherwise it is read from the uid file.
	 */
	private String readUid() {
		String uid = "";

		if (config.isSlave) {
			uid = MasterConnector.getInstance().getUid();
		} else {
			uid = FileUtil.readFile(AppPaths.UID_FILE).trim();
		}// if-else

		return StringUtils.toSafeString(uid);
	}// readUid()

	/**
	 * Uses the serial's second token, else the uid source. The decrypted text must hold uid and
	 * systemId separated by whitespace; a failure is logged and leaves both blank.
	 */
	private void parseUidSystemId() {
		String tmp = null;
		String[] tmp2 = readSerial().split("\\s+");

		if (tmp2.length >= 2) {
			tmp = tmp2[1].trim();
		}// if

		if (StringUtils.isBlank(tmp)) {
			tmp = readUid();
		}// if

		if (StringUtils.isNotBlank(tmp)) {
			try {
				tmp2 = new Crypto(cipherKey).decrypt(tmp).split("\\s+");
				uid = tmp2[0];
				systemId = tmp2[1];
			} catch (Exception e) {
				logger.error("LrZF, {}", e.toString());
			}// try-catch
		}// if
	}// parseUidSystemId()

	/**
	 * A block therefore also makes isActive, isType3Valid and the paid branch of isType4 false.
	 */
	public boolean isUnlicensed() {
		return (blocked || StringUtils.isBlank(endDate) || maxUsers == 0);
	}// isUnlicensed()

	/**
	 * A blank endDate compares below any date, so it counts as expired.
	 */
	public boolean isExpired() {
		return (endDate.compareTo(DateUtil.today("yyyyMMdd")) < 0);
	}// isExpired()

	public boolean isUnlimited() {
		return (maxUsers >= MAX_USERS_CAP);
	}// isUnlimited()

	/**
	 * Also resets checked, so a fresh counting period starts.
	 */
	public synchronized void clearMaps() {
		users.clear();
		overflowUsers.clear();
		ips.clear();
		overflowIps.clear();

		checked = false;
	}// clearMaps()

	/**
	 * Returns true when the user is over the limit. Known users return false and known overflow
	 * users true; new users fill the main map up to maxUsers and each later one overflows. For
	 * example, with maxUsers 2, a and b fit, c overflows and a repeat of a returns false.
	 */
	public synchronized boolean registerUser(String uname) {
		if (users.containsKey(uname)) {
			return false;
		}// if

		if (overflowUsers.containsKey(uname)) {
			return true;
		}// if

		if (users.size() < maxUsers) {
			users.put(uname, null);

			logger.debug("LiOU, {} added into unameMap, size = {}", uname, users.size());

			return false;
		}// if

		overflowUsers.put(uname, null);

		logger.debug("LiOU, {} added into overflowUnameMap, size = {}", uname, overflowUsers.size());

		return true;
	}// registerUser()

	// returns true if the ip is beyond the licensed count
	public synchronized boolean registerIp(String ip) {
		// Loopback addresses never count toward the limit.
		if (ip.startsWith("127.")) {
			return false;
		}// if

		if (ips.containsKey(ip)) {
			return false;
		}// if

		if (this.overflowIps.containsKey(ip)) {
			return true;
		}// if

		if (ips.size() < maxUsers) {
			ips.put(ip, null);

			logger.debug("LiOI, {} added into ipMap, size = {}", ip, ips.size());

			return false;
		}// if

		this.overflowIps.put(ip, null);

		logger.debug("LiOI, {} added into overflowIpMap, size = {}", ip, overflowIps.size());

		return true;
	}// registerIp()

	public synchronized int getUserCount() {
		return this.users.size() + this.overflowUsers.size();
	}// getUserCount()

	public synchronized int getIpCount() {
		return this.ips.size() + this.overflowIps.size();
	}// getIpCount()

	/**
	 * Keys are sorted, one per line. The check follows the append, so at most 100,001 keys are
	 * written.
	 */
	private String joinKeys(Map<String, Object> map) {
		String newLine = System.lineSeparator();
		StringBuilder builder = new StringBuilder();

		List<String> keyList = new ArrayList<String>(map.keySet());

		Collections.sort(keyList);

		int cnt = 0;
		for (String s : keyList) {
			builder.append(newLine);
			builder.append(s);

			cnt++;

			if (cnt > MAX_USERS_CAP) {
				break;
			}// if
		}// for

		return builder.toString().trim();
	}// joinKeys()

	/**
	 * Writes the user and IP files. Overflow entries follow a blank line and a "--" line, and only
	 * appear when there are any.
	 */
	public synchronized void dumpToFiles() {
		String s1 = joinKeys(users);
		String s2 = joinKeys(overflowUsers);
		String s3 = joinKeys(ips);
		String s4 = joinKeys(overflowIps);

		StringBuilder builder = new StringBuilder();

		builder.append(s1);

		if (!StringUtils.isBlank(s2)) {
			builder.append(System.lineSeparator()).append(System.lineSeparator());
			builder.append("--").append(System.lineSeparator());
			builder.append(s2);
		}// if

		FileUtil.writeFile(AppPaths.DATA_DIR + "/lic-uname-dump.txt", builder.toString());

		builder = new StringBuilder();
		builder.append(s3);

		if (!StringUtils.isBlank(s4)) {
			builder.append(System.lineSeparator()).append(System.lineSeparator());
			builder.append("--").append(System.lineSeparator());
			builder.append(s4);
		}// if

		FileUtil.writeFile(AppPaths.DATA_DIR + "/lic-ip-dump.txt", builder.toString());
	}// dumpToFiles()

	/**
	 * Needs a paid, unblocked, unexpired type 3 license with both uid and systemId decoded.
	 */
	public boolean isType3Valid() {
		if (freeLicense || isUnlicensed() || isExpired()) {
			return false;
		}// if

		if (licenseType != TYPE_3) {
			return false;
		}// if

		if (StringUtils.isNotBlank(uid) && StringUtils.isNotBlank(systemId)) {
			return true;
		}// if

		return false;
	}// isType3Valid()

	public boolean isType4() {
		if (freeLicense) { // the free plan is treated as type4
			return true;
		}// if

		// we won't check the user count in this case, the only thing that matters is the license
		// type
		if (isUnlicensed() || isExpired() || licenseType != 4) {
			return false;
		}// if

		return true;
	}// isType4()

	public boolean isActive() {
		return (!isUnlicensed() && !isExpired());
	}// isActive()

	/**
	 * User and IP counts include the overflow entries.
	 */
	public synchronized String getSummary() {
		return String.format("License info : endDate = %s, curDate = %s, maxUser = %s, user = %s, ip = %s, requestCount = %s", endDate,
				DateUtil.today("yyyyMMdd"), maxUsers, users.size() + overflowUsers.size(), ips.size() + overflowIps.size(),
				requestCount);
	}// getSummary()

	public String getLicenseInfo() {
		return getSummary();
	}// getLicenseInfo()

	public synchronized String getCountsSummary() {
		return String.format("xUserCnt = %s, xIpCnt = %s, xReqCnt = %s", users.size() + overflowUsers.size(), ips.size()
				+ overflowIps.size(), requestCount);
	}// getCountsSummary()

	/**
	 * Short fixed texts cover the no-license and unlimited cases. Otherwise the summary is
	 * followed by numbered lists, with names sorted alphabetically and IPs by IpComparator; the
	 * excess sections appear only when non-empty.
	 */
	public String getReport() {
		if (isNoLicense()) {
			return "No license file.";
		}// if

		if (isUnlimited()) {
			return "Unlimited license.";
		}// if

		StringBuilder builder = new StringBuilder();
		String separator = System.lineSeparator();
		String separator2 = separator + separator;
		int idx = 1;

		builder.append(getSummary());
		builder.append(separator2);

		List<String> uidList = new ArrayList<String>(users.keySet());
		List<String> overflowUidList = new ArrayList<String>(overflowUsers.keySet());
		List<String> ipList = new ArrayList<String>(ips.keySet());
		List<String> overflowIpList = new ArrayList<String>(overflowIps.keySet());

		Collections.sort(uidList);
		Collections.sort(overflowUidList);
		Collections.sort(ipList, new IpComparator());
		Collections.sort(overflowIpList, new IpComparator());

		builder.append("[Users]");
		builder.append(separator);

		idx = 1;
		for (String s : uidList) {
			builder.append(idx++);
			builder.append(", ");
			builder.append(s);
			builder.append(separator);
		}// for

		builder.append(separator2);

		if (!overflowUidList.isEmpty()) {
			builder.append("[Excess users]");
			builder.append(separator);

			idx = 1;
			for (String s : overflowUidList) {
				builder.append(idx++);
				builder.append(", ");
				builder.append(s);
				builder.append(separator);
			}// for

			builder.append(separator2);
		}// if

		builder.append("[IPs]");
		builder.append(separator);

		idx = 1;
		for (String s : ipList) {
			builder.append(idx++);
			builder.append(", ");
			builder.append(s);
			builder.append(separator);
		}// for

		builder.append(separator2);

		if (!overflowIpList.isEmpty()) {
			builder.append("[Excess IPs]");
			builder.append(separator);

			idx = 1;
			for (String s : overflowIpList) {
				builder.append(idx++);
				builder.append(", ");
				builder.append(s);
				builder.append(separator);
			}// for
		}// if

		return builder.toString().trim();
	}// getReport()

	public String getSerial() {
		return serial;
	}// getSerial()

	public String getLicenseLine() {
		return licenseLine;
	}// getLicenseLine()

	public String getEndDate() {
		return endDate;
	}// getEndDate()

	public int getMaxUsers() {
		return maxUsers;
	}// getMaxUsers()

	public String getUid() {
		return uid;
	}// getUid()

	public String getSystemId() {
		return systemId;
	}// getSystemId()

	public void markChecked() {
		if (!this.checked) {
			this.checked = true;
		}// if
	}// markChecked()

	public boolean isChecked() {
		return checked;
	}// isChecked()

	public void block(String reason) {
		if (!this.blocked) {
			blocked = true;
			blockReason = reason;
		}// if
	}// block()

	public void unblock() {
		if (this.blocked) {
			blocked = false;
			blockReason = "";
		}// if
	}// unblock()

	public String getBlockReason() {
		return this.blockReason;
	}// getBlockReason()

	/**
	 * Cleared again by resetRequests and by reload when the user limit grows.
	 */
	public void markUpgraded() {
		if (!this.upgraded) {
			upgraded = true;
		}// if
	}// markUpgraded()

	public boolean isUpgraded() {
		return upgraded;
	}// isUpgraded()

	public int getLicenseType() {
		return this.licenseType;
	}// getLicenseType()

	/**
	 * Starts a new request period and drops the over-limit mark together.
	 */
	public void resetRequests() {
		requestCount = 0;
		upgraded = false;
	}// resetRequests()

	public void setRequestCount(long requestCount) {
		this.requestCount = requestCount;
	}// setRequestCount()

	public void addRequests(int cnt) {
		requestCount += cnt;
	}// addRequests()

	public void incrementRequests() {
		this.requestCount++;
	}// incrementRequests()

	public long getRequestCount() {
		return requestCount;
	}// getRequestCount()

	public boolean isFreeLicense() {
		return this.freeLicense;
	}// isFreeLicense()

	/**
	 * A null or too-short firstSerial throws inside the try, so the fixed fallback start date is
	 * used.
	 */
	public String getStartDateFromSerial() {
		String s = "";

		try {
			s = config.firstSerial.substring(0, 8);
		} catch (Exception e) {
			s = "19700101";
		}// try-catch

		return s;
	}// getStartDateFromSerial()

	/**
	 * True for blacklist type 8 or a user limit of exactly 30.
	 */
	public boolean isNoLicense() {
		return (config.blacklistType == 8 || maxUsers == DEFAULT_DAYS);
	}// isNoLicense()

	/**
	 * Any decryption error gives an empty string instead of an exception.
	 */
	public static String decryptLicense(String X) {
		String s = "";

		try {
			s = new Crypto(cipherKey).decrypt(X);
		} catch (Exception e) {
			return "";
		}// try-catch

		return StringUtils.toSafeString(s);
	}// decryptLicense()

	/**
	 * Requires an eight-digit first field and a numeric second field.
	 */
	public static boolean isValidLicense(String X) {
		String s = decryptLicense(X);
		if (StringUtils.isBlank(s)) {
			return false;
		}// if

		String[] tmp = s.split("-");

		if (tmp.length < 2) {
			return false;
		}// if

		return (tmp[0].matches("\\d{8}") && tmp[1].matches("\\d+"));
	}// isValidLicense()

	/**
	 * Returns the third dash field, which parseLicense reads as the license type; it returns 0
	 * when that field is missing or decryption fails.
	 */
	public static int getCountFromLicense(String X) {
		String s = decryptLicense(X);
		if (StringUtils.isBlank(s)) {
			return 0;
		}// if

		String[] tmp = s.split("-");

		if (tmp.length < 3) {
			return 0;
		}// if

		return StringUtils.toInt(tmp[2]);
	}// getCountFromLicense()

	/**
	 * Undecryptable lines and lines with fewer than two fields count as expired.
	 */
	public static boolean isExpiredLicense(String X) {
		String s = decryptLicense(X);
		if (StringUtils.isBlank(s)) {
			return true;
		}// if

		String[] tmp = s.split("-");

		if (tmp.length < 2) {
			return true;
		}// if

		return (tmp[0].compareTo(DateUtil.today("yyyyMMdd")) < 0);
	}// isExpiredLicense()

	/**
	 * Returns false for a missing or blank file; otherwise returns isExpiredLicense on its
	 * contents.
	 */
	public static boolean hasLicenseFile() {
		String serial = "";

		if (FileUtil.exists(AppPaths.LICENSE_FILE)) {
			serial = FileUtil.readFile(AppPaths.LICENSE_FILE).trim();
		}// if

		if (StringUtils.isBlank(serial)) {
			return false;
		}// if

		return isExpiredLicense(serial);
	}// hasLicenseFile()

	/**
	 * Replaces the file contents, which readSerial reads first on the next decode.
	 */
	public static void saveLicenseFile(String serial) {
		FileUtil.writeFile(AppPaths.LICENSE_FILE, serial);
	}// saveLicenseFile()

}// LicenseManager{}
