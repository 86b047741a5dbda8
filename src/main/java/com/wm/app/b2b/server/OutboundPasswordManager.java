package com.wm.app.b2b.server;

import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.security.PackageOutboundPasswordStore;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

/**
 * The <code>OutboundPasswordManager</code> class manages passwords for handles.
 */
public class OutboundPasswordManager
{
  // The package name for the message bundle
  public static final String MSG_BUNDLE = "com.wm.resources.B2BServMsgBundle";

  /** Outbound password entry handle prefix for Admin */
  public static final String OPE_ADMIN_HANDLE_PREFIX = "wm.is.admin";
  
  /** Outbound password entry handle prefix for digest authentication */
  public static final String OPE_DIGEST_HANDLE_PREFIX = "wm.is.digest";

  private static final String  secEventType = "PASSWORDS";
  private static final String  SUCCESS      = "SUCCESS";
  private static final String  FAILURE      = "FAILURE";

  //The component/major code for the message ids
  private static final int MSG_MAJOR_CODE = 14;
  /**
   * Message ids take the form "<component id>.14.<number>", so the null-manager error in init
   * becomes this prefix followed by "28".
   */
  private static final String MSG_CODE_PREFIX = JournalLogger.getComponentId( MSG_MAJOR_CODE ) + "." + String.valueOf( MSG_MAJOR_CODE ) + ".";

  /**
   * Initializes this outbound password manager.
   * @param inMgr the password manager to use by default for the Integration Server
   */
  public static void init(PasswordManager inMgr) throws PasswordManagerException
  {
    // A null manager is rejected here, before the outbound store is touched, so a failed init
    // leaves any earlier store in place.
    if(inMgr == null) {
      String msgId = MSG_CODE_PREFIX + String.valueOf(28);
      throw new PasswordManagerException(msgId, MSG_BUNDLE, "OutboundPasswordManager.init( NULL )");
    }

    OutboundPasswordStore.init(inMgr);
  }
  
  /**
   * Stores the password for a given password handle. Calls storePassword on the outbound 
   * password store instance.
   * @param inHandle the password handle
   * @param inPw the password
   * @return true if the password was stored, false if the password could not be stored (such
   * as when the password handle is invalid)
   * @throws PasswordManagerException if insufficient access
   */
  public static boolean storePassword(String inHandle, WmSecureString inPw) throws PasswordManagerException
  {
    // A null code is passed on, so the store picks the encryption code itself.
    return storePassword(inHandle, inPw, null);
  }

  
  /**
   * Stores the password with the given password handle and encryption code. Calls storePassword on
   * the outbound password store instance.
   * @param inHandle the password handle
   * @param inPw the password
   * @param inCode the 2-character code designating the password's encryption algorithm
   * @return true if the password was stored, false if the password could not be stored (such
   * as when the password handle is invalid)
   * @throws PasswordManagerException if insufficient access
   */
  public static boolean storePassword(String inHandle, WmSecureString inPw, String inCode) throws PasswordManagerException
  {
    // The security audit entry is written only when the store reports success; a false return or
    // an exception leaves no audit record.
    boolean status = getPasswordManager().storePassword(inHandle, inPw, inCode);
    if (AuditLogManager.isSecurityLogEnabled() && status)
    	AuditLogManager.securityLog(secEventType, "94", SUCCESS, new Object[]{inHandle});
    return status;
  }
  
  /**
   * Stores the password for a given password handle for package. Calls storePassword on the outbound 
   * password store instance.
   * @param pkgName the package for which password is stored
   * @param inHandle the password handle
   * @param inPw the password
   * @return true if the password was stored, false if the password could not be stored (such
   * as when the password handle is invalid)
   * @throws PasswordManagerException if insufficient access
   */
  public static boolean storePassword(String pkgName, String inHandle, WmSecureString inPw) throws PasswordManagerException
  {
    // A null code is passed on, as in the two-argument overload.
    return storePassword(pkgName, inHandle, inPw, null);
  }

  
  /**
   * Stores the password with the given password handle and encryption code for package. Calls storePassword on
   * the outbound password store instance.
   * @param pkgName the package for which password is stored
   * @param inHandle the password handle
   * @param inPw the password
   * @param inCode the 2-character code designating the password's encryption algorithm
   * @return true if the password was stored, false if the password could not be stored (such
   * as when the password handle is invalid)
   * @throws PasswordManagerException if insufficient access
   */
  public static boolean storePassword(String pkgName, String inHandle, WmSecureString inPw, String inCode) throws PasswordManagerException
  {
    // The store is chosen by getPasswordManager(pkgName), so outside iLive this writes to the
    // server-wide store and pkgName has no effect.
    boolean status = getPasswordManager(pkgName).storePassword(inHandle, inPw, inCode);
    if (AuditLogManager.isSecurityLogEnabled() && status)
    	AuditLogManager.securityLog(secEventType, "94", SUCCESS, new Object[]{inHandle});
    return status;
  }
  
  /**
   * Retrieves the password for the given password handle. Calls retrievePassword on the outbound 
   * password store instance.
   * @param inHandle the password handle
   * @throws PasswordManagerException if there is no such handle in the password store, or insufficient access
   * @see com.wm.passman.PasswordManager#retrievePassword(String)
   */
  public static WmSecureString retrievePassword(String inHandle) throws PasswordManagerException
  {
    return getPasswordManager().retrievePassword(inHandle);
  }
  
  /**
   * Retrieves the password for the given password handle of the password manager of a
   * given package. Calls retrievePassword on the outbound password store instance.
   * @param pkgName the package
   * @param inHandle the password handle
   * @throws PasswordManagerException if there is no such handle in the password store, or insufficient access
   * @see com.wm.passman.PasswordManager#retrievePassword(String)
   */
  public static WmSecureString retrievePassword(String pkgName, String inHandle) throws PasswordManagerException
  {
    return getPasswordManager(pkgName).retrievePassword(inHandle);
  }
  
  /**
   * Retrieves the encryption code for the given password handle. Calls retrieveEncryptionCode on
   * the outbound password store instance.
   * @param inHandle the password handle
   * @throws PasswordManagerException if there is no such handle in the password store, or insufficient access
   * @see com.wm.passman.PasswordManager#retrieveEncryptionCode(String)
   */
  public static String retrieveEncryptionCode(String inHandle) throws PasswordManagerException
  {
    return getPasswordManager().retrieveEncryptionCode(inHandle);
  }
  
  /**
   * Retrieves the encryption code for the given password handle of the password manager of a 
   * given package. Calls retrieveEncryptionCode on the outbound password store instance.
   * @param pkgName the package
   * @param inHandle the password handle
   * @throws PasswordManagerException if there is no such handle in the password store, or insufficient access
   * @see com.wm.passman.PasswordManager#retrieveEncryptionCode(String)
   */
  public static String retrieveEncryptionCode(String pkgName, String inHandle) throws PasswordManagerException
  {
    return getPasswordManager(pkgName).retrieveEncryptionCode(inHandle);
  }
  
  /**
   * Removes the password for the given password handle. Calls removePassword on the outbound 
   * password store instance.
   * @param inHandle the password handle
   * @return true if the password was removed, false if the password was not removed (e.g. handle
   * is invalid, or insufficient access)
   * @throws PasswordManagerException if insufficient access
   */
  public static boolean removePassword(String inHandle) throws PasswordManagerException
  {
    // Audit event "92" marks a removal and "94" marks a store; both are logged only on success.
    boolean status = getPasswordManager().removePassword(inHandle);
    if (AuditLogManager.isSecurityLogEnabled() && status)
    	AuditLogManager.securityLog(secEventType, "92", SUCCESS, new Object[]{inHandle});
    return status;
  }
  
  /**
   * Removes the password for the given password handle of the password manager of a given package. Calls removePassword on the outbound 
   * password store instance.
   * @param pkgName the package
   * @param inHandle the password handle
   * @return true if the password was removed, false if the password was not removed (e.g. handle
   * is invalid, or insufficient access)
   * @throws PasswordManagerException if insufficient access
   */
  public static boolean removePassword(String pkgName, String inHandle) throws PasswordManagerException
  {
	boolean status = false;
	// In iLive, a package with no password manager of its own returns false at once and writes no
	// audit entry, instead of building a package store for it.
	if(Server.inILive() && !OutboundPasswordAdministrator.isPkgPassManExist(pkgName))
      return status;
	status = getPasswordManager(pkgName).removePassword(inHandle);
	if (AuditLogManager.isSecurityLogEnabled() && status)
    	AuditLogManager.securityLog(secEventType, "92", SUCCESS, new Object[]{inHandle});
    return status;
  }
  
  /**
   * Checks if an entry in the password store is being used for host authentication.  Calls handleInUse on the outbound 
   * password store instance.
   * @param inHandle the password handle
   * @return true if the password entry is being used for host authentication, else false.
   * @throws PasswordManagerException if insufficient access
   */
  public static boolean handleInUse(String inHandle) throws PasswordManagerException
  {
    return getPasswordManager().handleInUse(inHandle);
  }
  /**
   * Package form of handleInUse; the store is resolved the same way as in
   * getPasswordManager(pkgName).
   */
  public static boolean handleInUse(String pkgName, String inHandle) throws PasswordManagerException
  {
    return getPasswordManager(pkgName).handleInUse(inHandle);
  }
  
  /**
   * Returns the outbound password store as the PasswordManager instance being used.
   * @return an instance of PasswordManager which is the default password store for outbound
   *         passwords.
   */
  public static com.wm.passman.PasswordManager getPasswordManager()
  {
    // Every call without a package name goes through this shared store, so init must have run
    // first.
    return OutboundPasswordStore.getStore();
  }
  
  /**
   * Returns the passman instance associated with the given package, or the default
   * outbound password store when not running in iLive mode.
   * @return an instance of PasswordManager which is the password store for a package.
   * @throws PasswordManagerException
   */
  public static com.wm.passman.PasswordManager getPasswordManager(String pkgName) throws PasswordManagerException
  {
	  // In iLive, each call wraps the package's password manager in a new
	  // PackageOutboundPasswordStore; nothing is cached between calls.
	  if(Server.inILive())
	  {
		  PackageOutboundPasswordStore pkgPassManStore = new PackageOutboundPasswordStore(OutboundPasswordAdministrator.getPkgPassMan(pkgName));
		  return (com.wm.passman.PasswordManager)pkgPassManStore;
	  }
	  else
		  return getPasswordManager();
  }
  
}
