package nxd.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stored passwords of users and sub-admins: "pbkdf2$iterations$salt$hash" (PBKDF2 with HMAC-SHA256,
 * a random salt, Base64). A stored 40-hex SHA-1 value of an older database still verifies.
 */
public class PasswordHash {

    public static final String PREFIX = "pbkdf2$";
    private static final int ITERATIONS = 100000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String hash(String plain) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        // 16 salt bytes give 24 Base64 characters and the 32-byte hash gives 44, e.g.
        // "pbkdf2$100000$<24>$<44>".
        return PREFIX + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(plain, salt, ITERATIONS));
    }

    /** Whether the plain password is the one stored; the plain input is always hashed, never taken as a hash. */
    public static boolean matches(String plain, String stored) {
        if (plain == null || stored == null) {
            return false;
        }
        if (stored.matches("[0-9a-fA-F]{40}")) {
            // Compared case-insensitively, without stopping at the first differing byte.
            return MessageDigest.isEqual(DigestUtils.sha1Hex(plain).getBytes(StandardCharsets.US_ASCII),
                    stored.toLowerCase().getBytes(StandardCharsets.US_ASCII));
        }
        String[] part = stored.split("\\$");
        if (!stored.startsWith(PREFIX) || part.length != 4) {
            return false;
        }
        try {
            // The iteration count is read from the stored value, so hashes made with another count
            // still verify.
            return MessageDigest.isEqual(Base64.getDecoder().decode(part[3]),
                    pbkdf2(plain, Base64.getDecoder().decode(part[2]), Integer.parseInt(part[1])));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(String plain, byte[] salt, int iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(plain.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
