package nxd.data;

import org.apache.commons.codec.binary.Base64;

/**
 * The mobile configuration template (single row of table mobile_config). The table holds it
 * Base64-encoded, as Main seeds it: sanitize() encodes before saving, decode() restores the
 * text after reading.
 */
public class MobileConfigData {

    public String template = "";

    /**
     * Encodes the template in place for storage; a missing template becomes "".
     */
    public void sanitize() {
        if (template == null) {
            template = "";
        }
        // A second call encodes the Base64 text again. getBytes() and new String() use the
        // platform charset, so non-ASCII text round-trips only if decode() sees the same one.
        template = new String(Base64.encodeBase64(template.getBytes()));
    }

    /**
     * Decodes the stored template in place; a missing template becomes "".
     */
    public void decode() {
        if (template == null) {
            template = "";
        }
        template = new String(Base64.decodeBase64(template));
    }
}
