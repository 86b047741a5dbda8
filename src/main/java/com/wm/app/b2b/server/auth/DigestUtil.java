package com.wm.app.b2b.server.auth;

import com.wm.util.Config;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Helpers of HTTP Digest authentication (RFC 2617, MD5): digests, their hex form, random values
 * and the lifetime of a nonce (watt.server.auth.digest.nonceTimeout, seconds).
 */
public class DigestUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DigestUtil() {
    }

    /** The MD5 digest of the bytes. */
    public static byte[] getDigest(byte[] data) {
        try {
            // A new digest object on each call, since a MessageDigest keeps state between updates
            // and may not be shared between threads.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes in lower case hex. */
    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Bytes are signed, so the mask keeps the index in 0..15: 0xAB (-85) gives (-85 >> 4)
            // & 0xF = 10 and -85 & 0xF = 11, that is "ab".
            out[2 * i] = HEX[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(out);
    }

    /** The hex MD5 digest of the text, in the given character set (ISO-8859-1 when null). */
    public static String md5Hex(String text, String charset) {
        try {
            return encode(getDigest(text.getBytes(charset == null ? "ISO-8859-1" : charset)));
        } catch (java.io.UnsupportedEncodingException e) {
            // An unknown character set name falls back to the platform's default character set
            // instead of failing.
            return encode(getDigest(text.getBytes()));
        }
    }

    /** 16 random bytes in hex. */
    public static String generateUniqueRandomNumber() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return encode(b);
    }

    /** True when a nonce made at the given time (ms) is older than the nonce timeout. */
    public static boolean isNonceStale(long nonceTime) {
        // Seconds to milliseconds in long arithmetic: the default 300 gives 300000 ms.
        long timeout = Config.getPositiveIntProperty(300, "watt.server.auth.digest.nonceTimeout") * 1000L;
        // A nonce exactly the timeout old is still fresh; only older ones are stale.
        return System.currentTimeMillis() - nonceTime > timeout;
    }
}
