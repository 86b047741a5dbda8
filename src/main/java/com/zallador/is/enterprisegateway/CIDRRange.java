package com.zallador.is.enterprisegateway;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A range of IP addresses in CIDR form, e.g. "10.0.0.0/8" or "2001:db8::/32"; an address without
 * a prefix length stands for itself alone. IPv4 and IPv6 addresses are never in each other's
 * ranges.
 */
public class CIDRRange {

	private final byte[] network;
	private final int prefix;
	private final String text;

	/**
	 * Throws IllegalArgumentException for a malformed range and UnknownHostException for an
	 * address that is not a literal IP address.
	 */
	public CIDRRange(String cidr) throws UnknownHostException {
		if (cidr == null || cidr.trim().length() == 0) {
			throw new IllegalArgumentException("empty CIDR range");
		}
		String s = cidr.trim();
		int slash = s.indexOf('/');
		// Without a slash, the prefix is the full length (32 bits for IPv4, 128 for IPv6), so the
		// range is one address.
		String addr = slash < 0 ? s : s.substring(0, slash);
		byte[] bytes = parseLiteral(addr);
		int bits = bytes.length * 8;
		int len = bits;
		if (slash >= 0) {
			try {
				len = Integer.parseInt(s.substring(slash + 1).trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("invalid prefix length in " + s);
			}
			// The prefix length must be 0–32 for IPv4 and 0–128 for IPv6. /0 covers every address
			// of that family.
			if (len < 0 || len > bits) {
				throw new IllegalArgumentException("invalid prefix length in " + s);
			}
		}
		this.prefix = len;
		this.network = mask(bytes, len);
		// toString gives the trimmed text as written, host bits included.
		this.text = s;
	}

	/** The bytes of a literal IPv4 or IPv6 address; no name is looked up. */
	private static byte[] parseLiteral(String addr) throws UnknownHostException {
		String a = addr.trim();
		if (a.startsWith("[") && a.endsWith("]")) {
			// Accepts the bracketed form used in URLs, as in "[::1]".
			a = a.substring(1, a.length() - 1);
		}
		// Only a colon or four dotted groups of 1–3 digits count, so getByName is never handed a
		// host name to look up.
		boolean literal = a.indexOf(':') >= 0 || a.matches("\\d{1,3}(\\.\\d{1,3}){3}");
		if (!literal) {
			throw new UnknownHostException(addr + " is not an IP address");
		}
		return InetAddress.getByName(a).getAddress();
	}

	private static byte[] mask(byte[] addr, int len) {
		byte[] r = addr.clone();
		for (int i = 0; i < r.length; i++) {
			// The number of prefix bits in byte i, from 0 to 8. For /20, bytes 0 and 1 keep 8
			// bits, byte 2 keeps 4 (mask 0xff00 >> 4 = 0x0ff0, low byte 0xf0), and the rest keep
			// 0.
			int keep = Math.max(0, Math.min(8, len - i * 8));
			r[i] = (byte) (r[i] & (0xff00 >> keep));
		}
		return r;
	}

	/** True when the address (a literal IP address) is in this range. */
	public boolean isInRange(String hostAddr) throws UnknownHostException {
		if (hostAddr == null) {
			return false;
		}
		byte[] bytes = parseLiteral(hostAddr);
		// A 4-byte address never matches a 16-byte network, and the reverse.
		if (bytes.length != network.length) {
			return false;
		}
		return Arrays.equals(mask(bytes, prefix), network);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CIDRRange)) {
			return false;
		}
		CIDRRange other = (CIDRRange) o;
		// The text is left out, so ranges written differently but covering the same addresses are
		// equal. hashCode uses the same two fields.
		return prefix == other.prefix && Arrays.equals(network, other.network);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(network) * 31 + prefix;
	}

	@Override
	public String toString() {
		return text;
	}
}
