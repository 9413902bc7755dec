package nxd.remote;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

import dbutil.lib.StringUtils;

/**
 * The wire forms of the vendor's licence check (LicenseChecker.checkVersion): the licence line
 * as it goes into the query string, and the answer as it comes back.
 */
public class LicenseApi {

    /** The licence line in URL-safe Base64 (no padding), so it travels in a query parameter. */
    public String encodeSerial(String licenseLine) {
        // For example, "ab" becomes "YWI": there is no "=" padding, and "-" and "_" stand in for
        // "+" and "/".
        return Base64.encodeBase64URLSafeString(StringUtils.toSafeString(licenseLine).getBytes(StandardCharsets.UTF_8));
    }

    /** The first non-blank line of the answer, trimmed: "/BLOCK", a number (the server's time in seconds), or other. */
    public String parseResponse(String response) {
        // "\\R" splits on any line break, \r\n too. An answer with no non-blank line gives "".
        for (String line : StringUtils.toSafeString(response).split("\\R")) {
            if (StringUtils.isNotBlank(line)) {
                return line.trim();
            }
        }

        return "";
    }
}
