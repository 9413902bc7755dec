package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of table ldap. LdapDao keeps the rows of ldap_type 2 (LDAP), AdapDao those of type 1
 * (Active Directory, {@link AdapData}).
 */
public class LdapData {

    public int id = 0;
    public String host = "";
    public String admin = "";
    public String passwd = "";
    public String passwdNotEncoded = "";
    public String basedn = "";
    public String domain = "";
    public int period = 0;
    public boolean followReferral = false;
    /**
     * 2 is the type LdapDao keeps. Rows of type 1 belong to AdapDao.
     */
    public int ldapType = 2;
    public String excludeKeyword = "";
    public boolean useSsl = false;
    public int port = 0;
    public String sslCertificateCn = "";

    /**
     * Trims the text fields and turns null into "". Passwords keep their spaces.
     */
    public void sanitize() {
        host = StringUtils.trimToEmpty(host);
        admin = StringUtils.trimToEmpty(admin);
        // Passwords are not trimmed because spaces at either end may be part of them. Only null is
        // replaced by "".
        passwd = StringUtils.defaultString(passwd);
        passwdNotEncoded = StringUtils.defaultString(passwdNotEncoded);
        basedn = StringUtils.trimToEmpty(basedn);
        domain = StringUtils.trimToEmpty(domain);
        excludeKeyword = StringUtils.trimToEmpty(excludeKeyword);
        sslCertificateCn = StringUtils.trimToEmpty(sslCertificateCn);
    }
}
