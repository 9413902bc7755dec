package nxd.util;

import org.apache.commons.lang3.RandomStringUtils;

import dbutil.lib.Database;

/** Random alphanumeric strings: user login tokens and other generated names. */
public class TokenGenerator {

    /** A login token of len upper-case letters and digits that no user row holds yet. */
    public static String generate(Database db, int len) {
        String token;
        do {
            // Upper-casing leaves 36 symbols. The loop repeats until no user row holds the token.
            token = randomString(len).toUpperCase();
        } while (db.queryInt("select count(*) from user where token = ?", new Object[] { token }) > 0);
        return token;
    }

    public static String randomString(int len) {
        return RandomStringUtils.secure().nextAlphanumeric(len);
    }

    public static String randomToken(int len) {
        return randomString(len);
    }
}
