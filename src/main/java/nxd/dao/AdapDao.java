/*
 * Data access for ldap rows whose ldap_type is 1, built on LdapDao. Every read goes through
 * mapAdapRow, which also replaces empty user and group filters with fixed defaults; the mapRow
 * override routes the base class's mapping there too. insert and update both sanitize the data,
 * then check that host is a valid IP and that admin and basedn are present before writing. After a
 * successful write they notify change listeners.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.AdapData;
import nxd.data.LdapData;
import dbutil.lib.RowSet;
import dbutil.lib.Database;
import dbutil.lib.StringUtils;
import dbutil.lib.InputValidator;

public class AdapDao extends LdapDao {

    @Override
    public int selectCount() {
        // Counts only type 1 rows, not every ldap row.
        String sql = "select count(*) from ldap where ldap_type = 1";
        Database db = DaoUtil.getDbConfig();
        int count = db.queryInt(sql);
        db.close();
        return count;
    }

    protected AdapData mapAdapRow(RowSet row) {
        AdapData data = new AdapData();
        data.id = row.getInt("id");
        data.host = row.getString("host");
        data.admin = row.getString("admin");

        // passwd and passwdNotEncoded both receive the same stored column value.
        data.passwd = row.getString("passwd");
        data.passwdNotEncoded = row.getString("passwd");

        data.basedn = row.getString("basedn");
        data.domain = row.getString("domain");
        data.period = row.getInt("period");
        data.followReferral = row.str2bool("follow_referral");
        data.ldapType = row.getInt("ldap_type");
        data.excludeKeyword = row.getString("exclude_keyword");

        data.excludeEmptyGroup = row.str2bool("exclude_empty_group");

        data.dnsIp = row.getString("dns_ip");
        data.dnsTimeout = row.getInt("dns_timeout");
        data.dnsLoadBalance = row.str2bool("dns_load_balance");
        data.useSsl = row.str2bool("use_ssl");
        data.port = row.getInt("port");
        data.sslCertificateCn = row.getString("ssl_certificate_cn");

        data.userFilter = row.getString("user_filter");
        data.grpFilter = row.getString("grp_filter");
        // Empty stored filters fall back to the same two strings that insert always writes.
        if (StringUtils.isEmpty(data.userFilter))
            data.userFilter = "(&(objectCategory=person)(objectClass=user))";
        if (StringUtils.isEmpty(data.grpFilter))
            data.grpFilter = "(objectClass=group)";
		
        return data;
    }

    @Override
    public AdapData selectOne(int id) {
        Database db = DaoUtil.getDbConfig();
        String sql = "select * from ldap where id = ? and ldap_type = ?";
        RowSet row = db.queryRowSet(sql, new Object[]{id, 1});
        // An unknown id, or a row of another ldap_type, yields null.
        if (row == null) {
            db.close();
            return null;
        }
        AdapData data = mapAdapRow(row);
        row.close();
        db.close();
        return data;
    }

    @Override
    public List<LdapData> selectList() {
        String sql = String.format("select * from ldap where ldap_type = %s order by id desc", 1);

        List<LdapData> list = new ArrayList<>();
        Database db = DaoUtil.getDbConfig();
        RowSet rs = db.openRowSet(sql);
        // Rows come back newest first because the query orders by id descending.
        while (rs.next())
            list.add(mapAdapRow(rs));
        rs.close();
        db.close();
        return list;
    }

    /**
     * Returns false at the first failing rule and logs that rule.
     */
    private boolean checkParam(AdapData data) {

        if (!InputValidator.isValidIp(data.host)) {
            logger.error("AdapDao.checkParam, Invalid host IP!");
            return false;
        }

        if (StringUtils.isEmpty(data.admin)) {
            logger.error("AdapDao.checkParam, Admin missing!");
            return false;
        }

        if (StringUtils.isEmpty(data.basedn)) {
            logger.error("AdapDao.checkParam, Base DN missing!");
            return false;
        }

        return true;
    }

    public boolean insert(AdapData data) {
        // Sanitizing comes before validation, so the checks see the cleaned values.
        data.sanitize();

        if (!checkParam(data)) {
            return false;
        }

        Database db = DaoUtil.getDbConfig();
        String sql = "insert into ldap("
                + "host, admin, passwd, basedn, domain, period, ldap_type, dns_ip, user_filter, grp_filter)"
                + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Only ten columns are written, and the type and both filters are fixed here whatever data
        // holds. Columns such as port, use_ssl and follow_referral are left to whatever the table
        // supplies.
        if (!db.updateThenClose(sql, new Object[]{
                data.host,
                data.admin,
                data.passwd,
                data.basedn,
                data.domain,
                data.period,
                1,
                data.dnsIp,
                "(&(objectCategory=person)(objectClass=user))",
                "(objectClass=group)"
        })) {
            logger.error("DB error!");
            return false;
        }
        changeNotifier.tableChanged("ldap");
        return true;
    }

    public boolean update(AdapData data) {

        data.sanitize();

        if (!checkParam(data))
            return false;

        Database db = DaoUtil.getDbConfig();
        String sql = "update ldap set host = ?, admin = ?, passwd = ?, basedn = ?";
        sql += ", domain = ?, period = ?, follow_referral = ?, ldap_type = ?, exclude_keyword = ?";
        sql += ", dns_ip = ?, dns_timeout = ?, dns_load_balance = ?, use_ssl = ?, port = ?";
        sql += ", ssl_certificate_cn = ?, user_filter = ?, grp_filter = ?, exclude_empty_group = ?";
        sql += " where id = ?";
        // The array order must match the 18 placeholders followed by id. Booleans go through
        // bool2str to match the str2bool reads in mapAdapRow. ldap_type comes from data, so an
        // update can change the row's type.
        if (!db.updateThenClose(sql, new Object[]{
                data.host,
                data.admin,
                data.passwd,
                data.basedn,
                data.domain,
                data.period,
                StringUtils.bool2str(data.followReferral),
                data.ldapType,
                data.excludeKeyword,
                data.dnsIp,
                data.dnsTimeout,
                StringUtils.bool2str(data.dnsLoadBalance),
                StringUtils.bool2str(data.useSsl),
                data.port,
                data.sslCertificateCn,
                data.userFilter,
                data.grpFilter,
                StringUtils.bool2str(data.excludeEmptyGroup),
                data.id
        })) {
            logger.error("DB error!");
            return false;
        }
        // update notifies listeners of both whitelist and ldap, while insert notifies only ldap.
        changeNotifier.tableChanged("whitelist");
        changeNotifier.tableChanged("ldap");
        return true;
    }

    @Override
    protected LdapData mapRow(RowSet row) {
        return mapAdapRow(row);
    }
}
