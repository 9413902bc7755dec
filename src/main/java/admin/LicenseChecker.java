/*
 * Runs as a background thread that checks the license once per cycle. Each cycle checks an NTP
 * date against the license end date, makes a remote version check, handles a kill flag driven by a
 * DNS lookup and compares today's request counts with the licensed limit. The checks run in a
 * fixed order inside run, and the thread then sleeps an hour. Failed remote checks raise a
 * connection-error count kept both in a field and in the license table, so the count survives
 * restarts and the constructor reloads it. Blocking and request totals all go through the shared
 * LicenseManager singleton.
 */
package admin;

import nxd.alert.AlertConfig;
import nxd.alert.AlertManager;
import nxd.alert.EmailQueue;
import nxd.dns.DnsClient;
import nxd.dns.DnsQueryBuilder;
import nxd.remote.LicenseApi;
import nxd.util.CsvFile;

import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;

class LicenseChecker extends Thread {
	private Logger logger = null;
	private AppConfig config = null;
	private LicenseManager license = null;
	private LicenseApi licenseApi = null;

	/**
	 * The in-memory count blocks once it passes 3. The stored count, which in this class only
	 * resetConnErr sets back to zero, may pass 24 before it blocks.
	 */
	private final int MAX_CONN_ERR = 3;
	private final int MAX_DB_ERR = 24;
	/**
	 * Multiplied by the licensed user count to give the daily request ceiling; for example, 50
	 * users allow 200,000 requests.
	 */
	private final int REQUESTS_PER_USER = 4000;
	private int connErrCnt = 0;

	public LicenseChecker() {
		setName("LC8843");

		logger = LoggerFactory.getLogger(getClass());
		config = AppConfig.getInstance();
		license = LicenseManager.getInstance();
		licenseApi = new LicenseApi();

		// Seeds the field from the stored count, so errors from earlier runs still count toward
		// blocking.
		try (Database db = DbPool.getInstance().getConnection()) {
			connErrCnt = db.queryInt("select conn_err_cnt from license");
		}// try

		if (connErrCnt > 0) {
			logger.info("LCLC, We already have connErrCnt = {}", connErrCnt);
		}// if
	}// ()

	/**
	 * Returns false only when no NTP date could be read; a readable date returns true whether or
	 * not it blocks.
	 */
	private boolean checkNtpTime() {
		String ntpDate = CsvFile.getNtpDate();
		if (StringUtils.isBlank(ntpDate)) {
			logger.error("LCcN, ntpdate failed!");
			return false;
		}// if

		// Keeps the yyyyMMdd part so a plain string compare against endDate, which has the same
		// fixed width, orders the two dates correctly.
		ntpDate = StringUtils.left(ntpDate, 8);

		if (license.getEndDate().compareTo(ntpDate) < 0) {
			license.block("endDate");
			logger.info("LCcN, License blocked by endDate!");
		}// if

		return true;
	}// checkNtpTime()

	/**
	 * Returns true whenever a reply arrived, unless it is a numeric time more than a week from
	 * now. A /BLOCK reply blocks the license but still counts as a reached server.
	 */
	public boolean checkVersion() {
		String serial = licenseApi.encodeSerial(license.getLicenseLine());
		String url = String.format("%s?a=%s&b=%s&c=%s", Urls.CHECK_URL, serial, config.systemId, license.getUid());
		String response = InputValidator.fetchUrl(url, 10);

		if (StringUtils.isBlank(response)) {
			// Retries over plain http when the https request gives nothing.
			response = InputValidator.fetchUrl(url.replaceFirst("^https", "http"), 10);
		}// if

		if (StringUtils.isBlank(response)) {
			logger.debug("LCcLV, Couldn't check V0001!");
			return false;
		}// if

		response = licenseApi.parseResponse(response);

		if (response.equals("/BLOCK")) {
			license.block("V0001");
			logger.info("LCcLV, License blocked by V0001!");
		}// if

		// A numeric reply is read as a time in seconds and must lie within seven days either side
		// of the local clock. Outside that window the check counts as failed, which run turns into
		// a connection error.
		if (StringUtils.isNumeric(response)) {
			int n = StringUtils.toInt(response);

			// 7 * 24 * 3600 = 604,800 seconds, so the window is about 1.2 million seconds wide.
			int xTime = DateUtil.nowSeconds() + 7 * 24 * 3600;
			int nTime = DateUtil.nowSeconds() - 7 * 24 * 3600;

			if (n > xTime) {
				logger.debug("LCcLV, Couldn't check V0003!");
				return false;
			}// if

			if (n < nTime) {
				logger.debug("LCcLV, Couldn't check V0004!");
				return false;
			}// if
		}// if

		return true;
	}// checkVersion()

	/**
	 * Unlike checkVersion, sends the license line unencoded under named parameters. A blank reply
	 * returns false; a /BLOCK reply blocks the license and returns true.
	 */
	public boolean checkBlockedUrl() {
		String url = String.format("%s?serial=%s&systemId=%s&uid=%s", Urls.BLOCK_URL, license.getLicenseLine(),
				config.systemId, license.getUid());
		String response = InputValidator.fetchUrl(url, 20);

		if (StringUtils.isBlank(response)) {
			logger.debug("LCcBU, Couldn't check B0001!");
			return false;
		}// if

		if (response.equals("/BLOCK")) {
			license.block("B0001");
			logger.info("LCcBU, License blocked by B0001!");
		}// if

		return true;
	}// checkBlockedUrl()

	/**
	 * Persists the kill flag, which checkDnsIp reads at the start of every later call, so once it
	 * is set every cycle blocks again.
	 */
	public void setKillFlag() {
		try (Database db = DbPool.getInstance().getConnection()) {
			db.update("update config set kill_flag = 'TRUE'");
		}// try
	}// setKillFlag()

	public boolean readKillFlag() {
		try (Database db = DbPool.getInstance().getConnection()) {
			return StringUtils.toBool(db.queryString("select kill_flag from config"));
		}// try
	}// readKillFlag()

	/**
	 * A stored kill flag blocks at once and skips the lookups. Otherwise the configured name is
	 * resolved with a type 1 (A) query, first through the DnsClient and then, if that fails or
	 * answers differently, through DNS over HTTPS with POST; each resolver has a 6 second timeout.
	 * Only an exact match with the fixed address sets the kill flag.
	 */
	public void checkDnsIp() {
		if (readKillFlag()) {
			license.block("K0001");
			logger.info("LCcKS, License blocked by K0001!");

			return;
		}// if

		boolean isValid = false;

		try {
			Message question = DnsQueryBuilder.buildQuery(config.getDnsName(), 1);
			Message message = DnsClient.getInstance().withTimeout(6).send(question);
			String answer = DnsQueryBuilder.parseAnswer(message);

			if (answer.equals("203.248.252.2")) {
				isValid = true;
			}// if
		} catch (Exception e) {
		}// try-catch

		if (!isValid) {
			try {
				String url = Urls.dohUrl;
				DohResolver resolver = new DohResolver(url);

				resolver.setUsePost(true);
				resolver.setTimeout(6);

				Message question = DnsQueryBuilder.buildQuery(config.getDnsName(), 1);
				Message message = resolver.send(question);
				String answer = DnsQueryBuilder.parseAnswer(message);

				if (answer.equals("203.248.252.2")) {
					isValid = true;
				}// if
			} catch (Exception e) {
			}// try-catch
		}// if

		if (!isValid) {
			return;
		}// if

		setKillFlag();
	}// checkDnsIp()

	/**
	 * Reads today's total from the daily traffic table through a read connection; the row is keyed
	 * by the yyyyMMdd date.
	 */
	private long readRequestCount() {
		long reqCnt = 0;

		try (Database db = DbPool.getInstance().getReadConnection()) {
			reqCnt = db.queryLong("select req_cnt from request_count_1d where ctime = formatdatetime(now(), 'yyyyMMdd')");
		}// try

		return reqCnt;
	}// readRequestCount()

	/**
	 * The merge upserts on ctime, so repeated writes in one day replace today's single row.
	 */
	private void writeHistory(Database db, long licCnt) {
		String sql = "merge into license_history(ctime, req_cnt) key(ctime) values(formatdatetime(now(), 'yyyyMMdd'), ?)";

		db.update(sql, licCnt);
	}// writeHistory()

	// brings the in-memory, history and traffic request counts in line and flags an over-limit count
	private void reconcileCounts() {
		// Multiplied as int before widening; the cap of 100,000 users gives 400,000,000, within
		// int range.
		long maxCnt = license.getMaxUsers() * REQUESTS_PER_USER;
		long licCnt = license.getRequestCount();
		long trafficCnt = readRequestCount();

		Database db = DbPool.getInstance().getConnection();
		String sql = "select req_cnt from license_history where ctime = formatdatetime(now(), 'yyyyMMdd')";
		long historyCnt = db.queryLong(sql);

		logger.info("LCcRC, licCnt = {}, historyCnt = {}, trafficCnt = {}, maxCnt = {}.", licCnt, historyCnt, trafficCnt,
				maxCnt);

		// The traffic count is the ceiling. An in-memory count above it is lowered to it and saved
		// as today's history.
		if (licCnt > trafficCnt) {
			logger.info("LCcRC, licCnt bigger than trafficCnt.");

			licCnt = trafficCnt;
			license.setRequestCount(licCnt);
			historyCnt = licCnt;
			writeHistory(db, licCnt);
		}// if

		// After that, the larger of history and in-memory wins. For example, licCnt 0, historyCnt
		// 5000 and trafficCnt 6000 load 5000 back into the license.
		if (historyCnt < licCnt) {
			writeHistory(db, licCnt);
		} else if (historyCnt > licCnt) {
			logger.info("LCcRC, historyCnt bigger than licCnt.");

			license.setRequestCount(historyCnt);
			licCnt = historyCnt;
		}// if

		db.close();

		// Going over the ceiling marks the license upgraded and queues an email when alerts are
		// configured; it does not call block.
		if (licCnt > maxCnt) {
			license.markUpgraded();

			logger.info("LCcRC, License blocked! - licCnt = {}, maxCnt = {}", licCnt, maxCnt);
			logger.info("LCcRC, You might have too many users for your license.");

			if (AlertConfig.getInstance().isConfigured()) {
				String text = "Too many requests or users for your license!";
				text = AlertManager.buildEmailBody(text);

				EmailQueue.getInstance().enqueue("Too many requests for your license!", text);
			}// if
		}// if
	}// reconcileCounts()

	/**
	 * Raises the field and the stored count together.
	 */
	private void incrementConnErr() {
		connErrCnt++;

		try (Database db = DbPool.getInstance().getConnection()) {
			db.update("update license set conn_err_cnt = conn_err_cnt + 1");
		}// try
	}// incrementConnErr()

	/**
	 * Clears both counts and lifts any block, whatever its reason. checkConnErrors and checkDnsIp
	 * run later in the same cycle and can block again.
	 */
	private void resetConnErr() {
		connErrCnt = 0;

		try (Database db = DbPool.getInstance().getConnection()) {
			db.update("update license set conn_err_cnt = 0");
		}// try

		logger.info("LCrCEC, Reset blockFlag as the connection restored.");

		license.unblock();
	}// resetConnErr()

	/**
	 * The in-memory limit is checked first and returns early; only below it is the stored count
	 * read.
	 */
	private void checkConnErrors() {
		if (connErrCnt > MAX_CONN_ERR) {
			license.block("connErrCnt");
			logger.info("LCcCEC, License blocked by connErrCnt!");

			return;
		}// if

		Database db = DbPool.getInstance().getConnection();
		int dbCnt = db.queryInt("select conn_err_cnt from license");
		db.close();

		if (dbCnt > 0) {
			logger.debug("LCcCEC, dbCnt = " + dbCnt);
		}// if

		if (dbCnt > MAX_DB_ERR) {
			license.block("connErrCntDb");
			logger.info("LCcCEC, License blocked by connErrCnt from DB!");
		}// if
	}// checkConnErrors()

	/**
	 * x stays true only if both the NTP read and the version check fail, which adds one error;
	 * otherwise any nonzero count is cleared. Reconciliation is skipped for unlimited licenses and
	 * slave nodes.
	 */
	@Override
	public void run() {
		while (true) {
			boolean x = true;

			if (checkNtpTime()) {
				x = false;
			}// if

			StringUtils.sleep(20000);

			if (checkVersion()) {
				x = false;
			}// if

			if (x) {
				incrementConnErr();
			} else if (connErrCnt > 0) {
				resetConnErr();
			}// if-else

			checkConnErrors();

			if (!license.isUnlimited() && !config.isSlave) {
				reconcileCounts();
			}// if

			checkDnsIp();

			StringUtils.sleep(3600 * 1000);
		}// while
	}// run()

}// LicenseChecker{}
