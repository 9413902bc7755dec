package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of the built-in category list (table domain_jahas). On insert, domain may hold several
 * domains separated by white space.
 */
public class JahaslistData {

    public int id = 0;
    public String domain = "";
    public int categoryId = 0;
    public String categoryName = "";

    /**
     * Trims the entered text fields in place; a missing value becomes "".
     */
    public void sanitize() {
        // Only the ends are trimmed. Inner white space stays, since it separates several domains
        // on insert.
        domain = StringUtils.trimToEmpty(domain);
    }
}
