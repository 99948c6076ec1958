/*
 * Holds string helpers built on plain JDK calls. toCacheKey reuses hash, so both give the same 32
 * hex digits and differ only in case.
 */
package app.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class StringUtils {
    /**
     * MD5 of the UTF-8 bytes as 32 upper-case hex digits.
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, which formats as
                // "FF" rather than a sign-extended value.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static String repeat(char c, int count) {
        // Math.max turns a negative count into an empty string instead of a
        // NegativeArraySizeException; repeat('-', 3) gives "---".
        char[] chars = new char[Math.max(count, 0)];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * A file-system-safe key for a name: its lower-case hash.
     */
    public static String toCacheKey(String name) {
        return hash(name).toLowerCase();
    }
}
