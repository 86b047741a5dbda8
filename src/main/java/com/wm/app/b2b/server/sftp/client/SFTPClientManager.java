/*
 * Keeps the SFTP client configuration and opens JSch sessions from it. That configuration is user
 * aliases, each holding credentials tied to a server alias, and server aliases, each holding host,
 * port, host key, key exchange list and proxy alias. A single instance is built by initialize or
 * initializeOffline, and getInstance returns null until one of them has run. Outside iLive, init
 * loads one default alias registry, key directory, temp directory and server repository; in iLive,
 * TenantData entries keyed by package name are added by loadPackageAliases or postload and dropped
 * by unloadPackageAliases or postunload. Each private lookup helper picks the tenant's data when
 * present and otherwise falls back to the instance defaults. Passwords and passphrases live in a
 * PasswordManager under handles built from tenant and alias; login reads them back and hands a
 * ConnectionDetails to connect, which uses a named proxy alias, the default proxy selector, or a
 * direct connection.
 */
package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.zallador.net.IPAddressUtil;
import com.zallador.util.IDataMap;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.ISProxy;
import com.wm.net.ISProxySelector;
import com.wm.net.NetException;
import com.wm.net.resources.NetExceptionBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.resources.ValidationExceptionBundle;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * This class performs all the operations on SFTP client configuration items
 * exposed through server APIs.
 * 
 */
public final class SFTPClientManager {

    /**
     * Set once under the class lock by initialize or initializeOffline; whichever runs first
     * decides the root directory, and the other then does nothing.
     */
    private static SFTPClientManager instance;
    /**
     * Extra cipher names from the watt.ssh.jsch.ciphers system property, split on commas. The
     * field is static, so the list read by init is shared by every session this class opens. It
     * stays null when the property is empty, and then both cipher merge methods keep the JSch
     * lists as they are.
     */
    private static String[] additionalCiphers = null;

    /**
     * Default server alias repository; login also installs it as the JSch host key repository.
     * Init never assigns it while inILive is true, so in that mode it stays null.
     */
    private SFTPServerAliasRepository sftpSvrAliasManager;
    /**
     * Directory that holds copied private key files; aliases store only a file name, which
     * getPrivateKeyFile resolves against this directory.
     */
    private File identitiesDir;
    /**
     * Scratch directory for host key files written by getSFTPServerHostKey; addServerAlias deletes
     * a key file taken from here once it is stored.
     */
    private File sftpTempDir;

    /**
     * Persistent store behind userAliases; every create, update or remove rewrites the whole alias
     * list through it.
     */
    private IDataRegistry userAliasesRegistry = null;
    /**
     * Default user aliases keyed by alias name. The LinkedHashMap keeps insertion order, so
     * listUserAliases returns them in load and creation order. Init replaces this map with the
     * loaded one when not in iLive.
     */
    private Map<String, SFTPUserAlias> userAliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());

    // map to store TenantData key is packageName
    private Map<String, TenantData> tenantMap = new ConcurrentHashMap<String, TenantData>();
    // proxy related vars
    private String _proxyHost = null;
    /**
     * Host and port of the proxy most recently chosen by connect or setupProxyAlias. They are
     * instance fields shared by all calls, and connectWithProxy reads them only to build its debug
     * log arguments.
     */
    private int _proxyPort;

    /**
     * Resolves the SFTP config directory and its subdirectories under the root given to init;
     * loadPackageAliases also passes it to each TenantData.
     */
    private Resources resources = null;

    /**
     * Uses the server home directory as the root; a call made after the instance exists returns at
     * once.
     */
    public static synchronized void initialize() throws IOException {
        if (null == instance) {
            instance = new SFTPClientManager();
            instance.init(Server.getHomeDir());
        }
    }

    /**
     * Same as initialize, but the caller chooses the root directory.
     */
    public static synchronized void initializeOffline(File rootDir) throws IOException {
        if (null == instance) {
            instance = new SFTPClientManager();
            instance.init(rootDir);
        }
    }

    /**
     * Returns null until initialize or initializeOffline has run.
     */
    public static synchronized SFTPClientManager getInstance() {
        return instance;
    }

    private void init(File rootDir) throws IOException {
        resources = new Resources(rootDir, true);
        // The property is read only here, so a later change has no effect on the cipher list.
        String ciphersString = System.getProperty("watt.ssh.jsch.ciphers", "");

        if (!Strings.isEmpty(ciphersString)) {
            // Example: "cipherA, cipherB" yields two entries; the space before cipherB is removed
            // later by trim when the names are merged.
            additionalCiphers = ciphersString.split(",");
            // Appends the extra names to JSch's process-wide cipher defaults, so every session
            // created afterwards starts with them.
            setAdditionalCiphersGlobal();
        }

        // In iLive no default directories, registry or repository are created; all alias state
        // then comes from TenantData entries loaded later.
        if (!inILive()) {
            File sftpConfigDir = resources.getSFTPDir();

            identitiesDir = resources.getDir(sftpConfigDir, "identities");
            sftpTempDir = resources.getDir(sftpConfigDir, "temp");

            // Runs at startup, before any getSFTPServerHostKey call can place a fetched key file
            // in this directory.
            SFTPClientUtil.cleanupDir(sftpTempDir);

            String sftpUserAliasesConfigFile = sftpConfigDir + SFTPClientConstants.FILE_SEPARATOR
                                               + "sftpUserAliases.cnf";

            sftpSvrAliasManager = new SFTPServerAliasRepository(sftpConfigDir);
            userAliasesRegistry = new IDataRegistry(sftpUserAliasesConfigFile, new IDataXMLCoder());
            // The loaded map replaces the empty map from the field initializer.
            userAliases = SFTPClientUtil.loadUserAliases(userAliasesRegistry);
        }
    }
    
    /**
     * No tenant, so the result always comes from the default map.
     */
    public IData[] listUserAliases() {
        return listUserAliases(null);
    }

    /**
     * This method is used to retrieve existing user aliases.
     * @param tenantID
     * @return All existing user aliases in an an array of IData.
     */
    public IData[] listUserAliases(String tenantID) {
        // In iLive an unknown tenant gives a new empty map, so the result is an empty array rather
        // than an error.
        Map<String, SFTPUserAlias> aliases = getUserAliases(tenantID);
        IData [] iDataUserAliases = new IData[aliases.size()];

        Set<String> keySet = aliases.keySet();
       
        int i=0;
        for (String key : keySet) {
            SFTPUserAlias valObj = aliases.get(key);
            // Each entry becomes a new IData filled with the alias's top-level pairs, so adding or
            // removing keys in a returned element leaves the alias's own IData alone.
            iDataUserAliases[i] = IDataFactory.create();
            IDataUtil.copy(valObj.getIData(), iDataUserAliases[i]);
            i++;
        }
        return iDataUserAliases;
    }

    /**
     * This method is used to get user alias information.
     * @param data
     * @return the user alias
     * @throws SFTPClientException
     */
    public SFTPUserAlias getUserAlias(IData data) throws SFTPClientException, ValidationException {

        IDataMap userAliasMap = new IDataMap(data);

        // Null outside iLive; in iLive the packageName value picks the tenant whose map is
        // searched.
        String tenantID = getTenantId(userAliasMap);

        String alias = ValidationsUtil.getString(userAliasMap, "alias");

        Map<String, SFTPUserAlias> aliases = getUserAliases(tenantID);

        SFTPUserAlias userAlias = aliases.get(alias);

        // An unknown alias becomes an SFTPClientException whose message argument is the alias
        // name.
        if (userAlias == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST, null,
                                          new Object[] { alias });
        }
        return userAlias;
    }

    /**
     * This method is used to add new user alias.
     * @param data
     * @return the created user alias
     * @throws SFTPClientException 
     * @throws IOException 
     * @throws PasswordManagerException 
     */
    public SFTPUserAlias createUserAlias(IData data) throws SFTPClientException, PasswordManagerException,
                    IOException, ValidationException {

        IDataMap userAliasMap = new IDataMap(data);

        String alias = ValidationsUtil.getString(userAliasMap, "alias");
        // Each tenant has its own map, so the duplicate check below covers only this tenant and
        // the same name may exist under another one.
        String tenantID = getTenantId(userAliasMap);
        Map<String, SFTPUserAlias> aliases = getUserAliases(tenantID);
        SFTPUserAlias userAlias = aliases.get(alias);

        // Rejects a name already used in this tenant before any key file or secret is written.
        if (userAlias != null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_USER_ALIAS_ALREADY_EXISTS, null,
                                          new Object[] { alias });
        }

        // With isEdit false, addUserAlias builds a new SFTPUserAlias and copies the key file under
        // a new timestamped name.
        return addUserAlias(data, false);
    }

    /**
     * Returns the value of packageName when running in iLive, otherwise null.
     * @param userAliasMap
     * @return
     * @throws ValidationException 
     */
    private String getTenantId(IDataMap userAliasMap) throws ValidationException {
        // Outside iLive a packageName input is ignored and every operation uses the default maps
        // and directories.
        if(inILive()) {
            return ValidationsUtil.getString(userAliasMap, "packageName");
        }
        return null;
    }

    /**
     * This method is used to update user alias.
     * @param data
     * @return the updated user alias
     * @throws PasswordManagerException
     * @throws IOException
     * @throws SFTPClientException
     */
    public SFTPUserAlias updateUserAlias(IData data) throws PasswordManagerException, IOException,
                    SFTPClientException, ValidationException {
        IDataMap userAliasMap = new IDataMap(data);
        String alias = ValidationsUtil.getString(userAliasMap, "alias");
        String tenantID = getTenantId(userAliasMap);

        // Existence check only; addUserAlias fetches the same object again and changes it in
        // place, so anyone holding it sees the new values.
        SFTPUserAlias userAlias = getUserAliases(tenantID).get(alias);

        if (userAlias == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST, null,
                                          new Object[] { alias });
        }

        // With isEdit true the stored object is reused, so handles and key location not set below
        // keep their earlier values.
        return addUserAlias(data, true);
    }

    /**
     * This method is used to either add new user alias or update existing user alias.
     * @param data
     * @param isEdit
     * @return the user alias
     * @throws PasswordManagerException
     * @throws IOException
     * @throws SFTPClientException
     */
    private SFTPUserAlias addUserAlias(IData data, boolean isEdit) throws PasswordManagerException,
                    IOException, SFTPClientException, ValidationException {

        // Order of work: validate the name, handle the key file or password, check the server
        // alias, read the numeric options, set the fields, save the whole list, and only then
        // delete a replaced key file.
        IDataMap userAliasMap = new IDataMap(data);
        // JSch's global defaults, used below when the maximum tries, compression or compression
        // level inputs are absent.
        String defaultMaxAuthTries = JSch.getConfig("MaxAuthTries");
        String defaultCompressionAlgo = JSch.getConfig("compression.c2s");
        String defaultCompressionLevel = JSch.getConfig("compression_level");

        // Read without ValidationsUtil because validateAliasName next checks for null, empty,
        // forbidden characters and length.
        String alias = userAliasMap.getAsString("alias");

        validateAliasName("alias", alias);

        String tenantID = getTenantId(userAliasMap);

        String userName = ValidationsUtil.getString(userAliasMap, "userName");
        String authenticationType = ValidationsUtil.getString(userAliasMap, "authenticationType");
        SFTPUserAlias userAliasObj = null;

        // On an edit the stored object is reused; on an add a new one is built and is only put in
        // the map near the end of the method.
        if (isEdit) {
            userAliasObj = getUserAliases(tenantID).get(alias);
        } else {
            userAliasObj = new SFTPUserAlias();
        }

        String oldPrivateKeyFileLocation = null;
        File oldPrivateKeyFile = null;

        // Set only when uploaded bytes produced a new key file, so the replaced file is deleted
        // only after the alias list is saved.
        boolean deleteOldKeyFile = false;

        // Public key path: end up with a key file in the tenant's identities directory and, when
        // given, a stored passphrase.
        if ("publicKey".equals(authenticationType)) {
            String keyFileLocation = null;
            String privateKeyFileName = null;

            File sourceKeyFile = null;

            byte[] keyFileBytes = null;
            // In iLive the key arrives as a file name plus bytes, and on an edit both may be left
            // out to keep the current key. Outside iLive a server-side path is always required.
            if (inILive()) {

                if (isEdit) {
                    privateKeyFileName = userAliasMap.getAsString("privateKeyFileName");
                    keyFileBytes = (byte[])userAliasMap.get("privateKeyBytes");
                } else {
                    privateKeyFileName = ValidationsUtil.getString(userAliasMap,
                                                                   "privateKeyFileName");
                    keyFileBytes = (byte[])ValidationsUtil.getObject(userAliasMap, "privateKeyBytes");
                }
            } else {

                keyFileLocation = ValidationsUtil.getString(userAliasMap,
                                                            "privateKeyFileLocation");
            }

            File destKeyFile = null;

            // The alias's current key file, resolved against the tenant's identities directory; it
            // stays null when the alias held no key name.
            if (isEdit) {
                oldPrivateKeyFileLocation = userAliasObj.getKeyFileLocation();

                if (!Strings.isEmpty(oldPrivateKeyFileLocation)) {
                    oldPrivateKeyFile = new File(getIdentitiesDir(tenantID),
                                                 oldPrivateKeyFileLocation);
                }
            }

            if (inILive()) {
                // New bytes were uploaded. Only the last path part of the given name is kept and a
                // timestamp is added, so "keys/id_rsa" becomes "id_rsa_" followed by the current
                // time in milliseconds.
                if (!Strings.isEmpty(privateKeyFileName) && keyFileBytes != null) {
                    StringBuilder destFileNm = new StringBuilder(new File(privateKeyFileName).getName());
                    //private key source file name will be in same format as in the case when on premise when user adds a new/duplicate private key.
                    destFileNm.append('_').append(System.currentTimeMillis());
                    destKeyFile = new File(getIdentitiesDir(tenantID), destFileNm.toString());

                    // Commons IO writes the bytes, creating missing parent directories and
                    // replacing any file of the same name.
                    FileUtils.writeByteArrayToFile(destKeyFile, keyFileBytes);

                    // The old file is kept until the list is saved, so a failure before that point
                    // leaves the alias's current key on disk.
                    deleteOldKeyFile = true;
                } else {
                    // No new bytes, so the current key file is kept; it must still exist, and the
                    // error names its stored location.
                    if (!oldPrivateKeyFile.exists()) {
                        throw new SFTPClientException(
                                                      SFTPClientExceptionBundle.class,
                                                      SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_FILE_NOT_FOUND,
                                                      null,
                                                      new Object[] { oldPrivateKeyFileLocation });
                    }

                    destKeyFile = oldPrivateKeyFile;
                }

            } else {

                // When the caller sends back the stored name, the file is taken from the
                // identities directory instead of being read as a path relative to the working
                // directory.
                if (keyFileLocation.equals(oldPrivateKeyFileLocation)) {
                    sourceKeyFile = oldPrivateKeyFile;
                } else {
                    sourceKeyFile = new File(keyFileLocation);
                }

                // The error names the location exactly as the caller gave it.
                if (!sourceKeyFile.exists()) {
                    throw new SFTPClientException(
                                                  SFTPClientExceptionBundle.class,
                                                  SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_FILE_NOT_FOUND,
                                                  null, new Object[] { keyFileLocation });
                }

                String keyFileName = sourceKeyFile.getName();

                // On an edit, editPrivateKey decides whether to reuse the current file, replace
                // it, or reject a name clash.
                if (isEdit) {
                    destKeyFile = new File(getIdentitiesDir(tenantID), keyFileName);

                    destKeyFile = editPrivateKey(tenantID, alias, sourceKeyFile, destKeyFile);

                } else {
                    // for add private key
                    StringBuilder destFileNm = new StringBuilder(keyFileName);
                    // A new alias always gets a timestamped copy, so two aliases built from the
                    // same source key get separate files.
                    destFileNm.append('_').append(System.currentTimeMillis());
                    destKeyFile = new File(getIdentitiesDir(tenantID), destFileNm.toString());

                    // Fails when a file with that exact name already exists, which needs the same
                    // source name within the same millisecond.
                    addPrivateKey(sourceKeyFile, destKeyFile);
                }
            }

            String handle = null;
            // The passphrase is optional; when it is empty nothing is stored, and an edited alias
            // keeps its previous passphrase handle.
            String passPhrase = userAliasMap.getAsString("passPhrase");

            if (!ValidationsUtil.isNullOREmpty(passPhrase)) {
                // The handle has the form wm.is.admin.sftpclient.pass.phrase.<tenant>.<alias>,
                // without the tenant part when there is no tenant.
                handle = generatePassPhraseHandle(tenantID, alias);
                storePassword(tenantID, handle, passPhrase);
                userAliasObj.setPassPhraseHandle(handle);
            }

            // Only the file name is kept; login rebuilds the full path through getPrivateKeyFile
            // from the tenant's identities directory.
            userAliasObj.setKeyFileLocation(destKeyFile.getName());

        } else if ("password".equals(authenticationType)) {
            // delete old private key file if exists while editing from publicKey to password
            if (isEdit) {
                // Switching an alias from publicKey to password deletes its identity file; the
                // name is null for an alias that never had one.
                String pvtKeyFileLocation = getUserAliases(tenantID).get(alias).getKeyFileLocation();
                if (pvtKeyFileLocation != null) {
                    new File(getIdentitiesDir(tenantID), pvtKeyFileLocation).delete();
                }
            }
            String password = null;
            // The handle depends only on tenant and alias, so storing under it replaces the
            // earlier password.
            String handle = generatePasswordHandle(tenantID, alias);

            // On an iLive edit a blank password means keep the current one: it is read back from
            // the store and written again under the same handle.
            if (isEdit && inILive()) {
                password = userAliasMap.getAsString("password");
                if (Strings.isEmpty(password)) {

                    password = retrivePasswordAsString(tenantID, handle);
                }
            } else {
                // In every other case the password input is required.
                password = ValidationsUtil.getString(userAliasMap, "password");
            }

            storePassword(tenantID, handle, password);
            userAliasObj.setPasswordHandle(handle);

        }

        String sftpServerAlias = ValidationsUtil.getString(userAliasMap, "sftpServerAlias");

        // The server alias must exist in the same tenant's repository. This check runs after key
        // files and secrets have already been written.
        if (!getSftpServerManager(tenantID).serverAliasExists(sftpServerAlias)) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
                                          null, new Object[] { sftpServerAlias });
        }

        // Defaults to JSch's compression.c2s value when the input is absent.
        String compression = userAliasMap.getAsString("compression", defaultCompressionAlgo);
       
        // Retries must be 1 to 6 and default to JSch's MaxAuthTries. The connection timeout is in
        // seconds, at least 0 and 0 by default; login multiplies it by 1000. The session timeout
        // defaults to 30.
        int noOfRetries = ValidationsUtil.getIntegerInRange(userAliasMap, "maximumRetries", 1, 6,
                                                            Integer.parseInt(defaultMaxAuthTries));
        int connTimeout = ValidationsUtil.getIntegerInRange(userAliasMap, "connectionTimeout", 0,
                                                            Integer.MAX_VALUE, 0);
        int sessionTimeout = ValidationsUtil.getIntegerInRange(userAliasMap, "sessionTimeout", 0,
                                                               Integer.MAX_VALUE, 30);

        // Starting level, taken from JSch's compression_level default.
        int compressionLevel = Integer.parseInt(defaultCompressionLevel);

        // When the requested compression equals the JSch default, the level is optional and falls
        // back to the default. Any other value, such as zlib, needs an explicit level from 1 to 9.
        if (defaultCompressionAlgo.equalsIgnoreCase(compression)) {
            compressionLevel = ValidationsUtil.getIntegerInRange(userAliasMap,
                                                                 "compressionLevel", 1, 9,
                                                                 compressionLevel);
        } else {
            //compression differs from the default, then ignore default compression level. user input is required
            compressionLevel = ValidationsUtil.getIntegerInRange(userAliasMap,
                                                                 "compressionLevel", 1, 9);
        }

        // All inputs are now checked, so the remaining fields are written; the key location and
        // handles were already set above.
        userAliasObj.setAlias(alias);
        userAliasObj.setUserName(userName);
        userAliasObj.setAuthenticationType(authenticationType);
        userAliasObj.setNoOfRetries(noOfRetries);
        userAliasObj.setConnTimeout(connTimeout);
        userAliasObj.setSessionTimeout(sessionTimeout);
        userAliasObj.setCompression(compression);
        userAliasObj.setCompressionLevel(compressionLevel);
        userAliasObj.setSftpServerAlias(sftpServerAlias);

        // Inserts a new alias or puts the edited object back under the same key, then the next
        // step saves the full list to that tenant's registry.
        getUserAliases(tenantID).put(alias, userAliasObj);

        SFTPClientUtil.saveUserAliases(getUserAliasRegistry(tenantID),
                                       SFTPClientUtil.getUserAliasList(getUserAliases(tenantID)));

        // Removes a key file that was replaced by uploaded bytes, now that the saved list no
        // longer refers to it.
        if (deleteOldKeyFile && oldPrivateKeyFile != null && oldPrivateKeyFile.exists()) {
            oldPrivateKeyFile.delete();
        }

        return userAliasObj;
    }

    /**
    *
    * @param sourceKeyFile
    * @param destKeyFile
    * @throws SFTPClientException
    * @throws IOException
    */
   private void addPrivateKey(File sourceKeyFile, File destKeyFile) throws SFTPClientException,
                   IOException {

       // Refuses to overwrite an existing identity file; the error names the source file.
       if (destKeyFile.exists()) {
           throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                         SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS,
                                         null, new Object[] { sourceKeyFile.getName() });
       }

       FileUtil.copyTo(sourceKeyFile, destKeyFile);
   }

   /**
    *
    * @param alias
    * @param sourceKeyFile
    * @param destKeyFile
    * @return
    * @throws SFTPClientException
    * @throws IOException
    */
   private File editPrivateKey(String tenantID, String alias, File sourceKeyFile, File destKeyFile)
                   throws SFTPClientException, IOException {

       // Picks the identity file an edited alias will use. If a file named like the source already
       // exists in the identities directory, it is accepted only when it is the alias's current
       // key, compared by absolute path or by name ignoring case, and is then reused without a
       // timestamp. Otherwise the current key file is deleted and the new copy gets a timestamp.
       // Example: an alias on id_rsa_123 that is resubmitted as id_rsa_123 resolves to the same
       // path, so nothing is copied.
       String sourceAbsloultePath = sourceKeyFile.getAbsolutePath();
       String destAbsolutePath = destKeyFile.getAbsolutePath();
       StringBuilder destkeyFileName = new StringBuilder(destKeyFile.getName());
       File filePathBeforeEdit = null;
       // The alias's current key name, or null if it used password authentication;
       // getPrivateKeyFile passes null through unchanged.
       String pvtKeyFileName = getUserAliases(tenantID).get(alias).getKeyFileLocation();
       String pvtKeyFileLocation = getPrivateKeyFile(tenantID, pvtKeyFileName);

       if (destKeyFile.exists()) {

           // A file with this name exists but the alias owns no key, so the name belongs to
           // another alias.
           if (pvtKeyFileLocation == null) {

               throw new SFTPClientException(
                                             SFTPClientExceptionBundle.class,
                                             SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS,
                                             null, new Object[] { sourceKeyFile.getName() });

           } else {

               filePathBeforeEdit = new File(pvtKeyFileLocation);
               // The existing file is some other alias's key only when both its path and its name
               // differ from the alias's current key.
               if ((!destAbsolutePath.equalsIgnoreCase(filePathBeforeEdit.getAbsolutePath()))
                   && (!destKeyFile.getName().equalsIgnoreCase(filePathBeforeEdit.getName()))) {

                   throw new SFTPClientException(
                                                 SFTPClientExceptionBundle.class,
                                                 SFTPClientExceptionBundle.ERROR_PRIVATE_KEY_ALREADY_EXISTS,
                                                 null, new Object[] { sourceKeyFile.getName() });
               }

           }
       } else {

           // No file of this name exists yet, so the alias's current key file, if any, is deleted
           // before the new copy is made.
           if (pvtKeyFileLocation != null) {

               filePathBeforeEdit = new File(pvtKeyFileLocation);
               filePathBeforeEdit.delete();
           }
           // The new copy gets a timestamp so it cannot clash with another alias's key of the same
           // source name.
           destkeyFileName.append('_').append(System.currentTimeMillis());

       }

       // In the reuse case the name is unchanged, so this is the existing file itself.
       destKeyFile = new File(getIdentitiesDir(tenantID), destkeyFileName.toString());

       // The copy is skipped when the source already is the destination, which happens when the
       // stored key is resubmitted.
       if (!sourceAbsloultePath.equalsIgnoreCase(destAbsolutePath)) {

           FileUtil.copyTo(sourceKeyFile, destKeyFile);

       }

       return destKeyFile;
   }

    /**
     * This method is used to remove existing user alias.
     * @param data
     * @return the removed user alias
     * @throws PasswordManagerException
     * @throws SFTPClientException
     */
    public SFTPUserAlias removeUserAlias(IData data) throws PasswordManagerException,
                    SFTPClientException, ValidationException {

        IDataMap userAliasMap = new IDataMap(data);
        String alias = ValidationsUtil.getString(userAliasMap, "alias");
        String tenantID = getTenantId(userAliasMap);
        // The alias is taken out of the map first; the map is saved only after secret and key file
        // cleanup.
        SFTPUserAlias userAlias = getUserAliases(tenantID).remove(alias);

        if (userAlias == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
                                          null, new Object[] { alias });
        }

        String handle = null;
        // Handles are rebuilt from tenant and alias with the same scheme used when storing, not
        // read from the alias object.
        if ("password".equals(userAlias.getAuthenticationType())) {
            handle = generatePasswordHandle(tenantID, alias);
        } else if ("publicKey".equals(userAlias.getAuthenticationType())) {
            handle = generatePassPhraseHandle(tenantID, alias);

            String keyFileNm = userAlias.getKeyFileLocation();
            // Turns the stored file name into an absolute path in the tenant's identities
            // directory before deleting the file.
            keyFileNm = getPrivateKeyFile(tenantID, keyFileNm);
            File keyFile = new File(keyFileNm);
            keyFile.delete();
        }

        if (handle != null) {
            // The tenant's password manager in iLive, the server-wide one otherwise, matching
            // where the secret was stored.
            PasswordManager passman = getPasswordManager(tenantID);
            passman.removePassword(handle);
        }

        // The list saved here no longer contains the removed alias.
        SFTPClientUtil.saveUserAliases(getUserAliasRegistry(tenantID),
                                       SFTPClientUtil.getUserAliasList(getUserAliases(tenantID)));

        return userAlias;
    }

    /**
     * This method is used to store password in secure store.
     * @param tenantID
     * @param handle
     * @param password
     * @throws PasswordManagerException
     */
    private void storePassword(String tenantID, String handle, String password) throws PasswordManagerException {
        // Which manager is used depends on inILive and the tenant, so a secret must be read back
        // through the same tenant it was stored with.
        PasswordManager passman = getPasswordManager(tenantID);
        WmSecureString pass = new WmSecureString(password);
        passman.storePassword(handle, pass);
    }

    /**
     * This method is used to generate password handle to store password in secure store.
     * @param alias
     * @return generated handle.
     */
    private String generatePasswordHandle(String tenantID, String alias) {
        // Example: tenant PkgA and alias ftp1 give wm.is.admin.sftpclient.password.PkgA.ftp1; with
        // no tenant the result is wm.is.admin.sftpclient.password.ftp1.
        if (!Strings.isEmpty(tenantID)) {
            return "wm.is.admin.sftpclient.password." + tenantID + "." + alias;
        }
        return "wm.is.admin.sftpclient.password." + alias;
    }

    /**
     * This method is used to generate password handle to store pass phrase
     * in secure store.
     * 
     * @param alias
     * @return generated handle.
     */
    private String generatePassPhraseHandle(String tenantID, String alias) {
        // Same scheme as password handles with a different prefix, so an alias's password and
        // passphrase never share a handle.
        if (!Strings.isEmpty(tenantID)) {
            return "wm.is.admin.sftpclient.pass.phrase." + tenantID + "." + alias;
        }
        return "wm.is.admin.sftpclient.pass.phrase." + alias;
    }

    /**
     * This method is used to add a new server alias to register into the host
     * key repository.
     * 
     * @param data
     * @throws IOException
     * @throws SFTPClientException
     */
    public void addServerAlias(IData data) throws IOException, SFTPClientException, ValidationException {
        // JSch's global key exchange list, used when no preferred algorithm is given.
        String defaultKeyExchangeAlgo = JSch.getConfig("kex");
        IDataMap svrAliasMap = new IDataMap(data);
        String aliasName = svrAliasMap.getAsString("alias");
        String tenantID = getTenantId(svrAliasMap);

        // Null, empty, forbidden characters and names over 255 characters are rejected before any
        // other input is read.
        validateAliasName("alias", aliasName);

        String hostName = ValidationsUtil.getString(svrAliasMap, "hostName");

        // The port is required and must be 0 to 65535.
        int port = ValidationsUtil.getIntegerInRange(svrAliasMap, "port", 0, 65535);

        String preferredKeyExchangeAlgo = svrAliasMap.getAsString("preferredKeyExchangeAlgorithm",
                                                                  defaultKeyExchangeAlgo);

        // An empty string counts as absent and falls back to the JSch default.
        preferredKeyExchangeAlgo = preferredKeyExchangeAlgo.length() == 0 ? defaultKeyExchangeAlgo
                        : preferredKeyExchangeAlgo;
        String proxyAlias = svrAliasMap.getAsString("proxyAlias");

        // A blank proxy alias becomes null, which makes connect use the default proxy selector.
        proxyAlias = proxyAlias != null && !proxyAlias.trim().isEmpty() ? proxyAlias : null;
        String hostKeyFileName = svrAliasMap.getAsString("hostKeyLocation");
        byte[] hostKey = null;

        // A host key file, such as one written by getSFTPServerHostKey, takes priority over
        // uploaded bytes.
        if (!Strings.isEmpty(hostKeyFileName)) {

            hostKey = SFTPClientUtil.getPublicKeyFromFile(hostKeyFileName);
        }

        // In iLive, when no usable key came from a file, hostKeyBytes is required and is read as
        // UTF-8 text before being parsed.
        if (inILive()) {
            if (hostKey == null || hostKey.length <= 0) {

                byte[] hostKeyBytes = (byte[])ValidationsUtil.getObject(svrAliasMap, "hostKeyBytes");
                hostKey = SFTPClientUtil.getPublicKeyFromString(new String(hostKeyBytes, "UTF-8"));

            }

        } else if (hostKey == null) {

            // Outside iLive a host key file is required; the error names the hostKeyLocation
            // parameter.
            throw new ValidationException(ValidationExceptionBundle.class,
                                          ValidationExceptionBundle.ERROR_PARAM_EMPTY, "",
                                          "hostKeyLocation");
        }

        getSftpServerManager(tenantID).addSFTPServerAlias(aliasName, hostName, port, hostKey,
                                                          preferredKeyExchangeAlgo, proxyAlias);

        // clean up the host key file if it was stored in the temp directory
        File tempDir = getTenantSftpTempDir(tenantID);
        // Deletes the key file only if it sits directly in the tenant's temp directory.
        // File.equals compares path strings, so the same directory written differently does not
        // match.
        if (!Strings.isEmpty(hostKeyFileName)) {
            File keyFile = new File(hostKeyFileName);
            File keyFileParent = keyFile.getParentFile();
            if (keyFile.exists() && tempDir.equals(keyFileParent)) {
                keyFile.delete();
            }
        }
    }

    /**
     * This method is used to remove a server alias from the host key
     * repository.
     * 
     * @param data
     * @throws IOException
     * @throws SFTPClientException
     */
    public void deleteServerAlias(IData data) throws IOException, SFTPClientException, ValidationException {

        IDataMap svrAliasMap = new IDataMap(data);
        String aliasName = svrAliasMap.getAsString("alias");
        String tenantID = getTenantId(svrAliasMap);
        StringBuilder aliasesSb = new StringBuilder();
        String sep = null;

        // Builds a list of this tenant's user aliases that point at the server alias, separated by
        // commas; for example u1 and u2 give "u1, u2". The separator is added only from the second
        // match on.
        Map<String, SFTPUserAlias> userAliases = getUserAliases(tenantID);
        Set<String> keySet = userAliases.keySet();

        for (String userAlias : keySet) {

            if (userAliases.get(userAlias).getSftpServerAlias().equals(aliasName)) {

                if (sep != null) {
                    aliasesSb.append(sep);
                }
                aliasesSb.append(userAlias);

                sep = ", ";

            }

        }

        String aliasesStr = aliasesSb.toString().trim();

        // Refuses the delete while any user alias in the tenant still uses this server alias, and
        // names them in the error.
        if (!aliasesStr.isEmpty()) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_IN_USE,
                                          null, new Object[] { aliasName, aliasesStr });
        }

        // The name is checked only after the in-use scan, just before the repository delete.
        validateAliasName("alias", aliasName);
        getSftpServerManager(tenantID).deleteSFTPServerAlias(aliasName);
    }

    /**
     * This method is used to update a server alias in the host key repository.
     * 
     * @param data
     * @throws IOException
     * @throws SFTPClientException
     */
    public void updateServerAlias(IData data) throws IOException, SFTPClientException, ValidationException {
        String defaultKeyExchangeAlgo = JSch.getConfig("kex");
        IDataMap svrAliasMap = new IDataMap(data);
        String aliasName = svrAliasMap.getAsString("alias");

        validateAliasName("alias", aliasName);
        String tenantID = getTenantId(svrAliasMap);
        String hostName = ValidationsUtil.getString(svrAliasMap, "hostName");

        int port = ValidationsUtil.getIntegerInRange(svrAliasMap, "port", 0, 65535);

        String preferredKeyExchangeAlgo = svrAliasMap.getAsString("preferredKeyExchangeAlgorithm",
                                                                  defaultKeyExchangeAlgo);

        // An empty preferred algorithm falls back to the JSch default, as in addServerAlias.
        preferredKeyExchangeAlgo = preferredKeyExchangeAlgo.length() == 0 ? defaultKeyExchangeAlgo
                        : preferredKeyExchangeAlgo;
        String proxyAlias = svrAliasMap.getAsString("proxyAlias");

        // A blank proxy alias becomes null, so connect will use the default proxy selector.
        proxyAlias = proxyAlias != null && !proxyAlias.trim().isEmpty() ? proxyAlias : null;

        String hostKeyFileName = svrAliasMap.getAsString("hostKeyLocation");
        byte[] hostKey = null;

        if (!Strings.isEmpty(hostKeyFileName)) {

            hostKey = SFTPClientUtil.getPublicKeyFromFile(hostKeyFileName);
        }

        // Unlike addServerAlias, bytes are optional here. In either mode hostKey stays null when
        // neither a file nor bytes are given, and null is passed to updateSFTPServerAlias.
        if (inILive() && hostKey == null) {

            byte[] hostKeyBytes = (byte[])svrAliasMap.get("hostKeyBytes");
            if (hostKeyBytes != null && hostKeyBytes.length > 0) {
                hostKey = SFTPClientUtil.getPublicKeyFromString(new String(hostKeyBytes, "UTF-8"));
            }
        }

        getSftpServerManager(tenantID).updateSFTPServerAlias(aliasName, hostName, port, hostKey,
                                                             preferredKeyExchangeAlgo, proxyAlias);

    }

    /**
     * This method is used to retrieve existing server aliases.
     * @return IData contains existing server aliases
     */
    public IData[] listServerAliases() {
        return listServerAliases(null);
    }
    
    /**
     * This method is used to retrieve existing server aliases.
     * @return IData contains existing server aliases
     */
    public IData[] listServerAliases(String tenantID) {
        // Delegates to the tenant's repository, or to the default one.
        return getSftpServerManager(tenantID).listServerAliasesWithFingerprints();
    }

    /**
     * This method is used to get information of existing server alias.
     * @param data
     * @return <code>SFTPServerAlias</code> contains information of server alias.
     */
    public SFTPServerAlias getServerAliasInfo(IData data) throws SFTPClientException, ValidationException {
        IDataMap svrAliasMap = new IDataMap(data);
        String aliasName = svrAliasMap.getAsString("alias");

        validateAliasName("alias", aliasName);

        String tenantID = getTenantId(svrAliasMap);

        // Returns whatever the repository holds; login treats a null result as a missing server
        // alias.
        return getSftpServerManager(tenantID).getSFTPServerAliasInfo(aliasName);
    }

    /**
     * This method is used to get the host key of the SFTP Server
     * @param data
     * @return path at which the host key file is stored.
     * @throws SFTPClientException
     */
    public String getSFTPServerHostKey(IData data) throws SFTPClientException, ValidationException {
        // Fetches a server's host key by connecting with host key checking off, so the key the
        // server presents is written to a file, and returns that file's absolute path. A failed
        // login still counts as success as long as the key was captured.
        String hostKeyLocation = null;
        IDataMap svrAliasMap = new IDataMap(data);
        String aliasName = svrAliasMap.getAsString("alias");
        String hostName = ValidationsUtil.getString(svrAliasMap, "hostName");
        int port = ValidationsUtil.getIntegerInRange(svrAliasMap, "port", 0, 65535);
        String defaultKeyExchangeAlgo = JSch.getConfig("kex");
        String preferredKeyExchangeAlgo = svrAliasMap.getAsString("preferredKeyExchangeAlgorithm",
                                                                  defaultKeyExchangeAlgo);

        preferredKeyExchangeAlgo = preferredKeyExchangeAlgo.length() == 0 ? defaultKeyExchangeAlgo
                        : preferredKeyExchangeAlgo;
        String proxyAlias = svrAliasMap.getAsString("proxyAlias");
        proxyAlias = proxyAlias != null && !proxyAlias.trim().isEmpty() ? proxyAlias : null;
        String tenantID = getTenantId(svrAliasMap);

        // Dots and colons in the host become underscores; for example host a.b.c on port 22 with
        // alias s1 gives "s1_a_b_c_22" in the temp directory.
        String tempHostName = hostName.replaceAll("\\.", "_");
        tempHostName = tempHostName.replaceAll(":", "_");

        if (!ValidationsUtil.isNullOREmpty(aliasName)) {
            validateAliasName("alias", aliasName);
        }
        // Without an alias, the current time in milliseconds forms the file name prefix.
        String tempAliasName = !ValidationsUtil.isNullOREmpty(aliasName) ? aliasName : Long.toString(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();

        String pubKeyFile = sb.append(getTenantSftpTempDir(tenantID)).append(SFTPClientConstants.FILE_SEPARATOR)
                        .append(tempAliasName).append("_").append(tempHostName)
                        .append("_").append(port).toString();

        sb = null;

        // Receives the host key JSch sees during the handshake; the outcome is read below through
        // getAddExecption and getPublicKeyFile.
        SFTPServerTempRepository hkrepo = new SFTPServerTempRepository(pubKeyFile);
        SFTPClientException jschExp = null;
        try {

            ConnectionDetails connDetails = new ConnectionDetails();

            connDetails.host = hostName;
            // No real credentials are given. The host key is exchanged before authentication, so
            // an authentication failure still leaves the key captured.
            connDetails.user = "dummy";
            connDetails.port = port;

            Map<String, String> config = new HashMap<String, String>();
            // Without strict checking JSch accepts the unknown key instead of rejecting it, which
            // lets the repository record it.
            config.put("StrictHostKeyChecking", "no");
            // Both none and zlib are offered in each direction so that compression negotiation
            // does not stop the handshake.
            config.put("compression.s2c", "none,zlib");
            config.put("compression.c2s", "none,zlib");
            config.put("kex", preferredKeyExchangeAlgo);

            connDetails.config = config;
            connDetails.authType = "password";
            connDetails.password = null;
            connDetails.proxyAlias = proxyAlias;
            connDetails.connTimeout = 0;

            setJSchLogger();

            JSch jsch = new JSch();

            jsch.setHostKeyRepository(hkrepo);

            // If the connection does succeed, the session is closed at once; only the captured key
            // matters.
            Session jschSession = connect(connDetails, jsch, tenantID);
            logout(jschSession);
            
        } catch (JSchException ex) {
            // Auth fail and Auth cancel mean the handshake, and so the key capture, already
            // happened. Such errors are kept in jschExp and rethrown only if no key file turns up;
            // every other JSch error is thrown at once.
            boolean authError = (ex.getMessage().trim().equalsIgnoreCase("Auth fail")
                                 || ex.getMessage().trim().equalsIgnoreCase("Auth cancel"));

            String hostportStr = "[" + hostName + "]:" + port;

            jschExp = new SFTPClientException(SFTPClientExceptionBundle.class,
                                              SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER,
                                              null, new Object[] { hostportStr, ex.toString() });

            if (!authError)
                throw jschExp;

        } catch (Exception e) {

            // Non-JSch failures are wrapped with the same host and port text, "[host]:port".
            String hostportStr = "[" + hostName + "]:" + port;

            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_CANNOT_GET_HOST_KEY_FROM_SERVER,
                                          null, new Object[] { hostportStr, e.toString() });
        }

        // An error raised while the repository stored the key takes priority over everything else.
        SFTPClientException addEx = hkrepo.getAddExecption();

        if (addEx != null) {
            throw addEx;
        }

        pubKeyFile = hkrepo.getPublicKeyFile();

        // No key file was recorded, so the pending JSch error is reported.
        if (pubKeyFile == null) {
            throw jschExp;
        }

        File pubKey = new File(pubKeyFile);

        // An existing, non-empty file is success even when authentication failed; an empty or
        // missing file falls back to the pending error.
        if (pubKey != null && pubKey.exists() && pubKey.length() > 0) {
            hostKeyLocation = pubKey.getAbsolutePath();
        } else if (jschExp != null) {
            throw jschExp;
        }
        return hostKeyLocation;
    }

    /**
     * This method is used to list existing server aliases.
     * @return aliases as String array.
     */
    public String[] listSFTPServerAliasNameOnly() {
        return listSFTPServerAliasNameOnly(null);
    }

    /**
     * This method is used to list existing server aliases.
     * @return aliases as String array.
     */
    public String[] listSFTPServerAliasNameOnly(String tenantID) {
        // Only the alias names, from the tenant's repository or the default one.
        return getSftpServerManager(tenantID).listServerAliasesNameOnly();
    }

    /**
     * This method is used to establish connection with destination SFTP server.
     * @param userAlias
     * @return JSch session.
     * @throws Exception
     */
    public Session login(String userAlias) throws Exception {
        return login(null, userAlias);
    }

    /**
     * This method is used to establish connection with destination SFTP server.
     * @param tenantID
     * @param userAlias
     * @return JSch session.
     * @throws Exception
     */
    public Session login(String tenantID, String userAlias) throws Exception {

        // Looks up the user alias, then its server alias in the same tenant's repository.
        SFTPUserAlias userAliasObj = getUserAliases(tenantID).get(userAlias);

        if (userAliasObj == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
                                          null, new Object[] { userAlias });
        }
        SFTPServerAlias sftpServerAlias = getSftpServerManager(tenantID).getSFTPServerAliasInfo(
                                                                                                userAliasObj.getSftpServerAlias());

        if (sftpServerAlias == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST,
                                          null, new Object[] { userAliasObj.getSftpServerAlias() });
        }

        ConnectionDetails connDetails = new ConnectionDetails();

        connDetails.host = sftpServerAlias.getHostName();
        connDetails.user = userAliasObj.getUserName();
        connDetails.port = sftpServerAlias.getPort();
        // The host key alias is the server alias name, so JSch checks the stored key under that
        // name instead of the host name.
        connDetails.hostKeyAlias = userAliasObj.getSftpServerAlias();

        // Compression, retries and strict host key checking come from the user alias; key exchange
        // comes from the server alias.
        Map<String, String> config = createConfigMap(userAliasObj);
        config.put("kex", sftpServerAlias.getPreferredKeyExchangeAlgo());

        connDetails.config = config;
        connDetails.authType = userAliasObj.getAuthenticationType();

        String handle = null;
        byte[] secureBytes = null;
        if ("publicKey".equals(userAliasObj.getAuthenticationType())) {

            handle = userAliasObj.getPassPhraseHandle();
            // Passphrase bytes are read only if a handle was stored; otherwise the key is loaded
            // with a null passphrase.
            secureBytes = handle != null ? retrivePasswordAsBytes(tenantID, handle) : secureBytes;

            connDetails.password = secureBytes;
            // The stored file name becomes an absolute path in the tenant's identities directory.
            connDetails.privateFileLocation = getPrivateKeyFile(tenantID, userAliasObj.getKeyFileLocation());

        } else if ("password".equals(userAliasObj.getAuthenticationType())) {

            handle = userAliasObj.getPasswordHandle();
            secureBytes = handle != null ? retrivePasswordAsBytes(tenantID, handle) : secureBytes;

            connDetails.password = secureBytes;
        }

        // Stored seconds become milliseconds, so 30 becomes 30000 and 0 stays 0.
        connDetails.connTimeout = userAliasObj.getConnTimeout() * 1000; // time in msecs
        connDetails.proxyAlias = sftpServerAlias.getProxyAlias();

        setJSchLogger();

        JSch jsch = new JSch();
        // With StrictHostKeyChecking set to yes by createConfigMap, this repository decides
        // whether the server's key is accepted.
        jsch.setHostKeyRepository(getSftpServerManager(tenantID));

        // The returned session is connected; the caller must disconnect it.
        return connect(connDetails, jsch, tenantID);
    }

    /**
     * This method is used to test the connection established with destination SFTP Server.
     * @param userAlias
     * @return <code>1</code> for success
     * @throws SFTPClientException on failure
     */
    public int testConnection(String userAlias) throws SFTPClientException {
        return testConnection(null, userAlias);
    }

    /**
     * This method is used to test the connection established with destination SFTP Server.
     * @param tenantID
     * @param userAlias
     * @return <code>1</code> for success
     * @throws SFTPClientException on failure
     */
    public int testConnection(String tenantID, String userAlias) throws SFTPClientException {

        // Any method return gives 1, since every failure throws instead.
        int status = 0;
        SFTPUserAlias userAliasObj = getUserAliases(tenantID).get(userAlias);

        if (userAliasObj == null) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_USER_ALIAS_DOES_NOT_EXIST,
                                          null, new Object[] { userAlias });
        }

        try {

            Session session = login(tenantID, userAlias);
            logout(session);

            status = 1;
        } catch (Exception e) {
            // Every failure, including a missing server alias or bad credentials, is wrapped with
            // the user alias and the cause's message.
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_TEST_CONN_FAILED, null, e,
                                          new Object[] { userAlias, e.getLocalizedMessage() });
        }

        return status;
    }

    /**
     * shuts down client manager
    */
    public static void shutdown() {
    }

    public boolean sftpServerAliasExists(String tenantID, String assetName) {

        // In iLive the default repository is null and an unknown tenant has none, so this returns
        // false.
        SFTPServerAliasRepository sftpServerManager = getSftpServerManager(tenantID);
        if (sftpServerManager != null) {
            return sftpServerManager.serverAliasExists(assetName);
        }

        return false;
    }

    public boolean sftpServerAliasExists(String assetName) {
        return sftpServerAliasExists(null, assetName);
    }

    public boolean sftpUserAliasExists(String tenantID, String assetName) {

        // An unknown iLive tenant gets an empty map, which yields false.
        Map<String, SFTPUserAlias> userAliases = getUserAliases(tenantID);
        if (userAliases != null) {
            return userAliases.containsKey(assetName);
        }

        return false;
    }

    public boolean sftpUserAliasExists(String assetName) {
        return sftpUserAliasExists(null, assetName);
    }

    public IData[] listServerAliasesForDeployment() throws IOException, SFTPClientException {
        return listServerAliasesForDeployment(null);
    }

    public IData[] listServerAliasesForDeployment(String tenantID) throws IOException, SFTPClientException {
        // The tenant ID is also passed on to the repository.
        return getSftpServerManager(tenantID).listSFTPServerAliasesForDeployment(tenantID);
    }

    /**
     * To return the location of sftp temp directory
     * @return String
    * @throws SFTPClientException
    */
    public String getSFTPTempDir(String tenantID) throws SFTPClientException {
       // The tenant's temp directory if that tenant is loaded, otherwise the default one.
       return getTenantSftpTempDir(tenantID).getAbsolutePath();
    }

    public String getPrivateKeyFile(String keyFileName) {
        return getPrivateKeyFile(null, keyFileName);
    }

    public String getPrivateKeyFile(String tenantID, String keyFileName) {
        // A null name comes back as null, which lets password-only aliases pass through.
        if (keyFileName == null)
            return keyFileName;

        // The path is built whether or not the file exists.
        return new File(getIdentitiesDir(tenantID), keyFileName).getAbsolutePath();
    }

    /**
     * Every tenant branch in this class depends on this flag.
     */
    public boolean inILive() {
        return Server.inILive();
    }

    public void loadPackageAliases(String tenantID) throws SFTPClientException {

        // Any cached entry is dropped first, so a reload replaces the tenant's data instead of
        // keeping stale data.
        unloadPackageAliases(tenantID);

        try {
            // If TenantData construction fails, the tenant stays unloaded and the IOException is
            // wrapped together with the tenant ID.
            TenantData tenantConfig = new TenantData(tenantID, resources);
            tenantMap.put(tenantID, tenantConfig);
        } catch (IOException e) {
            throw new SFTPClientException(SFTPClientExceptionBundle.class,
                                          SFTPClientExceptionBundle.ERROR_CREATE_TENANT, null,
                                          new Object[] { tenantID, e.toString() });
        }
    }

    private void logout(Session session) {

        // Closes the JSch session.
        session.disconnect();
    }

    private byte[] retrivePasswordAsBytes(String tenantID, String passHandle) throws PasswordManagerException {

        byte[] password = null;
        // A null handle gives null; otherwise the stored secret is returned as bytes, the form
        // JSch takes for passwords and passphrases.
        if (null != passHandle) {
            PasswordManager passman = getPasswordManager(tenantID);
            WmSecureString secureString = passman.retrievePassword(passHandle);
            password = secureString.toByteArray();
        }

        return password;
    }

    private String retrivePasswordAsString(String tenantID, String passHandle) throws PasswordManagerException {

        String password = null;
        // Same lookup as retrivePasswordAsBytes, but returned as a String for reuse in
        // storePassword and for proxy credentials.
        if (null != passHandle) {
            PasswordManager passman = getPasswordManager(tenantID);
            WmSecureString secureString = passman.retrievePassword(passHandle);
            password = secureString.toString();
        }

        return password;
    }

    private void validateAliasName(String paramKey, String aliasName) throws SFTPClientException,
                    ValidationException {

        // Rejects null or empty first, then forbidden characters, then names longer than 255
        // characters. Example: "my_alias.1" passes because underscore and dot are allowed, while
        // "my-alias" fails on the hyphen.
        ValidationsUtil.validateForNullAndEmpty(paramKey, aliasName);

        // An alternation of single characters; the message text passed below lists the same
        // characters for the error.
        String regExp = " |\\?|\\~|`|\\!|@|#|\\$|\\%|\\^|\\&|\\*|\\(|\\)|\\-|\\+|=|\\{|\\}|\\||\\[|\\]|\\\\|:|\"|;|'|\\<|\\>|,|/";

        ValidationsUtil.validateForSpecialChars(paramKey, aliasName, regExp,
                                                "(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /");

        ValidationsUtil.validateForLength(paramKey, aliasName, 255);
    }

    private Session connect(ConnectionDetails connectionDetails, JSch jsch, String tenantID) throws Exception {
        // There are two routes. With a proxy alias, hosts on the bypass list connect directly and
        // all others go through that alias, with errors passed up. With no proxy alias, the
        // default selector's proxies are tried in order.
        Session jschSession = null;

        if (connectionDetails.proxyAlias != null && connectionDetails.proxyAlias.length() != 0) {
            //check to see whether proxy should be set for the input hostname
            if (ISProxySelector.bypassProxy(connectionDetails.host)) {
                // The bypass list wins over the configured proxy alias.
                jschSession = connectWithoutProxy(connectionDetails, jsch);
                return jschSession;
            }
            // The session is created unconnected, so setupProxyAlias can attach the proxy before
            // the connect.
            jschSession = getJSchSession(connectionDetails, jsch);
            setupProxyAlias(tenantID, connectionDetails.proxyAlias, jschSession);
            // Connect with Proxy
            connectWithProxy(connectionDetails, jschSession);

        } else {
            // Use the default proxy selector to find the proxies for the host
            ISProxySelector proxyselector = ISProxySelector.getDefault();

            // The sftp URI gives the proxy selector the target host and port.
            String hostAndPortStr = IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port);
            URI uri = new URI("sftp://" + hostAndPortStr);

            Iterator<Proxy> iter = proxyselector.select(uri).iterator();

            // Defaults to true, so a host still gets a direct connection when every proxy fails.
            boolean fallbackToDirect = Config.getBooleanProperty(true,
                                                                 "watt.net.proxy.fallbackToDirectConnection");

            while (iter.hasNext()) {
                Proxy proxyObj = iter.next();
                // Compared by identity with the shared NO_PROXY constant; a direct entry connects
                // and ends the search at once.
                if (proxyObj == Proxy.NO_PROXY) {
                    jschSession = connectWithoutProxy(connectionDetails, jsch);

                    break;
                } else {
                    ISProxy proxyIS = (ISProxy)proxyObj;
                    _proxyHost = proxyIS.getHostName();
                    // Kept in the instance fields so that connectWithProxy can log them.
                    _proxyPort = Integer.valueOf(proxyIS.getPort());

                    String proxyUser = proxyIS.getUsername();
                    String proxyPasswd = proxyIS.getPassword();

                    jschSession = getJSchSession(connectionDetails, jsch);

                    // For SOCKS, only versions "4" and "5" attach a proxy; with any other value
                    // the session has no proxy set.
                    if (Proxy.Type.SOCKS==proxyIS.type()) {
                        String version = proxyIS.getSocksVersion();
                        if ("4".equalsIgnoreCase(version)) {
                            ProxySOCKS4 jschSOCKS4Proxy = new ProxySOCKS4(_proxyHost, _proxyPort);
                            jschSession.setProxy(jschSOCKS4Proxy);
                        }
                        else if ("5".equalsIgnoreCase(version)) {
                            ProxySOCKS5 jschSOCKS5Proxy = new ProxySOCKS5(_proxyHost, _proxyPort);
                            // SOCKS5 credentials are set only for a non-blank user name.
                            if (proxyUser != null && proxyUser.trim().length()!= 0){
                                jschSOCKS5Proxy.setUserPasswd(proxyUser, proxyPasswd);
                            }
                            jschSession.setProxy(jschSOCKS5Proxy);
                        }
                    } else {
                        // Every non-SOCKS proxy type is handled by JSch's HTTP proxy.
                        ProxyHTTP jschHTTPProxy = new ProxyHTTP(_proxyHost, _proxyPort);
                        if (proxyUser != null && proxyUser.trim().length() != 0) {
                            jschHTTPProxy.setUserPasswd(proxyUser, proxyPasswd);
                        }

                        jschSession.setProxy(jschHTTPProxy);
                    }

                    // A failed proxy is logged at debug level with its host and port, and the loop
                    // moves to the next one.
                    try {

                        // Connect with Proxy
                        connectWithProxy(connectionDetails, jschSession);

                    } catch (JSchException ioe) {
                        if (JournalLogger.isLogEnabledDebugPlus(5, 29, 64)) {

                            Object[] args = { IPAddressUtil.concatHostAndPortString(_proxyHost, _proxyPort),
                                             ioe, };
                            JournalLogger.logDebugPlus(5, 29, 64, args);
                        }

                        // Only after the last proxy fails does the fallback setting choose between
                        // a direct connection and rethrowing.
                        if (!iter.hasNext()) {

                            if (fallbackToDirect) {

                                //use the default DIRECT proxy
                                jschSession = connectWithoutProxy(connectionDetails, jsch);
                            } else {

                                throw ioe;
                            }
                        }

                        // Skips the final break; after the fallback there is no next entry, so the
                        // loop ends.
                        continue;
                    }
                }

                // Reached after a connection succeeds through a proxy, which ends the search.
                break;
            }

        }
        // If the selector returns no entries, the loop never runs and null is returned.
        return jschSession;
    }

    /**
    *
    * @param connectionDetails
    * @param jschSession
    * @throws JSchException
    */
    private void connectWithProxy(ConnectionDetails connectionDetails, Session jschSession)
                    throws JSchException {

        // One argument array serves both log calls; the proxy values come from the fields set just
        // before this call.
        Object[] args1 = new Object[2];

        if (JournalLogger.isLogEnabledDebugPlus(5, 14, 64)) {

            args1[0] = IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port);
            args1[1] = IPAddressUtil.concatHostAndPortString(_proxyHost, _proxyPort);
            JournalLogger.logDebugPlus(5, 14, 64, args1);
        }

        // Connect with Proxy
        jschConnect(connectionDetails.connTimeout, jschSession);

        // Logged only after connect returns, so a failure skips this message.
        if (JournalLogger.isLogEnabledDebugPlus(5, 21, 64)) {

            args1[0] = _proxyHost;
            args1[1] = Integer.toString(_proxyPort);

            JournalLogger.logDebugPlus(5, 21, 64, args1);
        }
    }

    /**
    *
    * @param connectionDetails
    * @param jsch
    * @return
    * @throws JSchException
    */
    private Session connectWithoutProxy(ConnectionDetails connectionDetails, JSch jsch)
                    throws JSchException {

        // Logs the target host and port before connecting.
        if (JournalLogger.isLogEnabledDebugPlus(5, 15, 64)) {

            Object[] args = { IPAddressUtil.concatHostAndPortString(connectionDetails.host, connectionDetails.port) };
            JournalLogger.logDebugPlus(5, 15, 64, args);
        }

        // The session is built and connected in one step; there is no proxy to attach in between.
        Session jschSession = getJSchSession(connectionDetails, jsch);

        // connect
        jschConnect(connectionDetails.connTimeout, jschSession);

        if (JournalLogger.isLogEnabledDebugPlus(5, 21, 64)) {

            Object[] args = { connectionDetails.host, Integer.toString(connectionDetails.port) };
            JournalLogger.logDebugPlus(5, 21, 64, args);
        }

        return jschSession;
    }

    private void jschConnect(int connectionTimeout, Session jschSession) throws JSchException {
        // Extra ciphers are merged into this session's lists right before the connect.
        setAdditionalCiphersInSession(jschSession);

        // The timeout is in milliseconds; 0 passes JSch's no-timeout value.
        jschSession.connect(connectionTimeout);
    }

    private Session getJSchSession(ConnectionDetails connectionDetails, JSch jsch)
                    throws JSchException {

        // Returns an unconnected session. A null host key alias, as in getSFTPServerHostKey,
        // leaves JSch checking keys under the real host name.
        Session session = jsch.getSession(connectionDetails.user, connectionDetails.host,
                                          connectionDetails.port);

        session.setHostKeyAlias(connectionDetails.hostKeyAlias);

        // For publicKey the identity is added to the JSch object, with the secret bytes as
        // passphrase; for password the bytes become the session password.
        if ("publicKey".equals(connectionDetails.authType))
            jsch.addIdentity(connectionDetails.privateFileLocation, connectionDetails.password);
        else if ("password".equals(connectionDetails.authType))
            session.setPassword(connectionDetails.password);

        Set<String> set = connectionDetails.config.keySet();

        // Each entry becomes a session-level setting, overriding the JSch global only for this
        // session.
        for (String key : set) {
            session.setConfig(key, connectionDetails.config.get(key));
        }
        return session;
    }

    private void setupProxyAlias(String tenantID, String proxyAlias, Session jschSession)
                    throws IOException, PasswordManagerException {
        // retrieve ProxyDetails from ProxyAlias
        Values proxyDetails = ISProxyManager.getProxyDetails(proxyAlias);
        // Unknown aliases, protocols other than http, https or socks, and disabled aliases all
        // fail with an IOException that carries a localized message naming the alias.
        Object[] errArgs = { proxyAlias };

        if (proxyDetails != null) {
            String proxyProtocol = proxyDetails.getString("protocol");
            String proxyStatus = proxyDetails.getString("status");

            // The protocol check ignores case.
            if (!"http".equalsIgnoreCase(proxyProtocol) && !"https".equalsIgnoreCase(proxyProtocol) && !"socks".equalsIgnoreCase(proxyProtocol)) {
                throw new IOException(
                                new NetException(NetExceptionBundle.class,
                                                 NetExceptionBundle.PROXY_INVALID, "", errArgs)
                                                .getLocalizedMessage());
            }

            // Only the status Enabled, ignoring case, is accepted.
            if (!"Enabled".equalsIgnoreCase(proxyStatus)) {
                throw new IOException(
                                new NetException(NetExceptionBundle.class,
                                                 NetExceptionBundle.PROXY_DISABLED, "", errArgs)
                                                .getLocalizedMessage());
            }

            // Get the proxy information if proxy alias has been given
            _proxyHost = proxyDetails.getString("host");
            // Kept in the instance fields, as in connect, so that connectWithProxy can log the
            // proxy.
            _proxyPort = proxyDetails.getInt("port");

            String proxyUser = proxyDetails.getString("username");
            String passHandle = proxyDetails.getString("handle");
            String proxyPasswd = null;

            // The proxy password is read from the password manager only when a handle is set.
            if (null != passHandle && 0 != passHandle.length()) {
                proxyPasswd = retrivePasswordAsString(tenantID, passHandle);
            }

            if ("socks".equalsIgnoreCase(proxyProtocol)) {
                String socksVersion = proxyDetails.getString("socksVersion");

                // SOCKS versions other than "4" and "5" leave the session without a proxy.
                if ("4".equalsIgnoreCase(socksVersion)) {
                    ProxySOCKS4 jschSOCKS4Proxy = new ProxySOCKS4(_proxyHost, _proxyPort);
                    jschSession.setProxy(jschSOCKS4Proxy);
                }

                else if ("5".equalsIgnoreCase(socksVersion)) {
                    ProxySOCKS5 jschSOCKS5Proxy = new ProxySOCKS5(_proxyHost, _proxyPort);
                    if(proxyUser != null && proxyUser.trim().length() != 0){
                        jschSOCKS5Proxy.setUserPasswd(proxyUser, proxyPasswd);
                    }
                    jschSession.setProxy(jschSOCKS5Proxy);
                }
            }

            else {
                ProxyHTTP jschHTTPProxy = new ProxyHTTP(_proxyHost, _proxyPort);
                // Both http and https use JSch's HTTP proxy, and the credentials are set without
                // the blank-user check used for SOCKS5.
                jschHTTPProxy.setUserPasswd(proxyUser, proxyPasswd);

                jschSession.setProxy(jschHTTPProxy);
            }

        } else {
            throw new IOException(
                            new NetException(NetExceptionBundle.class,
                                             NetExceptionBundle.PROXY_INVALID, "", errArgs)
                                            .getLocalizedMessage());
        }

    }

    private PasswordManager getPasswordManager(String tenantID) throws PasswordManagerException {
        PasswordManager passman = null;
        // In iLive each package has its own manager; otherwise one server-wide store holds every
        // handle.
        if (inILive()) {
            passman = OutboundPasswordAdministrator.getPkgPassMan(tenantID);
        } else {
            passman = OutboundPasswordStore.getSCPasswordManager();
        }
        return passman;
    }

    private void setJSchLogger() {
        // Boolean.getBoolean is true only when the system property is the text "true", ignoring
        // case.
        boolean isLoggingEnabled = Boolean.getBoolean("watt.ssh.jsch.logging");

        // JSch's logger is process-wide, and it is reset before each connection, so a property
        // change applies from the next connection on.
        if (isLoggingEnabled) {
            JSch.setLogger(new JSchLogger());
        } else {
            JSch.setLogger(null);
        }
    }
    
    /**
     * Example: compression zlib, level 6 and 3 retries give compression.s2c and compression.c2s
     * "zlib,none", compression_level "6" and MaxAuthTries "3". Any compression value other than
     * zlib becomes "none".
     */
    private Map<String,String> createConfigMap(SFTPUserAlias userAliasObj){
        Map<String, String> config = new HashMap<String, String>();
        String compression = "none";
        if ("zlib".equals(userAliasObj.getCompression())) {
            compression = "zlib,none";
        }

        config.put("compression.s2c", compression);
        config.put("compression.c2s", compression);
        config.put("compression_level", "" + userAliasObj.getCompressionLevel());
        config.put("MaxAuthTries", "" + userAliasObj.getNoOfRetries());
        // Strict checking makes the connect fail on a missing or changed host key, unlike
        // getSFTPServerHostKey.
        config.put("StrictHostKeyChecking", "yes");
        // Public key authentication is tried before password.
        config.put("PreferredAuthentications", "publickey,password");

        return config;
    }

    /**
     * Appends each extra cipher not yet in JSch's global lists, for both directions. Presence is a
     * substring test, so a name contained in a longer listed name counts as present. Example:
     * "c1,c2" with extra " c3 " becomes "c1,c2,c3".
     */
    private void setAdditionalCiphersGlobal() {
        String cipher_s2c = JSch.getConfig("cipher.s2c");
        if (cipher_s2c != null && additionalCiphers != null) {
            for (String cipher : additionalCiphers) {
                cipher = cipher.trim();
                if (cipher_s2c.indexOf(cipher) == -1) {
                    cipher_s2c = Strings.cat(cipher_s2c, ",", cipher);
                }
            }
        }

        JSch.setConfig("cipher.s2c", cipher_s2c);

        String cipher_c2s = JSch.getConfig("cipher.c2s");
        if (cipher_c2s != null && additionalCiphers != null) {
            for (String cipher : additionalCiphers) {
                cipher = cipher.trim();
                if (cipher_c2s.indexOf(cipher) == -1) {
                    cipher_c2s = Strings.cat(cipher_c2s, ",", cipher);
                }
            }
        }

        JSch.setConfig("cipher.c2s", cipher_c2s);
    }

    /**
     * The same merge as setAdditionalCiphersGlobal, but on one session's settings. JSch's
     * Session.getConfig falls back to the global value when the session has none of its own.
     */
    private void setAdditionalCiphersInSession(Session session) {
        String cipher_s2c = session.getConfig("cipher.s2c");
        if (cipher_s2c != null && additionalCiphers != null) {
            for (String cipher : additionalCiphers) {
                cipher = cipher.trim();
                if (cipher_s2c.indexOf(cipher) == -1) {
                    cipher_s2c = Strings.cat(cipher_s2c, ",", cipher);
                }
            }
        }

        session.setConfig("cipher.s2c", cipher_s2c);

        String cipher_c2s = session.getConfig("cipher.c2s");
        if (cipher_c2s != null && additionalCiphers != null) {
            for (String cipher : additionalCiphers) {
                cipher = cipher.trim();
                if (cipher_c2s.indexOf(cipher) == -1) {
                    cipher_c2s = Strings.cat(cipher_c2s, ",", cipher);
                }
            }
        }

        session.setConfig("cipher.c2s", cipher_c2s);
    }
    
    private File getTenantSftpTempDir(String tenantID) {
        // The tenant's temp directory if that tenant is loaded; otherwise the default one, which
        // is null in iLive because init skipped it.
        if (inILive() && !Strings.isEmpty(tenantID)) {
            TenantData tenantConfig = getTenantInfo(tenantID);
            if (tenantConfig != null) {
                return tenantConfig.getSftpTempDir();
            }
            return sftpTempDir;
        }
        return sftpTempDir;
    }

    private Map<String, SFTPUserAlias> getUserAliases(String tenantID) {
        // In iLive an unknown tenant gets this new empty map on every call, so anything put into
        // it is lost. An iLive call with no tenant uses the default field.
        Map<String, SFTPUserAlias> aliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());
        if (inILive() && !Strings.isEmpty(tenantID)) {
            TenantData tenantConfig = getTenantInfo(tenantID);
            if (tenantConfig != null) {
                aliases = tenantConfig.getUserAliases();
            }
        } else {
            aliases = userAliases;
        }
        return aliases;
    }

    private File getIdentitiesDir(String tenantID) {
        // Same fallback as getTenantSftpTempDir: tenant directory if loaded, else the default one.
        if (inILive() && !Strings.isEmpty(tenantID)) {
            TenantData tenantConfig = getTenantInfo(tenantID);
            if (tenantConfig != null) {
                return tenantConfig.getIdentitiesDir();
            }
            return identitiesDir;
        }
        return identitiesDir;
    }

    private IDataRegistry getUserAliasRegistry(String tenantID) {
        // Same fallback; in iLive the default registry is null because init skipped it.
        if (inILive() && !Strings.isEmpty(tenantID)) {
            TenantData tenantConfig = getTenantInfo(tenantID);
            if (tenantConfig != null) {
                return tenantConfig.getUserAliasesRegistry();
            }
            return userAliasesRegistry;
        }
        return userAliasesRegistry;
    }

    public SFTPServerAliasRepository getSftpServerManager(String tenantID) {
        // Public lookup with the same fallback; in iLive an unloaded tenant gets the null default
        // repository.
        if (inILive()) {
            if (!Strings.isEmpty(tenantID)) {
                TenantData tenantConfig = getTenantInfo(tenantID);
                if (tenantConfig != null) {
                    return tenantConfig.getSftpSvrAliasManager();
                }
            }
            return sftpSvrAliasManager;
        }
        return sftpSvrAliasManager;
    }

    private TenantData getTenantInfo(String tenantID) {
        // Null for a tenant that was never loaded or has been unloaded.
        return tenantMap.get(tenantID);
    }

    /**
     * Settings for one connection, built by login or getSFTPServerHostKey and read by connect and
     * getJSchSession.
     */
    private class ConnectionDetails {

        String host;
        String user;
        String authType;
        String privateFileLocation;
        String proxyAlias;
        /**
         * Null means JSch checks the host key under the host name itself.
         */
        String hostKeyAlias;
        int port;
        /**
         * Milliseconds; 0 means no timeout.
         */
        int connTimeout;
        /**
         * Password or key passphrase, depending on authType; may be null.
         */
        byte[] password;
        /**
         * Copied into the session's settings by getJSchSession.
         */
        Map<String, String> config;
    }

    /**
     * Remove all objects that are cached for the given package.
     */
    public void unloadPackageAliases(String tenantID) {
        // Does nothing for a tenant that is not loaded; a removal error is logged and not passed
        // on.
        TenantData tenantConfig = tenantMap.get(tenantID);
        if (tenantConfig != null) {
            try {
                tenantMap.remove(tenantID);
            } catch (Exception e) {
                Server.logError(e); // only log the exception and ignore it
            }
        }
    }

    /**
     * Loads the aliases for a new tenant
     * 
     * @param pkgName - tenant's unique identifier
     * @throws Exception
     */
    public void postload(String pkgName) throws Exception {
        // Loads the tenant's aliases, replacing any entry already cached.
        loadPackageAliases(pkgName);
    }

    /**
     * Unloads the aliases for a tenant to reflect this in the cache
     * 
     * @param pkgName -  tenant's unique identifier
     * @throws Exception
     */
    public void postunload(String pkgName) throws Exception {
        // Drops the tenant's cached data; later lookups for it fall back to the defaults.
        unloadPackageAliases(pkgName);
    }

}
