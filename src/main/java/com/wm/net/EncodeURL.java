package com.wm.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding and decoding of text (application/x-www-form-urlencoded): a blank becomes '+',
 * other characters outside A-Z, a-z, 0-9 and ".-*_" become %XX escapes of their bytes.
 */
public class EncodeURL {

	private EncodeURL() {
	}

	/** Encodes the text, taking its UTF-8 bytes. */
	public static String encode(String s) {
		return encode(s, "UTF-8");
	}

	public static String encode(String s, String enc) {
		if (s == null) {
			return null;
		}
		try {
			// A null encoding means UTF-8.
			return URLEncoder.encode(s, enc == null ? "UTF-8" : enc);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name falls back to UTF-8 instead of failing.
			return URLEncoder.encode(s, StandardCharsets.UTF_8);
		}
	}

	/** Decodes the text, reading %XX escapes as UTF-8 bytes and '+' as a blank. */
	public static String decode(String s) {
		return decode(s, "UTF-8");
	}

	/**
	 * Decodes the text with the given encoding for the escaped bytes. A '%' not followed by two
	 * hex digits is kept as it is.
	 */
	public static String decode(String s, String enc) {
		if (s == null) {
			return null;
		}
		Charset cs;
		try {
			// Charset.forName throws unchecked exceptions for bad or unsupported names; those fall
			// back to UTF-8.
			cs = Charset.forName(enc == null ? "UTF-8" : enc);
		} catch (RuntimeException e) {
			cs = StandardCharsets.UTF_8;
		}
		// The text is turned into bytes first, so escaped and unescaped characters are both read
		// in the same charset: "a%C3%A9" in UTF-8 gives "aé".
		return unescape(s.getBytes(cs), true, cs);
	}

	/**
	 * Turns %XX escapes in the bytes back into the bytes they stand for and reads the result as
	 * UTF-8.
	 *
	 * @param plusIsBlank also turn '+' into a blank (form data); false for URL paths
	 */
	public static String unescape(byte[] bytes, boolean plusIsBlank) {
		return unescape(bytes, plusIsBlank, StandardCharsets.UTF_8);
	}

	private static String unescape(byte[] bytes, boolean plusIsBlank, Charset cs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (b == '+' && plusIsBlank) {
				out.write(' ');
			} else if (b == '%' && i + 2 < bytes.length && hex(bytes[i + 1]) >= 0 && hex(bytes[i + 2]) >= 0) {
				// "%41" gives (4 << 4) | 1 = 65, the byte of 'A'.
				out.write((hex(bytes[i + 1]) << 4) | hex(bytes[i + 2]));
				i += 2;
			} else {
				out.write(b);
			}
		}
		// Byte sequences that are invalid in the charset become replacement characters; no
		// exception is thrown.
		return new String(out.toByteArray(), cs);
	}

	private static int hex(byte b) {
		if (b >= '0' && b <= '9') {
			return b - '0';
		}
		if (b >= 'a' && b <= 'f') {
			return b - 'a' + 10;
		}
		if (b >= 'A' && b <= 'F') {
			return b - 'A' + 10;
		}
		return -1;
	}
}
