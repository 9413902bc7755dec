/*
 * Reads and writes rows of the ldap table whose ldap_type is 2, and tests or imports a directory
 * by id through LdapAgent and LdapUpdater. Each query method opens its own Database from
 * DaoUtil.getDbConfig and closes it before returning, so calls share no connection. Writes run
 * sanitize, then checkParam, then the statement. On success they send "whitelist" and then "ldap"
 * to the daemon inherited from FirstDao. delete removes dependent user and grp rows before the
 * ldap row itself.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LdapData;
import nxd.ldapsync.LdapAgent;
import nxd.ldapsync.LdapUpdater;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class LdapDao extends FirstDao {
	public int selectCount() {
		// Counts only type 2 rows, the same type that insert writes and selectList reads.
		final String sql = "select count(*) from ldap where ldap_type = 2";
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt(sql);
		db.close();
		return count;
	}

	protected LdapData mapRow(RowSet row) {
		LdapData ldap = new LdapData();
		ldap.id = row.getInt("id");
		ldap.host = row.getString("host");
		ldap.admin = row.getString("admin");
		ldap.passwd = row.getString("passwd");
		// passwdNotEncoded is filled from the same passwd column as passwd, so both start with the
		// stored value.
		ldap.passwdNotEncoded = row.getString("passwd");
		ldap.basedn = row.getString("basedn");
		ldap.domain = row.getString("domain");
		ldap.period = row.getInt("period");
		// follow_referral and use_ssl are stored as strings and read back with str2bool, the
		// reverse of the StringUtils.boolToStr calls in insert and update.
		ldap.followReferral = row.str2bool("follow_referral");
        ldap.ldapType = row.getInt("ldap_type");
        ldap.excludeKeyword = row.getString("exclude_keyword");
        ldap.useSsl = row.str2bool("use_ssl");
        ldap.port = row.getInt("port");
        ldap.sslCertificateCn = row.getString("ssl_certificate_cn");
		return ldap;
	}

	public List<LdapData> selectList() {
		final String sql = String.format(
            "select * from ldap where ldap_type = %s order by id desc",
            2);
		List<LdapData> list = new ArrayList<LdapData>();
		Database db = DaoUtil.getDbConfig();
		RowSet row = db.openRowSet(sql);
		while (row.next()) {
			LdapData ldap = mapRow(row);
			list.add(ldap);
		}
		row.close();
		db.close();
		return list;
	}

    /**
     * Returns false if any delete throws or if DaoUtil.deleteOrphan fails; the daemon is notified
     * only when both succeed.
     */
    public boolean delete(int id) {
		Database db = DaoUtil.getDbConfig();
		try {
			// user and grp rows that reference the ldap id are deleted before the ldap row.
			// updateOrFail throws on failure, so a failing statement skips the ones after it, and
			// this method issues no rollback.
			final String sql1 = "delete from user where ldap_id = ?";
			db.updateOrFail(sql1, new Object[] { id });
			final String sql2 = "delete from grp where ldap_id = ?";
			db.updateOrFail(sql2, new Object[] { id });
			final String sql3 = "delete from ldap where id = ?";
			db.updateOrFail(sql3, new Object[] { id });
		} catch (Exception e) {
			logger.error("DB error!");
			return false;
		} finally {
			// The connection is closed on both the success and error paths before deleteOrphan
			// runs.
			db.close();
		}
		if (!DaoUtil.deleteOrphan()) {
			logger.error("DB error!");
			return false;
		}
		daemon.sendCommand("whitelist");
		daemon.sendCommand("ldap");
		return true;
    }

	/**
	 * Requires host to pass isValidIp and admin and basedn to be non-empty; passwd, domain and
	 * port are not checked here.
	 */
	private boolean checkParam(final LdapData ldap) {
		if (!InputValidator.isValidIp(ldap.host)) {
			logger.error("LDcP, Invalid host IP!");
			return false;
		}
		if (StringUtils.isEmpty(ldap.admin)) {
			logger.error("LDcP, Admin missing!");
			return false;
		}
		if (StringUtils.isEmpty(ldap.basedn)) {
			logger.error("LDcP, Base DN missing!");
			return false;
		}
		return true;
	}

	public boolean insert(final LdapData ldap) {
		ldap.sanitize();
		if (!checkParam(ldap)) {
			return false;
		}
		Database db = DaoUtil.getDbConfig();
		// Insert
		final String sql1 = "insert into ldap(host, admin, passwd, basedn, domain, period, ldap_type"
				+ ", follow_referral, exclude_keyword, use_ssl, port, ssl_certificate_cn)"
				+ " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// ldap_type is always written as 2, whatever ldap.ldapType holds; updateThenClose releases
		// the connection, so no separate close follows.
		boolean ok = db.updateThenClose(sql1, new Object[] { ldap.host,
				ldap.admin, ldap.passwd, ldap.basedn, ldap.domain, ldap.period,
				2, StringUtils.boolToStr(ldap.followReferral), ldap.excludeKeyword,
				StringUtils.boolToStr(ldap.useSsl), ldap.port, ldap.sslCertificateCn });
		if (!ok) {
			logger.error("DB error!");
			return false;
		}
		daemon.sendCommand("whitelist");
		daemon.sendCommand("ldap");
		return true;
	}

	/**
	 * Throws with the agent's error text when connect or ping fails. A failed connect with empty
	 * error text gives the generic no-user-or-group message instead. The agent is closed before
	 * each throw and on success.
	 */
	public void test(int id)
			throws Exception {
		LdapAgent agent = new LdapAgent(id);
		// Try to connect
		if (agent.connectDefault() == false) {
			agent.close();
			if (agent.getError().length() > 0) {
				throw new Exception(agent.getError());
			} else {
				throw new Exception("There might be no user or group.");
			}
		}
		if (agent.ping() == false) {
			agent.close();
			throw new Exception(agent.getError());
		}
		agent.close();
	}

	/**
	 * Returns the importer's message, or null after logging when doImport returns null.
	 */
	public String importLdap(int id) {
		LdapUpdater importer = new LdapUpdater();
		String msg = importer.doImport(id);
		if (msg == null) {
			logger.error("LDiL, LDAP Import failed!");
		}
		return msg;
	}

	public LdapData selectOne(final int id) {
		Database db = DaoUtil.getDbConfig();
		String sql = "select * from ldap where id = ?";
		RowSet row = db.queryRowSet(sql, new Object[] { id });
		// A null row set makes the method return null, with the connection closed first.
		if (row == null) {
			db.close();
			return null;
		}
		LdapData ldap = mapRow(row);
		row.close();
		db.close();
		return ldap;
	}

    public boolean update(final LdapData ldap) {
        ldap.sanitize();
        if (!checkParam(ldap)) {
            return false;
        }
        Database db = DaoUtil.getDbConfig();
        // Unlike insert, this statement takes ldap_type from the data.
        String sql = "update ldap set host = ?, admin = ?, passwd = ?, basedn = ?"
                + ", domain = ?, period = ?, follow_referral = ?, ldap_type = ?, exclude_keyword = ?";
        sql += ", use_ssl = ?, port = ?";
        sql += ", ssl_certificate_cn = ?";
        sql += " where id = ?";
        // Binds ldap.ldapType instead of the constant 2, and ldap.id last for the where clause;
        // the array order must match the placeholders.
        boolean ok = db.updateThenClose(sql, new Object[] { ldap.host,
                ldap.admin, ldap.passwd, ldap.basedn, ldap.domain,
                ldap.period, StringUtils.boolToStr(ldap.followReferral), ldap.ldapType, ldap.excludeKeyword,
                StringUtils.boolToStr(ldap.useSsl), ldap.port, ldap.sslCertificateCn, ldap.id });
        if (!ok) {
            logger.error("DB error!");
            return false;
        }
        daemon.sendCommand("whitelist");
        daemon.sendCommand("ldap");
        return true;
    }
}
