/*
 * Encodes bytes as standard Base64 on a single line, with no line breaks.
 */
package com.alsalin.games.worldship.util;

public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
