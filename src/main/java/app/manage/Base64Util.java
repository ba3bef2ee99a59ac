/*
 * Converts strings to and from Base64 with flag 0 (Android's DEFAULT), which wraps encoded output
 * with line breaks. Input bytes come from the platform charset, and the resulting bytes are read
 * back as UTF-8.
 */
package app.manage;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Util {
    private static final Charset utf8 = Charset.forName("UTF-8");

    public static String decodeBase64(String encodedValue) {
        return new String(Base64.decode(encodedValue.getBytes(), 0), utf8);
    }

    public static String encodeBase64(String originalValue) {
        return new String(Base64.encode(originalValue.getBytes(), 0), utf8);
    }

}
