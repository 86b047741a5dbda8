package com.webmethods.deployer.common.cipher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the deployer's cipher utility, which protects secure property values in
 * deployment descriptors. Values are encrypted with AES/GCM under a key kept in the file
 * named by the system property com.webmethods.deployer.cipher.keyFile (default
 * ~/.deployer/cipher.key), made on first use; the deployer and every target server must
 * share that file. An encrypted value is "{AES}" followed by base64 of IV and ciphertext.
 */
public final class CipherUtil {

	public static final String KEY_FILE_PROPERTY = "com.webmethods.deployer.cipher.keyFile";
	private static final String PREFIX = "{AES}";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static SecretKey key;

	private CipherUtil() {
	}

	private static synchronized SecretKey key() throws IOException, GeneralSecurityException {
		if (key != null) {
			return key;
		}
		String path = System.getProperty(KEY_FILE_PROPERTY);
		File file = path != null ? new File(path)
				: new File(new File(System.getProperty("user.home"), ".deployer"), "cipher.key");
		if (file.isFile()) {
			key = new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.US_ASCII).trim()), "AES");
		} else {
			KeyGenerator gen = KeyGenerator.getInstance("AES");
			gen.init(256, RANDOM);
			SecretKey k = gen.generateKey();
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			Files.write(file.toPath(), Base64.getEncoder().encode(k.getEncoded()));
			file.setReadable(false, false);
			file.setReadable(true, true);
			file.setWritable(false, false);
			file.setWritable(true, true);
			key = k;
		}
		return key;
	}

	public static String encrypt(String plain) throws IOException, GeneralSecurityException {
		if (plain == null) {
			return null;
		}
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[iv.length + ct.length];
		System.arraycopy(iv, 0, all, 0, iv.length);
		System.arraycopy(ct, 0, all, iv.length, ct.length);
		return PREFIX + Base64.getEncoder().encodeToString(all);
	}

	public static String decrypt(String secured) throws IOException, GeneralSecurityException {
		if (secured == null) {
			return null;
		}
		if (!secured.startsWith(PREFIX)) {
			throw new GeneralSecurityException("value is not encrypted by this cipher");
		}
		byte[] all = Base64.getDecoder().decode(secured.substring(PREFIX.length()));
		if (all.length <= IV_LENGTH) {
			throw new GeneralSecurityException("encrypted value is too short");
		}
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
		return new String(c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
