/*
 * Computes a string once from an embedded encoded constant and caches it in a static field for
 * later calls.
 */
package com.sylavio.util;

import com.sylavio.util.codec.Decoder;

public class SecretHolder {
    private static String cachedSecret = null;

    // 逐字符异或0xE0解码
    private static String xorDecode(String encoded) {
        char[] b = encoded.toCharArray();
        for (int i = 0; i < b.length; i++) {
            b[i] ^= 0xE0;
        }
        return new String(b);
    }

    public static String getSecret() {
        // If decoding throws, the cache stays null, so this call returns null and the next call
        // retries.
        if (cachedSecret == null) {
            try {
                cachedSecret = xorDecode(Decoder.decode("wouJywMRdmKYsmMevxbInCPOngaIeyGWtmUWaBBAp4R="));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedSecret;
    }
}
