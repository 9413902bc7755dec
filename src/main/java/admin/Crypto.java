package admin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts licence serials and uid lines (LicenseManager): AES (ECB, PKCS5 padding) with the
 * Base64 key it is given, over Base64 cipher text, to UTF-8 text. Decrypt only. Anything this key
 * did not encrypt (wrong key, bad Base64, bad padding, bytes that are not text) throws.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final SecretKeySpec key;

    public Crypto(String key) {
        this.key = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    }

    public String decrypt(String cipherText) throws Exception {
        // A new Cipher is made on each call because Cipher instances are not thread-safe; one
        // Crypto can then be shared across threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);

        // trim() drops the line breaks and spaces around text read from a file, which the Base64
        // decoder would reject.
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));

        // A CharsetDecoder throws on bytes that are not valid UTF-8; new String(...) would replace
        // them silently.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
    }
}
