/*
 * Formats a finished MessageDigest as lower-case hex, two characters per byte, so a 16-byte MD5
 * gives 32 characters.
 */
package com.zenbevio.renmerel.data;

import java.security.MessageDigest;

public final class DigestHelper {

    private DigestHelper() {
    }

    // Lower-case hex of the digest.
    public static String digestToString(MessageDigest digest) {
        StringBuilder result = new StringBuilder();
        for (byte b : digest.digest()) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
}
