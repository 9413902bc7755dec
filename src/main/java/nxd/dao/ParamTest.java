/*
 * Static checks for request parameters, used before data is stored. Name, username, group name,
 * password and token rules are regular expressions or length bounds; IP, domain, email and MAC
 * formats go to InputValidator. The duplicate and limit checks each open their own config database
 * connection, run one count query and close it. Aside from the error texts, which the static
 * initializer fills in once at class load, the methods share no state, so they can be called in
 * any order.
 */
package nxd.dao;

import java.util.regex.Pattern;

import app.dhcp.DhcpSetup;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;
import nxd.net.CidrBlock;

/*
 * ParamTest validates data used as request parameters.
*/
public class ParamTest {
    /**
     * Inclusive bounds used by isValidNameLen and by the ERR_NAME_LEN text.
     */
    final static public int MIN_NAME_LEN = 1;
    final static public int MAX_NAME_LEN = 64;
    final static public int MIN_PASSWD_LEN = 1;
    final static public int MAX_PASSWD_LEN = 128;
    final static public String ERR_NAME_CHAR = "Only alphabet, number, [-_] allowed in name.";
    final static public String ERR_USERNAME_CHAR = "Only alphabet, number, [.@-_] allowed in username.";
    final static public String ERR_GRPNAME_CHAR = "Only alphabet, number, [-_] allowed in group name."; 
    final static public String ERR_PASSWD_CHAR = "Only ASCII character allowed in password.";
    final static public String ERR_TOKEN_INVALID = "Not a valid token, only alphabet and number, length must be 8.";
    /**
     * Not final, because the static initializer replaces this template with the formatted text.
     */
    static public String ERR_NAME_LEN = "Name length must be between %s and %s.";
    static public String ERR_PASSWD_LEN = "Password length must be between %s and %s.";
    final static public String ERR_CLASSIFICATION_RULE_INVALID = "Not a valid classfication rule.";

    static {
        // Runs once at class load, so callers always see the filled message, e.g. "Name length
        // must be between 1 and 64.".
        ERR_NAME_LEN = String.format(ERR_NAME_LEN, MIN_NAME_LEN, MAX_NAME_LEN);
        ERR_PASSWD_LEN = String.format(ERR_PASSWD_LEN, MIN_PASSWD_LEN, MAX_PASSWD_LEN);
    }

    static public boolean isValidNameLen(String name) {
        return (name.length() >= MIN_NAME_LEN && name.length() <= MAX_NAME_LEN);
    }
    
    static public boolean isValidNameChar(String name) {
        // The pattern matches when the name holds at least one character outside the allowed set,
        // so the negation is true only when every character is a letter, digit, underscore, hyphen
        // or one of ä, ö, ü. An empty name passes here; its length is checked separately.
        return !name.matches(".*[^a-zA-Z0-9_\\-äöü].*");
    }
    
    static public boolean isValidUsernameChar(String name) {
        // Same idea as isValidNameChar, but dot and @ are also allowed.
        return !name.matches(".*[^a-zA-Z0-9\\.@_\\-äöü].*");
    }
    
    static public boolean isValidGrpnameChar(String name) {
        // The escaped underscore is a plain underscore, so the allowed set is the same as for
        // names.
        return !name.matches(".*[^a-zA-Z0-9\\_\\-äöü].*");
    }
    
    static public boolean isValidPasswdLen(String passwd) {
        return (passwd.length() >= MIN_PASSWD_LEN && passwd.length() <= MAX_PASSWD_LEN);
    }
    
    static public boolean isValidPasswdChar(String passwd) {
        return StringUtils.isAscii(passwd);
    }
    
    /**
     * Exact, case-sensitive match on the domain; true when at least one row exists.
     */
    static public boolean isDupWhitelistDomain(String domain) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from whitelist where domain = ?", domain);
        db.close();
        return n > 0;
    }
    
    static public boolean isDupWhitelistKeyword(String keyword) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from whitelist_kw where keyword = ?", keyword);
        db.close();
        return n > 0;
    }
    
    static public boolean isDupCategoryCustom(String name) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from category_custom where name = ?", name);
        db.close();
        return n > 0;
    }
    
    static public boolean isDupGroup(String name) {
        Database db = DaoUtil.getDbConfig();
        // Both sides are lower-cased, so "Sales" and "sales" count as the same group.
        int n = db.queryInt("select count(*) from grp where lower(name) = ?", name.toLowerCase());
        db.close();
        return n > 0;
    }
    
    static public boolean isDupPolicy(String name) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from policy where lower(name) = ?", name.toLowerCase());
        db.close();
        return n > 0;
    }
    
    static public boolean isDupUser(String username) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from user where lower(name) = ?", username.toLowerCase());
        db.close();
        return n > 0;
    }
    
    static public boolean isDupToken(int id, String token) {
        Database db = DaoUtil.getDbConfig();
        // The user's own row is excluded, so saving an unchanged token is not a duplicate. The
        // token is upper-cased before it is compared with stored values.
        int n = db.queryInt("select count(*) from user where id <> ? and token = ?", id, token.toUpperCase());
        db.close();
        return n > 0;
    }
    
    static public boolean isDupSubAdmin(String name) {
        // The literal name "admin" is always treated as taken.
        if (name.equals("admin")) {
            return true;
        }
        // try-with-resources closes the connection on every return path.
        try (Database db = DaoUtil.getDbConfig()) {
            // The sub-admin check ignores case.
            boolean dup = db.queryInt("select count(*) from sub_admin where lower(name) = ?", name.toLowerCase()) > 0;
            if (dup) {
                return true;
            }
            String adminName = db.queryString("select name from admin");
            // The main admin's name is compared exactly, with case.
            return adminName.equals(name);
        }
    }
    
    static public boolean isValidToken(String token) {
        // Exactly eight ASCII letters or digits, e.g. "ab12CD34" passes and "ab12CD3" fails.
        return token.matches(String.format("[a-zA-Z0-9]{%d}", 8));
    }
    
    static public boolean isValidBlockIp(String ips) {
        // Entries may be separated by commas, whitespace or both; every entry must be an IP.
        String[] words = ips.split("[,\\s]+");
        for (String word : words) {
            word = word.trim();
            if (!InputValidator.isIp(word)) {
                return false;
            }
        }
        return true;
    }
    
    static public boolean hasMaxCustomDomain() {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from category_domain");
        db.close();
        // Cap of 300000 rows across all categories; true once it is reached.
        return (n >= 300000);
    }
    
    static public boolean hasMaxCustomDomainForCategory(int id) {
        Database db = DaoUtil.getDbConfig();
        // The same cap as hasMaxCustomDomain, counted only within one category.
        int n = db.queryInt("select count(*) from category_domain where category_id = " + id);
        db.close();
        return (n >= 300000);
    }
    
    static public boolean isDupCategoryDomain(String domain, int id) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from category_domain where domain = ? and category_id = ?", domain, id);
        db.close();
        return n > 0;
    }
    
    static public boolean isValidIp(String ip) {
        return InputValidator.isIp(ip);
    }
    
    static public boolean isValidDomain(String domain) {
        return InputValidator.isDomain(domain);
    }
    
    static public boolean isValidEmail(String email) {
        return InputValidator.isEmail(email);
    }

    static public boolean isValidClassificationRule(String fullRegex) {
        // Empty alternatives would let the pattern match nothing, so "a||b", "(|a)" and "(a|)" are
        // rejected before compiling.
        if (fullRegex.contains("||") || fullRegex.contains("(|") || fullRegex.contains("|)")) {
            return false;
        }
        // Each backslash and the character after it are removed before the length test, e.g. "\.a"
        // leaves "a", length 1, which is rejected.
        String target = fullRegex.replaceAll("\\\\.", "");
        if (target.length() < 2) {
            return false;
        }
        try {
            // test the compiled regex on empty string
            if (Pattern.compile(fullRegex, Pattern.CASE_INSENSITIVE).matcher("").find()) {
                return false;
            }
        } catch (Exception ex) {
            // Syntax errors while compiling count as invalid rather than propagating.
            return false;
        }
        return true;
    }
    
    static public boolean isDupClassificationRule(String domainRegex, String fullRegex, int id) {
        try (Database db = DaoUtil.getDbConfig()) {
            // A duplicate must match on target, keyword and category together.
            int n = db.queryInt("select count(*) from classifier_ruleset where target = ? and keyword = ? and category_id = ?", domainRegex, fullRegex, id);
            return n > 0;
        }
    }
    
    static public boolean isDupZoneFile(String domain) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from zone_file where domain = ?", domain);
        db.close();
        return n > 0;
    }
    
    static public boolean isValidRepositoryUrl(String repoUrl) {
        return repoUrl.matches("https?://.*/.+\\.(txt|tgz|tar\\.gz)");
    }
    
    static public boolean isValidBlocklistUrl(String url) {
        return url.matches("https?://.*");
    }
    
    static public String findInvalidAllowedIp(String ipToken) {
        // Returns the first bad whitespace-separated entry, or "" when every entry is accepted.
        String[] ipTokens = ipToken.split("\\s+");
        for (String token : ipTokens) {
            token = token.trim();
            // Entries starting with "px" are skipped without any format check.
            if (token.startsWith("px")) {
                continue;
            }
            if (token.contains("/")) {
                try {
                    // An entry with "/" must both parse and validate as a CIDR block. Any
                    // exception makes that entry the result.
                    CidrBlock cidr = new CidrBlock(token);
                    cidr.parse();
                    cidr.validate();
                    continue;
                }
                catch (Exception ex) {
                    return token;
                }
            }
            if (token.contains("-")) {
                String[] words = token.split("-");
                if (words.length != 2) {
                    return token;
                }
                String startIp = words[0];
                String endIp = words[1];
                if (InputValidator.ipToLong(startIp) > InputValidator.ipToLong(endIp)) {
                    return token;
                }
                if (InputValidator.isIp(startIp) && InputValidator.isIp(endIp)) {
                    continue;
                }
                return token;
            }
            if (InputValidator.isIp(token)) {
                continue;
            }
            return token;
        }
        return "";
    }
    
    static public boolean isValidUpstreamDnsServer(String server) {
        // A bare address must be an IP. Otherwise exactly one colon is allowed, separating an IP
        // from a port.
        if (!server.contains(":")) {
            return InputValidator.isIp(server);
        }
        String[] parts = server.split(":");
        if (parts.length != 2) {
            return false;
        }
        if (!InputValidator.isIp(parts[0])) {
            return false;
        }
        int port = StringUtils.toInt(parts[1]);
        return (port > 0 && port <= 65535);
    }
    
    static public boolean isDupDhcpAllowedMac(String mac) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from dhcp_allowed_mac where mac = ?", mac);
        db.close();
        return n > 0;
    }
    
    static public boolean isDupDhcpDeniedMac(String mac) {
        Database db = DaoUtil.getDbConfig();
        int n = db.queryInt("select count(*) from dhcp_denied_mac where mac = ?", mac);
        db.close();
        return n > 0;
    }
    
    static public boolean isValidMac(String mac) {
        return InputValidator.isMac(mac);
    }
    
    static public boolean isDupDhcpReservedIp(String ip, String mac) {
        Database db = DaoUtil.getDbConfig();
        // A clash on either the IP or the MAC counts as a duplicate.
        int n = db.queryInt("select count(*) from dhcp_reserved_ip where ip = ? or mac = ?", ip, mac);
        db.close();
        return n > 0;
    }

    static public boolean isDhcpReservedIpOutOfRange(String ip) {
        DhcpSetup setup = DhcpSetup.getInstance();
        long n = InputValidator.ipToLong(ip);
        // Compares the numeric IP with the configured inclusive DHCP range; true when it falls
        // outside.
        return !(n >= setup.startIpNumeric && n <= setup.endIpNumeric);
    }
}
