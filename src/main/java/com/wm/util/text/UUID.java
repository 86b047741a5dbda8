package com.wm.util.text;

import java.security.SecureRandom;

/**
 * Random (version 4) universally unique identifiers drawn from a secure random source, so they
 * can serve as session ids and tokens. generate gives 32 lower-case hex digits; the formatted
 * forms group them 8-4-4-4-12 with dashes.
 */
public class UUID {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private UUID() {
    }

    private static byte[] next() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        // Keeps the low four bits of byte 6 and sets the high four to 0100, so the 13th hex digit
        // is always 4.
        b[6] = (byte) ((b[6] & 0x0f) | 0x40); // version 4
        // Sets the top two bits of byte 8 to 10, so the 17th hex digit is always 8, 9, a or b.
        b[8] = (byte) ((b[8] & 0x3f) | 0x80); // IETF variant
        return b;
    }

    /** 32 hex digits, no separators. */
    public static String generate() {
        byte[] b = next();
        char[] c = new char[32];
        for (int i = 0; i < 16; i++) {
            // High half first. The mask drops the sign bits that shifting a negative byte brings
            // in, so byte 0xA3 gives "a3".
            c[2 * i] = HEX[(b[i] >> 4) & 0x0f];
            c[2 * i + 1] = HEX[b[i] & 0x0f];
        }
        return new String(c);
    }

    /** The 8-4-4-4-12 form, for example 3f2504e0-4f89-41d3-9a0c-0305e82c3301. */
    public static String generateFormatted() {
        String s = generate();
        // Cuts at 8, 12, 16 and 20, so 32 digits become 36 characters.
        return s.substring(0, 8) + '-' + s.substring(8, 12) + '-' + s.substring(12, 16) + '-'
                + s.substring(16, 20) + '-' + s.substring(20);
    }

    /** An id for a published message; the same form as generateFormatted. */
    public static String generateFormattedMessage() {
        return generateFormatted();
    }
}
