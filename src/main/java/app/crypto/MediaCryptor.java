/*
 * encrypt and decrypt are inverse static calls. They share keyOf for the key check and the
 * IV-first layout: Base64 of the 16-byte IV followed by the CBC cipher text. No state is kept;
 * each call builds its own Cipher.
 */
package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of cached material. The key is the UTF-8 bytes of the given key text (16, 24
 * or 32 bytes); each encryption draws a fresh IV, stored in front of the cipher text, and the
 * whole is kept as Base64 text.
 */
public class MediaCryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(byte[] plain, String key) throws NoSuchPaddingException, NoSuchAlgorithmException,
        InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        // A fresh random IV each call makes the same plain bytes encrypt to different text.
        // decrypt reads the IV back from the first 16 bytes.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        // Example: 5 plain bytes pad to one 16-byte block, so out is 32 bytes and Base64 gives 44
        // characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static byte[] decrypt(String encrypted, String key) throws NoSuchPaddingException, NoSuchAlgorithmException,
        InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        // Valid text holds the IV plus at least one cipher block, so 16 decoded bytes or fewer are
        // refused before any cipher is built.
        if (in.length <= IV_LENGTH) {
            throw new IllegalBlockSizeException("no cipher text");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new IvParameterSpec(in, 0, IV_LENGTH));
        // A wrong key or altered text usually fails here with BadPaddingException from the padding
        // check.
        return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }

    private static SecretKeySpec keyOf(String key) throws InvalidKeyException {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // Length is counted in UTF-8 bytes, not characters: a 16-character key with one two-byte
        // character has 17 bytes and is refused.
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes, got " + bytes.length);
        }
        return new SecretKeySpec(bytes, "AES");
    }
}
