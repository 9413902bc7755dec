/*
 * Holds the Active Directory settings on top of the shared ldap fields and trims its text fields
 * after the parent's sanitize.
 */
package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * An ldap row of ldap_type 1 (Active Directory), with the AD-only columns.
 */
public class AdapData extends LdapData {

    public boolean excludeEmptyGroup = false;
    public String dnsIp = "";
    public int dnsTimeout = 0;
    public boolean dnsLoadBalance = false;
    public String userFilter = "";
    public String grpFilter = "";

    /**
     * Fixes ldapType at 1 for every new instance, so the shared fields and the AD-only fields stay
     * matched.
     */
    public AdapData() {
        ldapType = 1;
    }

    @Override
    public void sanitize() {
        // Runs the parent's clean-up first; then trimToEmpty turns null or padded text into "" or
        // trimmed text, leaving the numeric and boolean fields as they are.
        super.sanitize();
        dnsIp = StringUtils.trimToEmpty(dnsIp);
        userFilter = StringUtils.trimToEmpty(userFilter);
        grpFilter = StringUtils.trimToEmpty(grpFilter);
    }
}
