/*
 * These are thin adapters over Android's Base64: decoding uses the default flags, and encoding
 * writes no line breaks.
 */
package net.jalvobex.printbot.licensing.util;

public class Base64 {

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
