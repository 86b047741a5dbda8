package com.wm.app.b2b.server.sftp.client;

import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.data.IData;
import com.wm.util.IDataRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the SFTP client: reading public keys (OpenSSH public key or known_hosts lines),
 * loading and saving the user aliases, and clearing the temporary directory.
 */
public class SFTPClientUtil {

    private SFTPClientUtil() {
    }

    /** Deletes the files of the directory. */
    public static void cleanupDir(File dir) {
        // A null directory, or one that cannot be listed, is left alone. The directory itself is
        // never deleted, only its contents.
        File[] files = dir == null ? null : dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Subdirectories are emptied first because delete fails on a directory that still has
            // entries; a failed delete is ignored.
            if (files[i].isDirectory()) {
                cleanupDir(files[i]);
            }
            files[i].delete();
        }
    }

    /** The key blob of the public key in the file. */
    public static byte[] getPublicKeyFromFile(String fileName) throws SFTPClientException {
        String text;
        try {
            // The whole file is read as UTF-8; a missing or unreadable file becomes
            // ERROR_CANNOT_READ_PUBLIC_KEY_FILE with the file name.
            text = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_CANNOT_READ_PUBLIC_KEY_FILE,
                    null, e, new Object[] { fileName });
        }
        byte[] key = parse(text);
        if (key == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FILE_FORMAT,
                    null, new Object[] { fileName });
        }
        return key;
    }

    /** The key blob of a public key given as text. */
    public static byte[] getPublicKeyFromString(String text) throws SFTPClientException {
        // Null text is treated like text without a key and gives the same error.
        byte[] key = text == null ? null : parse(text);
        if (key == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_UNKNOWN_PUBLIC_KEY_FORMAT,
                    null, new Object[0]);
        }
        return key;
    }

    /**
     * Finds "TYPE BASE64" in the first line that has a key: an OpenSSH public key
     * ("ssh-rsa AAAA... comment") or a known_hosts line ("host ssh-rsa AAAA...").
     */
    private static byte[] parse(String text) {
        // Lines may end in LF or CRLF; the first line with a type word followed by valid Base64
        // decides, and later lines are not read.
        for (String line : text.split("\\r?\\n")) {
            String[] parts = line.trim().split("\\s+");
            // i + 1 < length keeps the Base64 token in range, so a type word at the end of a line
            // is skipped.
            for (int i = 0; i + 1 < parts.length; i++) {
                String t = parts[i];
                // Only ssh-* and ecdsa-sha2-* count as type words, so a leading host name is
                // passed over: in "host ssh-rsa AAAA..." the token "host" fails and "ssh-rsa"
                // takes "AAAA..." as its key.
                if (t.startsWith("ssh-") || t.startsWith("ecdsa-sha2-")) {
                    try {
                        byte[] blob = Base64.getDecoder().decode(parts[i + 1]);
                        // Blobs of 4 bytes or fewer are too short to be a key, so the search goes
                        // on.
                        if (blob.length > 4) {
                            return blob;
                        }
                    } catch (IllegalArgumentException e) {
                        // not Base64; try further
                    }
                }
            }
        }
        return null;
    }

    /** The user aliases kept in the registry, by name. */
    public static Map<String, SFTPUserAlias> loadUserAliases(IDataRegistry registry) {
        // Synchronized and in insertion order, so aliases keep their stored order; iterating still
        // needs the map's own lock, as getUserAliasList takes it.
        Map<String, SFTPUserAlias> aliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());
        Object list = registry.get("userAliases");
        // A missing entry, or one that is not an IData array, gives an empty map.
        if (list instanceof IData[]) {
            IData[] data = (IData[]) list;
            for (int i = 0; i < data.length; i++) {
                SFTPUserAlias a = new SFTPUserAlias(data[i]);
                // Entries without an alias name are dropped; a repeated name keeps the last entry
                // but in the first one's position.
                if (a.getAlias() != null) {
                    aliases.put(a.getAlias(), a);
                }
            }
        }
        return aliases;
    }

    /** The stored form of the aliases. */
    public static IData[] getUserAliasList(Map<String, SFTPUserAlias> aliases) {
        // Locking the map itself keeps size and iteration consistent with concurrent puts; this
        // holds for maps made by Collections.synchronizedMap, such as loadUserAliases returns.
        synchronized (aliases) {
            IData[] out = new IData[aliases.size()];
            int i = 0;
            for (SFTPUserAlias a : aliases.values()) {
                out[i++] = a.getIData();
            }
            return out;
        }
    }

    /** Writes the aliases to the registry's file. */
    public static void saveUserAliases(IDataRegistry registry, IData[] aliases) {
        registry.putWithWrite("userAliases", aliases);
    }
}
