package com.wm.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Reads keys and certificates given as bytes: DER, or PEM text with its BEGIN/END lines.
 */
public class Util {

	private Util() {
	}

	/**
	 * Reads an RSA private key, PKCS#8 ("PRIVATE KEY") or PKCS#1 ("RSA PRIVATE KEY"), DER or
	 * PEM.
	 *
	 * @throws InvalidKeyException when the bytes hold no RSA private key
	 * @throws IOException         when a PEM text cannot be decoded
	 */
	public static PrivateKey loadRSAPrivateKey(byte[] key) throws InvalidKeyException, IOException {
		if (key == null || key.length == 0) {
			throw new InvalidKeyException("No private key data");
		}
		byte[] der = key;
		boolean pkcs1 = false;
		// ISO-8859-1 maps every byte to one char, so binary DER never fails to decode and PEM text
		// reads as written.
		String text = new String(key, StandardCharsets.ISO_8859_1);
		if (text.contains("-----BEGIN")) {
			// Only the first PEM block is read. The "RSA PRIVATE KEY" header marks PKCS#1, and any
			// other header means PKCS#8.
			pkcs1 = text.contains("BEGIN RSA PRIVATE KEY");
			der = pemBody(text);
		} else if (der.length > 4 && der[0] == 0x30 && !looksPkcs8(der)) {
			pkcs1 = true;
		}
		if (pkcs1) {
			der = pkcs1ToPkcs8(der);
		}
		try {
			// The key spec is PKCS#8, which is why PKCS#1 input is converted above.
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		} catch (Exception e) {
			throw new InvalidKeyException("Not an RSA private key: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a certificate chain, one certificate (DER or PEM) per element, in the given order.
	 */
	public static X509Certificate[] loadX509Chain(byte[][] certs) throws CertificateException, IOException {
		// A null array gives null, not an empty chain. An empty array gives an empty chain.
		if (certs == null) {
			return null;
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate[] chain = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			if (certs[i] == null) {
				throw new CertificateException("Certificate " + i + " of the chain is missing");
			}
			// generateCertificate takes DER or PEM. The input order is kept.
			chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certs[i]));
		}
		return chain;
	}

	private static byte[] pemBody(String text) throws IOException {
		int begin = text.indexOf("-----BEGIN");
		int start = text.indexOf('\n', begin);
		// END is searched for after the BEGIN line, so the body lies between the two.
		int end = text.indexOf("-----END", start < 0 ? begin : start);
		if (start < 0 || end < 0) {
			throw new IOException("Malformed PEM text");
		}
		// Line breaks and spaces inside the base64 body are removed before decoding.
		String body = text.substring(start + 1, end).replaceAll("\\s", "");
		try {
			return Base64.getDecoder().decode(body);
		} catch (IllegalArgumentException e) {
			throw new IOException("Malformed PEM text: " + e.getMessage());
		}
	}

	/** A PKCS#8 key starts SEQUENCE { INTEGER 0, SEQUENCE { OID ... } }; PKCS#1 has no inner SEQUENCE. */
	private static boolean looksPkcs8(byte[] der) {
		int i = 1;
		int lenByte = der[i++] & 0xff;
		// In the long form the low bits count the length octets to skip; for example, 30 82 04 be
		// gives i = 4.
		if (lenByte > 0x80) {
			i += lenByte - 0x80;
		}
		// INTEGER version (3 bytes), then the algorithm SEQUENCE
		return i + 3 < der.length && der[i] == 0x02 && der[i + 1] == 0x01 && der[i + 3] == 0x30;
	}

	/** Wraps a PKCS#1 RSAPrivateKey in a PKCS#8 PrivateKeyInfo. */
	private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
		// The AlgorithmIdentifier placed between the version and the wrapped key.
		byte[] algId = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01,
				0x01, 0x05, 0x00 };
		ByteArrayOutputStream octet = new ByteArrayOutputStream();
		octet.write(0x04);
		writeLength(octet, pkcs1.length);
		octet.write(pkcs1, 0, pkcs1.length);
		// Result: SEQUENCE { INTEGER 0, algId, OCTET STRING { pkcs1 } }.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0x02);
		body.write(0x01);
		body.write(0x00);
		body.write(algId, 0, algId.length);
		byte[] o = octet.toByteArray();
		body.write(o, 0, o.length);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(0x30);
		byte[] b = body.toByteArray();
		writeLength(all, b.length);
		all.write(b, 0, b.length);
		return all.toByteArray();
	}

	/**
	 * DER length: one byte under 128, otherwise 0x81 to 0x83 followed by that many big-endian
	 * bytes; for example, 1190 gives 82 04 a6.
	 */
	private static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else if (len < 0x10000) {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len & 0xff);
		} else {
			out.write(0x83);
			out.write(len >> 16);
			out.write((len >> 8) & 0xff);
			out.write(len & 0xff);
		}
	}
}
