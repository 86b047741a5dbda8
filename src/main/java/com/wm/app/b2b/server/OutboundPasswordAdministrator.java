/*
 * Exposes the outbound password manager (a PassMan) through static methods: building the
 * server-wide instance from the config directory, listing stored handles, resetting passwords, and
 * reading or changing the master password and its expiry. Most public methods call init() lazily
 * while gPassman is null, and init runs a sanity check and then hands the instance to
 * OutboundPasswordManager. When Server.inILive() is true, per-package PassMan instances are built
 * on demand from each enabled package's config directory and cached in _pkgPassManagers under a
 * prefixed id. Library exceptions are logged to the journal and rethrown as the server's
 * PasswordManagerException.
 */
package com.wm.app.b2b.server;

import com.webmethods.sc.security.passman.impl.PassMan;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.webmethods.sc.security.passman.impl.PassManFactory;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class OutboundPasswordAdministrator
{
  /**
   * listHandles hides handles with this prefix unless the caller's own prefix starts with it, and
   * listAdminHandles passes the same literal.
   */
  private static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";
  /**
   * removePasswdDisgestHandles strips handles with this prefix from every list this class returns.
   */
  private static final String DIGEST_HANDLE_PREFIX = "wm.is.digest";
  public static final String EXPIRE_DATE_FORMAT = Trace.DEFAULT_DATE_FORMAT;
  private static final int MSG_MAJOR_CODE = 14;
  /**
   * Message keys are the major code, a dot and a minor code, so this evaluates to "14.25"; the
   * other codes follow the same pattern, for example MPW_STATE_ACTIVE_CODE is "14.43".
   */
  private static final String EXPIRED_MSG_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(25);
  private static final String EXPIRE_SOON_MSG_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(26); 
  private static final String MPW_STATE_INVALID_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(40); 
  private static final String MPW_STATE_EXPIRED_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(41); 
  private static final String MPW_STATE_EXPIRING_SOON_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(42); 
  private static final String MPW_STATE_ACTIVE_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(43); 
  private static final String MSG_CODE_PREFIX = String.valueOf(MSG_MAJOR_CODE) + ".";
  private static final String EMAIL_BUNDLE_NAME = "com.wm.app.b2b.server.resources.EmailMessageBundle";
  /**
   * Both bundles are loaded once at class initialisation, and a missing bundle makes that
   * initialisation fail with MissingResourceException.
   */
  private static final ResourceBundle EMAIL_BUNDLE = ResourceBundle.getBundle(EMAIL_BUNDLE_NAME);
  private static final String SVR_BUNDLE_NAME = "com.wm.resources.B2BServMsgBundle";
  private static final ResourceBundle SVR_BUNDLE = ResourceBundle.getBundle(SVR_BUNDLE_NAME);
  /**
   * Per-package managers keyed by PKG_PASSMAN_ID_PREFIX plus the package name; the HashMap itself
   * is unsynchronized, and every access to it is from a synchronized static method.
   */
  private static Map<String, PassMan> _pkgPassManagers = new HashMap<String, PassMan>();
  private static final String PKG_PASSMAN_ID_PREFIX = "wm.is.pkg.";
  /**
   * These are compared with PassMan.getMasterPasswordState(), so they must agree with the state
   * numbers that method returns.
   */
  private static final int MPW_STATE_ACTIVE = 0;
  private static final int MPW_STATE_EXPIRED = 1;
  private static final int MPW_STATE_EXPIRING_SOON = 2;
  private static final int MPW_STATE_INVALID = 3;
  /**
   * initializePkgPassman passes this as the old password when setting a package's first master
   * password.
   */
  private static final String DEFAULT_MASTER_PASSWORD = "manage";
  /**
   * Server-wide manager. It is null until init or initWithAbsolutePathnames succeeds, and most
   * public methods test it to trigger lazy init.
   */
  static PassMan gPassman = null;

  public static void init()
    throws PasswordManagerException
  {
    // Uses the server's configuration directory.
    init(Server.getConfDir());
  }
  public static synchronized void init(File inConfigDir) throws PasswordManagerException {
    // Once a manager exists, later calls return at once, and synchronization keeps two threads
    // from both creating one.
    if (gPassman != null) {
      return;
    }

    PassManConfig configData = getConfigData(inConfigDir);
    try
    {
      // The library throws its own PasswordManagerException class, so the error is logged and
      // wrapped in the server's type.
      gPassman = PassManFactory.create(configData);
    } catch (com.webmethods.sc.security.passman.PasswordManagerException pme) {
      logExceptionError("PasswordManagerFactory.create()", pme);
      throw new PasswordManagerException(pme);
    }

    // This runs after gPassman is set, so the null check inside conductSanityCheck does not
    // re-enter init. A failed check sends mail and logs, but init still completes.
    conductSanityCheck();
    // OutboundPasswordManager receives the instance only after the sanity check has run.
    OutboundPasswordManager.init(gPassman);
  }

  
  /**
   * Creates a manager under an explicit id for per-package use; errors are logged and wrapped as
   * in init.
   */
  private static PassMan createPassMan(String passmanID, PassManConfig configData)
  throws  PasswordManagerException {
    PassMan passman = null;
    try
    {
      passman = PassManFactory.create(passmanID, configData);
    } catch (com.webmethods.sc.security.passman.PasswordManagerException pme) {
      logExceptionError("PasswordManagerFactory.create()", pme);
      throw new PasswordManagerException(pme);
    }
    return passman;
  }

  /**
   * getPacakge resolves the name case-insensitively and throws for a null, unknown or disabled
   * package. The cache is then checked under the package's own spelling of its name.
   */
  public static synchronized boolean isPkgPassManExist(String pkgName) throws PasswordManagerException {
    Package pkg = getPacakge(pkgName);
      
    String pkgPassManId = getPkgPassManId(pkg.getName());
    return  _pkgPassManagers.containsKey(pkgPassManId);
  }

  /**
   * Returns the cached manager or builds one from the package's config directory. The key comes
   * from pkg.getName(), so inputs that differ only in case share one entry.
   */
  public static synchronized PassMan getPkgPassMan(String pkgName) throws PasswordManagerException {
    Package pkg = getPacakge(pkgName);
    
    String pkgPassManId = getPkgPassManId(pkg.getName());
    if(isPkgPassManExist(pkg.getName()))
      return  _pkgPassManagers.get(getPkgPassManId(pkg.getName()));

    File pkgConfigDir = Server.getResources().getPackageConfigDir(pkg.getName());
    // The iLive flag is passed to OPMConfig here, whereas getConfigData builds the server-wide
    // configuration without it.
    PassManConfig configData = new OPMConfig(pkgConfigDir, Server.inILive()).asPassManConfig();
    PassMan pkgPassMan = createPassMan(pkgPassManId, configData);

    /* In iLive, the master password's expiration is turned off. */
    if (Server.inILive()) {
      int interval = pkgPassMan.getMasterExpirationInterval();
      if (interval != 0) {
        pkgPassMan.setMasterExpirationInterval(0);
      }    
    }      
    
    // The manager is cached only after it is created successfully, so a failed creation leaves no
    // entry and the next call tries again.
    _pkgPassManagers.put(pkgPassManId, pkgPassMan);

    return pkgPassMan;
  }

  private static String getPkgPassManId(String pkgName) {
    return PKG_PASSMAN_ID_PREFIX + pkgName;
  }

  /**
   * Removes the manager from the factory's registry and from the local cache. The name is used as
   * given, without the case-insensitive lookup that getPkgPassMan does.
   */
  public static synchronized void removePkgPassMan(String pkgName) {
    PassManFactory.removePassMan(getPkgPassManId(pkgName));
    _pkgPassManagers.remove(getPkgPassManId(pkgName));
  }

  /**
   * Builds the server-wide manager like init, but first rewrites the data-store and
   * master-password file names to absolute paths under inConfigDir's parent. It does not check
   * whether gPassman is already set, and it replaces any existing instance.
   */
  public static void initWithAbsolutePathnames(File inConfigDir)
    throws PasswordManagerException
  {
    PassManConfig configData = getConfigData(inConfigDir);

    Map datastoreMap = configData.getDataStoreParams();
    String datastoreClass = configData.getDataStoreClass();

    // Precondition: both parameter maps hold a "fileName" string, since getAbsoluteFilename calls
    // startsWith on it.
    String opwStore = (String)datastoreMap.get("fileName");
    datastoreMap.put("fileName", getAbsoluteFilename(inConfigDir, opwStore));
    configData.setDataStore(datastoreClass, datastoreMap);

    Map mpwMap = configData.getMasterPasswordParams();
    String mpwClass = configData.getMasterPasswordClass();

    String mpwFile = (String)mpwMap.get("fileName");
    mpwMap.put("fileName", getAbsoluteFilename(inConfigDir, mpwFile));
    configData.setMasterPassword(mpwClass, mpwMap);
    try
    {
      gPassman = PassManFactory.create(configData);
    } catch (com.webmethods.sc.security.passman.PasswordManagerException pme) {
    	logExceptionError("PasswordManagerFactory.create()", pme);
    	throw new PasswordManagerException(pme);
    }

    // Offline mode makes a failed sanity check throw instead of sending mail.
    conductSanityCheck(true);
    OutboundPasswordManager.init(gPassman);
  }

  /**
   * Only names starting with "config" are resolved against the server directory, which is the
   * parent of configDir. For example, configDir /srv/is/config and fName config/x.cnf give
   * /srv/is/config/x.cnf, and any other name is returned unchanged.
   */
  private static String getAbsoluteFilename(File configDir, String fName)
  {
    String serverDir = new File(configDir.getParent()).getAbsolutePath();

    if (fName.startsWith("config")) {
      StringBuffer newName = new StringBuffer(serverDir);
      newName.append(File.separatorChar);
      newName.append(fName);
      return newName.toString();
    }

    return fName;
  }

  /**
   * Fills {0} of message 14.25 with the last-changed date and {1} with the expiration interval as
   * text.
   */
  public static String getMasterExpiredMessage()
    throws PasswordManagerException
  {
    Date expDate = getMasterLastChangedDate();
    int expireInterval = getMasterExpirationInterval();
    Object[] params = { expDate, String.valueOf(expireInterval) };
    String msgForm = SVR_BUNDLE.getString(EXPIRED_MSG_CODE);
    return MessageFormat.format(msgForm, params);
  }

  /**
   * Fills {0} of message 14.26 with the number of days left.
   */
  public static String getMasterExpiringSoonMessage() throws PasswordManagerException {
    int daysToExpire = getDaysUntilMasterExpires();
    Object[] params = { String.valueOf(daysToExpire) };
    String msgForm = SVR_BUNDLE.getString(EXPIRE_SOON_MSG_CODE);
    return MessageFormat.format(msgForm, params);
  }
  public static String[] listHandles() throws PasswordManagerException {
    // A null prefix asks PassMan for all handles, and the admin handles are then filtered out.
    return listHandles(null);
  }

  public static String[] listAdminHandles() throws PasswordManagerException {
    return listHandles("wm.is.admin");
  }

  public static String[] listHandles(String inPrefix) throws PasswordManagerException {
    if (gPassman == null) {
      init();
    }
    String[] tempArray = new String[0];
    try
    {
      tempArray = removePasswdDisgestHandles(gPassman.listHandles(inPrefix));
    } catch (com.webmethods.sc.security.passman.PasswordManagerException pme) {
      logExceptionError("listHandles(" + inPrefix + ")", pme);
      throw new PasswordManagerException(pme);
    }

    String[] returnArray = tempArray;

    // Example: a prefix of null or "wm.is.pkg." drops every handle that begins with wm.is.admin,
    // while "wm.is.admin" keeps them, which is how listAdminHandles gets its result.
    if ((inPrefix == null) || (!inPrefix.startsWith("wm.is.admin")))
    {
      ArrayList<String> newList = new ArrayList<String>();
      for (int ndx = 0; ndx < tempArray.length; ndx++) {
        if (tempArray[ndx].startsWith("wm.is.admin")) continue;
        newList.add(tempArray[ndx]);
      }

      returnArray = newList.toArray(new String[]{});
    }

    return returnArray;
  }

  /**
   * Only digest handles are removed here; admin handles are not filtered.
   */
  public static String[] listInternalHandles() throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    String[] returnArray = new String[0];
    try
    {
      returnArray = removePasswdDisgestHandles(gPassman.listInternalHandles());
    } catch (com.webmethods.sc.security.passman.PasswordManagerException pme) {
      logExceptionError("listHandles()", pme);
      throw new PasswordManagerException(pme);
    }

    return returnArray;
  }

  public static String[] listEncryptors() throws PasswordManagerException {
    if (gPassman == null) {
      init();
    }
    return gPassman.listEncryptors();
  }

  /**
   * Passes through the count that PassMan reports.
   */
  public static int resetAllPasswords() throws PasswordManagerException {
    if (gPassman == null) {
      init();
    }
    int returnCount = 0;
    try
    {
      returnCount = gPassman.resetAllPasswords();
    } catch (com.webmethods.sc.security.passman.PasswordManagerException pme) {
      logExceptionError("resetAllPasswords()", pme);
      throw new PasswordManagerException(pme);
    }
    return returnCount;
  }

  public static boolean verifyMasterPassword(WmSecureString inPw)
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    // The server's WmSecureString is turned into the library's type by passing its characters.
    return gPassman.verifyMasterPassword(new com.webmethods.sc.WmSecureString(inPw.getChars()));
  }

  /**
   * Only allowed when Server.inILive() is true. It sets a package's master password by passing the
   * built-in default as the old password.
   */
  public static void initializePkgPassman(String pkgName, WmSecureString inNewPw) throws PasswordManagerException {
    if (!(Server.inILive()))
      throw new UnsupportedOperationException("initializePkgPassman supported only in iLive server");
    
    updateMasterPassword(pkgName,  new WmSecureString(DEFAULT_MASTER_PASSWORD), inNewPw);
  }

  /**
   * Changes the server-wide master password, then writes a critical journal entry and returns the
   * PassMan result code.
   */
  public static int updateMasterPassword(WmSecureString inOldPw, WmSecureString inNewPw)
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }

    int rc = gPassman.updateMasterPassword(new com.webmethods.sc.WmSecureString(inOldPw.getChars()), new com.webmethods.sc.WmSecureString(inNewPw.getChars()));
      
    Object[] params = new Object[0];
    JournalLogger.logCritical(30, 14, params);

    return rc;
  }

  /**
   * Resolves a name for the per-package methods. A null name gives message 14.62, an unknown name
   * 14.59 and a disabled package 14.61, each thrown as PasswordManagerException with the name as
   * substitution where one exists.
   */
  private static Package getPacakge(String pkgName) throws PasswordManagerException {
    if (pkgName == null) {
      throw new PasswordManagerException(MSG_CODE_PREFIX + String.valueOf(62), SVR_BUNDLE_NAME);
    }

    Package pkg = PackageManager.getPackageIgnoreCase(pkgName);
    if (pkg == null) {
      throw new PasswordManagerException(MSG_CODE_PREFIX + String.valueOf(59), SVR_BUNDLE_NAME, 
        new String[] { pkgName });
    }
    if (!(pkg.getState().isEnabled()))
    {
      throw new PasswordManagerException(MSG_CODE_PREFIX + String.valueOf(61), SVR_BUNDLE_NAME, 
        new String[] { pkgName });                                                                 
    }
    return pkg;
  }
  

  /**
   * Outside iLive the package name is ignored and the server-wide master password is changed.
   * Inside iLive the package's manager is obtained (and created if needed), changed, and an info
   * journal entry names the package.
   */
  public static int updateMasterPassword(String pkgName, WmSecureString inOldPw, WmSecureString inNewPw) throws PasswordManagerException {
    if (!(Server.inILive()))
      return updateMasterPassword(inOldPw, inNewPw);

    PassMan pkgPassMan = getPkgPassMan(pkgName);
    int rc = pkgPassMan.updateMasterPassword(new com.webmethods.sc.WmSecureString(inOldPw.getChars()), new com.webmethods.sc.WmSecureString(inNewPw.getChars()));
    JournalLogger.logInfo(60, 14,  pkgName);
    return rc;
  }

  /**
   * Initialises from ISConfigDir with absolute pathnames only when no manager exists yet, then
   * changes the master password the same way the server-wide updateMasterPassword does.
   */
  public static int migrateMasterPassword(WmSecureString inOldPw, WmSecureString inNewPw, String ISConfigDir, boolean isOverInstall)
  throws PasswordManagerException
  {
    if (gPassman == null) {
      initWithAbsolutePathnames(new File(ISConfigDir));
    }

    int rc = gPassman.updateMasterPassword(new com.webmethods.sc.WmSecureString(inOldPw.getChars()), new com.webmethods.sc.WmSecureString(inNewPw.getChars()));
      
    Object[] params = new Object[0];
    JournalLogger.logCritical(30, 14, params);

        return rc;
  }

  public static int getMasterExpirationInterval()
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    return gPassman.getMasterExpirationInterval();
  }

  public static void setMasterExpirationInterval(int inInterval)
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    gPassman.setMasterExpirationInterval(inInterval);
  }

  public static void setMasterExpirationInterval(String inIntStr)
    throws PasswordManagerException
  {
    // If parsing fails, control leaves through the throw, so -1 is never passed on.
    int interval = -1;
    try
    {
      interval = Integer.parseInt(inIntStr);
    } catch (NumberFormatException nfe) {
      String bundle = "com.wm.app.passman.resources.PassManExceptionBundle";
      // Text that is not a number, for example "ten", raises code BAP.0100.00005 with the input as
      // substitution.
      throw new PasswordManagerException("BAP.0100.00005", bundle, 
        new String[] { inIntStr }, "invalid expire days: " + inIntStr);
    }

    setMasterExpirationInterval(interval);
  }

  public static Date getMasterLastChangedDate()
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    return gPassman.getMasterLastChangedDate();
  }

  public static Date getMasterExpirationDate()
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    return gPassman.getMasterExpirationDate();
  }

  public static int getDaysUntilMasterExpires()
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    return gPassman.daysToMasterExpiration();
  }

  public static boolean isMasterExpired()
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    int mpwState = gPassman.getMasterPasswordState();
    // Only an exact expired state gives true; an expiring-soon state (2) gives false here.
    return mpwState == MPW_STATE_EXPIRED;
  }

  public static boolean doesMasterExpireSoon()
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    int mpwState = gPassman.getMasterPasswordState();
    return mpwState == MPW_STATE_EXPIRING_SOON;
  }

  public static String getMasterStatusMessage()
    throws PasswordManagerException
  {
    if (gPassman == null) {
      init();
    }
    int mpwState = gPassman.getMasterPasswordState();
    String returnMsgId = MPW_STATE_ACTIVE_CODE;
    // Each known state maps to its key; for example, state 2 gives 14.42. An unknown state keeps
    // the starting value 14.43, the active message.
    switch (mpwState)
    {
    case MPW_STATE_ACTIVE:
      returnMsgId = MPW_STATE_ACTIVE_CODE;
      break;
    case MPW_STATE_EXPIRED:
      returnMsgId = MPW_STATE_EXPIRED_CODE;
      break;
    case MPW_STATE_EXPIRING_SOON:
      returnMsgId = MPW_STATE_EXPIRING_SOON_CODE;
      break;
    case MPW_STATE_INVALID:
      returnMsgId = MPW_STATE_INVALID_CODE;
    }

    return SVR_BUNDLE.getString(returnMsgId);
  }

  /**
   * Unlike the other accessors this does not call init, so gPassman must already be set.
   */
  public static boolean getSanityFlag() {
    return gPassman.sanityCheck();
  }

  public static IData dumpConfigData() throws PasswordManagerException {
    // A null directory makes getConfigData read the server configuration directory, so the dump
    // needs no initialised manager.
    PassManConfig passManConfig = getConfigData(null);
    IData returnData = IDataFactory.create();

    OPMConfig.dump(passManConfig, returnData);
    return returnData;
  }

  private static final void conductSanityCheck() throws PasswordManagerException {
    conductSanityCheck(false);
  }

  /**
   * Ensures a manager exists, then checks it. In offline mode a failure throws. Otherwise the
   * method mails a subject and body formatted from the email bundle and writes a critical journal
   * entry without throwing.
   */
  private static final void conductSanityCheck(boolean offline) throws PasswordManagerException {
    if (gPassman == null) {
      init();
    }
    if (!gPassman.sanityCheck()) {
      if (offline) {
        throw new PasswordManagerException(new Exception("Password Manager sanity check failed.  No outbound passwords can be decrypted."));
      }

      Object[] params = new Object[0];
      String msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_SUBJECT;
      String subjectForm = EMAIL_BUNDLE.getString(msgId);
      String subject = MessageFormat.format(subjectForm, params);
      msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_BODY;
      String bodyForm = EMAIL_BUNDLE.getString(msgId);
      String body = MessageFormat.format(bodyForm, params);
      Server.sendMail(subject, body);
      JournalLogger.logCritical(29, 14);
    }
  }

  private static final PassManConfig getConfigData(File inConfigDir) throws PasswordManagerException {
    // A null directory selects Server.getConfDir().
    File dir = inConfigDir == null ? Server.getConfDir() : inConfigDir;
    return new OPMConfig(dir).asPassManConfig();
  }

  /**
   * The source label, exception class name and message become the parameters of a critical journal
   * entry.
   */
  private static final void logExceptionError(String inSource, Exception inCause)
  {
    String[] msgParams = { inSource, inCause.getClass().getName(), 
      inCause.getMessage() };
    JournalLogger.logCritical(39, 14, msgParams);
  }
  


  /**
   * Keeps the remaining handles in order. An empty array gives an empty array, and a null array or
   * element throws NullPointerException.
   */
  private static String[] removePasswdDisgestHandles(String[] handles) {
      
	  ArrayList<String> newList = new ArrayList<String>();
      for (int ndx = 0; ndx < handles.length; ndx++) {
        if (handles[ndx].startsWith("wm.is.digest")) continue;
    	  	newList.add(handles[ndx]);
        }
    
      return newList.toArray(new String[]{});
  }
}
