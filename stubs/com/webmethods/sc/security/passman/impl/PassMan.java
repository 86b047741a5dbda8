package com.webmethods.sc.security.passman.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordAdministrator;
import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.PasswordManagerException;

/**
 * Stand-in for the password manager. Passwords are kept by handle in the data store
 * file, each encrypted with AES-GCM under a key derived (PBKDF2) from the master
 * password and the store's salt. The master password file keeps the master password
 * (sealed with a random key of its own, so the server can start unattended), when
 * it was last changed and its expiry interval. A new store starts with the master
 * password "manage". Handles starting with "wm." are the product's internal ones.
 */
public class PassMan implements PasswordManager, PasswordAdministrator
{
    static final int STATE_ACTIVE = 0;
    static final int STATE_EXPIRED = 1;
    static final int STATE_EXPIRING_SOON = 2;
    static final int STATE_INVALID = 3;

    private static final String INITIAL_MASTER_PASSWORD = "manage";
    private static final String CHECK_TEXT = "passman-check";
    private static final String DEFAULT_ENCRYPTOR = "AES";
    private static final int EXPIRING_SOON_DAYS = 14;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;
    private final File storeFile;
    private final File masterFile;
    private final List<String> encryptors = new ArrayList<String>();
    private final String defaultEncryptor;
    private final Properties store = new Properties();
    private char[] master;
    private long lastChanged;
    private int expirationInterval;
    private SecretKey key;
    private boolean valid;

    PassMan(String id, PassManConfig config) throws PasswordManagerException
    {
        this.id = id;
        this.storeFile = file(config.getDataStoreParams(), "config/txnPassStore.dat");
        this.masterFile = file(config.getMasterPasswordParams(), "config/empw.dat");
        encryptors.addAll(config.getEncryptors().keySet());
        if (encryptors.isEmpty()) {
            encryptors.add(DEFAULT_ENCRYPTOR);
        }
        String def = config.getDefaultEncryptorCode();
        defaultEncryptor = def != null && encryptors.contains(def) ? def : encryptors.get(0);
        try {
            loadMaster(config.getMasterExpirationInterval());
            loadStore();
        } catch (IOException e) {
            throw new PasswordManagerException("Cannot open password store " + storeFile + ": " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new PasswordManagerException("Cannot unlock password store " + storeFile + ": " + e.getMessage(), e);
        }
    }

    private static File file(Map params, String dflt)
    {
        Object name = params == null ? null : params.get("fileName");
        File f = new File(name == null ? dflt : name.toString());
        return f.isAbsolute() ? f : new File(System.getProperty("watt.server.homeDir", "."), f.getPath());
    }

    // ---- files ----

    private static Properties read(File f) throws IOException
    {
        Properties p = new Properties();
        if (f.exists()) {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        return p;
    }

    private static void write(File f, Properties p) throws IOException
    {
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(f.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                throw new IOException("Cannot replace " + f);
            }
        }
    }

    private void loadMaster(int initialInterval) throws IOException, GeneralSecurityException
    {
        Properties p = read(masterFile);
        String sealKey = p.getProperty("key");
        String sealed = p.getProperty("value");
        if (sealKey == null || sealed == null) {
            master = INITIAL_MASTER_PASSWORD.toCharArray();
            lastChanged = System.currentTimeMillis();
            expirationInterval = Math.max(0, initialInterval);
            saveMaster();
            return;
        }
        SecretKey k = new SecretKeySpec(Base64.getDecoder().decode(sealKey), "AES");
        master = chars(decrypt(k, sealed));
        lastChanged = Long.parseLong(p.getProperty("lastChanged", String.valueOf(System.currentTimeMillis())));
        expirationInterval = Integer.parseInt(p.getProperty("expirationInterval", "0"));
    }

    private void saveMaster() throws IOException
    {
        byte[] k = new byte[32];
        RANDOM.nextBytes(k);
        Properties p = new Properties();
        try {
            p.setProperty("value", encrypt(new SecretKeySpec(k, "AES"), bytes(master)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        p.setProperty("key", Base64.getEncoder().encodeToString(k));
        p.setProperty("lastChanged", String.valueOf(lastChanged));
        p.setProperty("expirationInterval", String.valueOf(expirationInterval));
        write(masterFile, p);
    }

    private void loadStore() throws IOException, GeneralSecurityException
    {
        store.clear();
        store.putAll(read(storeFile));
        if (store.getProperty("salt") == null) {
            newSalt(master);
            saveStore();
            valid = true;
            return;
        }
        key = deriveKey(master, Base64.getDecoder().decode(store.getProperty("salt")));
        valid = checks(key);
    }

    private boolean checks(SecretKey k)
    {
        try {
            return CHECK_TEXT.equals(new String(decrypt(k, store.getProperty("check")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    private void newSalt(char[] pw) throws GeneralSecurityException
    {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        store.setProperty("salt", Base64.getEncoder().encodeToString(salt));
        key = deriveKey(pw, salt);
        store.setProperty("check", encrypt(key, CHECK_TEXT.getBytes(StandardCharsets.UTF_8)));
    }

    private void saveStore() throws IOException
    {
        write(storeFile, store);
    }

    // ---- crypto ----

    private static SecretKey deriveKey(char[] pw, byte[] salt) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec(pw, salt, 65536, 256);
        try {
            byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(k, "AES");
        } finally {
            spec.clearPassword();
        }
    }

    private static String encrypt(SecretKey k, byte[] plain) throws GeneralSecurityException
    {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain);
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        Arrays.fill(plain, (byte) 0);
        return Base64.getEncoder().encodeToString(out);
    }

    private static byte[] decrypt(SecretKey k, String text) throws GeneralSecurityException
    {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, in, 0, 12));
        return c.doFinal(in, 12, in.length - 12);
    }

    private static byte[] bytes(char[] chars)
    {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return b;
    }

    private static char[] chars(byte[] b)
    {
        CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(b));
        char[] c = new char[cb.remaining()];
        cb.get(c);
        Arrays.fill(b, (byte) 0);
        return c;
    }

    // ---- PasswordManager ----

    public boolean storePassword(String handle, WmSecureString password)
    {
        return storePassword(handle, password, null);
    }

    public synchronized boolean storePassword(String handle, WmSecureString password, String encryptionCode)
    {
        if (handle == null || handle.length() == 0 || password == null || !valid) {
            return false;
        }
        String code = encryptionCode == null ? defaultEncryptor : encryptionCode;
        if (!encryptors.contains(code)) {
            return false;
        }
        Properties before = (Properties) store.clone();
        try {
            store.setProperty("p." + handle, encrypt(key, password.toByteArray()));
            store.setProperty("c." + handle, code);
            saveStore();
            return true;
        } catch (Exception e) {
            store.clear();
            store.putAll(before);
            return false;
        }
    }

    public synchronized WmSecureString retrievePassword(String handle)
    {
        String v = handle == null || !valid ? null : store.getProperty("p." + handle);
        if (v == null) {
            return null;
        }
        try {
            char[] c = chars(decrypt(key, v));
            WmSecureString s = new WmSecureString(c);
            Arrays.fill(c, '\0');
            return s;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public synchronized String retrieveEncryptionCode(String handle)
    {
        return handle == null ? null : store.getProperty("c." + handle);
    }

    public synchronized boolean removePassword(String handle)
    {
        if (handle == null || store.getProperty("p." + handle) == null) {
            return false;
        }
        Properties before = (Properties) store.clone();
        store.remove("p." + handle);
        store.remove("c." + handle);
        try {
            saveStore();
            return true;
        } catch (IOException e) {
            store.clear();
            store.putAll(before);
            return false;
        }
    }

    public synchronized boolean handleInUse(String handle)
    {
        return handle != null && store.getProperty("p." + handle) != null;
    }

    public String[] listHandles()
    {
        return handles(null);
    }

    /** @param prefix only handles starting with it; null for all */
    public String[] listHandles(String prefix) throws PasswordManagerException
    {
        return handles(prefix);
    }

    /** Handles of the product's own passwords (starting with "wm."). */
    public String[] listInternalHandles() throws PasswordManagerException
    {
        return handles("wm.");
    }

    private synchronized String[] handles(String prefix)
    {
        TreeSet<String> set = new TreeSet<String>();
        for (String k : store.stringPropertyNames()) {
            if (k.startsWith("p.")) {
                String h = k.substring(2);
                if (prefix == null || h.startsWith(prefix)) {
                    set.add(h);
                }
            }
        }
        return set.toArray(new String[0]);
    }

    public String[] listEncryptors()
    {
        return encryptors.toArray(new String[0]);
    }

    /**
     * Sets every stored password to empty under the current master password, keeping
     * the handles and their encryption codes; the way back into a store whose passwords
     * can no longer be read.
     * @return the number of passwords reset
     */
    public synchronized int resetAllPasswords() throws PasswordManagerException
    {
        String[] all = handles(null);
        Properties before = (Properties) store.clone();
        try {
            if (!valid) {
                newSalt(master);
            }
            for (String h : all) {
                store.setProperty("p." + h, encrypt(key, new byte[0]));
            }
            saveStore();
            valid = true;
            return all.length;
        } catch (Exception e) {
            store.clear();
            store.putAll(before);
            throw new PasswordManagerException("Cannot reset passwords of " + storeFile + ": " + e.getMessage(), e);
        }
    }

    // ---- PasswordAdministrator ----

    public synchronized boolean verifyMasterPassword(WmSecureString password)
    {
        return password != null && Arrays.equals(master, password.getChars());
    }

    public synchronized int updateMasterPassword(WmSecureString oldPassword, WmSecureString newPassword)
    {
        if (!verifyMasterPassword(oldPassword) || newPassword == null || newPassword.length() == 0) {
            return -1;
        }
        char[] newMaster = newPassword.getChars();
        Properties before = (Properties) store.clone();
        char[] oldMaster = master;
        long oldChanged = lastChanged;
        SecretKey oldKey = key;
        try {
            List<String> all = new ArrayList<String>(Arrays.asList(handles(null)));
            Properties plain = new Properties();
            if (valid) {
                for (String h : all) {
                    plain.setProperty(h, new String(decrypt(oldKey, store.getProperty("p." + h)), StandardCharsets.UTF_8));
                }
            }
            newSalt(newMaster);
            for (String h : all) {
                String pw = plain.getProperty(h);
                if (pw != null) {
                    store.setProperty("p." + h, encrypt(key, pw.getBytes(StandardCharsets.UTF_8)));
                }
            }
            master = newMaster;
            lastChanged = System.currentTimeMillis();
            saveStore();
            saveMaster();
            valid = true;
            return plain.size();
        } catch (Exception e) {
            store.clear();
            store.putAll(before);
            master = oldMaster;
            lastChanged = oldChanged;
            key = oldKey;
            return -1;
        }
    }

    public synchronized int getMasterExpirationInterval()
    {
        return expirationInterval;
    }

    public synchronized void setMasterExpirationInterval(int days)
    {
        int old = expirationInterval;
        expirationInterval = Math.max(0, days);
        try {
            saveMaster();
        } catch (IOException e) {
            expirationInterval = old;
            throw new IllegalStateException("Cannot save " + masterFile + ": " + e.getMessage(), e);
        }
    }

    public synchronized Date getMasterLastChangedDate()
    {
        return new Date(lastChanged);
    }

    /** @return when the master password expires, or null when it never does */
    public synchronized Date getMasterExpirationDate()
    {
        return expirationInterval <= 0 ? null : new Date(lastChanged + expirationInterval * DAY);
    }

    /** @return whole days left before the master password expires (0 when expired), -1 when it never does */
    public synchronized int daysToMasterExpiration()
    {
        if (expirationInterval <= 0) {
            return -1;
        }
        long left = lastChanged + expirationInterval * DAY - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    /** @return 0 active, 1 expired, 2 expiring soon, 3 invalid (the store can't be unlocked) */
    public synchronized int getMasterPasswordState()
    {
        if (!valid) {
            return STATE_INVALID;
        }
        if (expirationInterval <= 0) {
            return STATE_ACTIVE;
        }
        long left = lastChanged + expirationInterval * DAY - System.currentTimeMillis();
        if (left <= 0) {
            return STATE_EXPIRED;
        }
        return left <= EXPIRING_SOON_DAYS * DAY ? STATE_EXPIRING_SOON : STATE_ACTIVE;
    }

    /** True when the master password unlocks the store. */
    public synchronized boolean sanityCheck()
    {
        return valid && checks(key);
    }
}
