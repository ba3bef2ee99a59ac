/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding, using a key literal held in the
 * source, and returns the ciphertext as Base64 text. encrypt calls encryptToBase64 with flag 0,
 * which turns the input into UTF-8 bytes, passes them to encryptAes, then Base64-encodes the
 * result.
 */
package app.manage;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

    public static byte[] encryptAes(byte[] inputData, byte[] key) {
        // Only a 16-byte key (AES-128) passes. Any other length throws before the try block, so
        // the caller gets the exception rather than null.
        if (key.length != 16) {
            throw new RuntimeException("Invalid AES key length (must be 16 bytes)");
        }

        try {
            byte[] encodedKey = new SecretKeySpec(key, "AES").getEncoded();
            SecretKeySpec secretKey = new SecretKeySpec(encodedKey, "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, secretKey);

            return cipher.doFinal(inputData);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encrypt(String input) {
        return encryptToBase64(input, 0);
    }

    public static String encryptToBase64(String input, int flags) {
        try {
            byte[] inputData = input.getBytes("UTF-8");
            byte[] key = "YOUR_AES_KEY_16B".getBytes("UTF-8");
            byte[] encryptedData = encryptAes(inputData, key);

            // If encryptAes returned null, Base64.encode fails on it and the generic catch below
            // turns that into an empty string.
            return new String(Base64.encode(encryptedData, flags));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
