package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * Registry of SOAP handler directives
 *
 */
public class SOAPHandlerRegistry {

  /** Singleton holder */
  static final SOAPHandlerRegistry _SOAPHandlerRegistry =
    new SOAPHandlerRegistry();

  /** Map of labels -> (svcName, descName, validate flag) tuples */
  private Hashtable registry = new Hashtable();

	/** ALF message Id's for this class */
	public static final int FAC_SOAP_UID_FAILED = 3;
        public static final int FAC_SOAP_UID_INVALID_CHAR = 7;

  /**
   * Return the SOAPHandlerRegistry singleton
   *
   * @return The SOAPHandlerRegistry
   */
  public static SOAPHandlerRegistry current() {
    return _SOAPHandlerRegistry;
  }

  /**
   * Private so that current() returns the only instance.
   */
  private SOAPHandlerRegistry() {
  }

  /** Clear the registry */
  public static void clear() {
    SOAPHandlerRegistry shr = current();
    shr.registry.clear();
  }

  /**
   * Register a target using a name and descriptiveName.
   * 
   * @param key The target to register
   * @param nsName The service associated with target
   * @return true if successful, false otherwise
   */
public static boolean register(String key, NSName nsName) throws ServiceException {
    return register( key, nsName, "", null );
  }

public static boolean register(String key, NSName nsName, String logicalName) throws ServiceException {
    return register( key, nsName, logicalName, null );
  }

  public static boolean register(String key, 
                                 NSName nsName, 
                                 String logicalName,
                                 String validateSoapData) throws ServiceException {
    String acceptableChars = "-!.~'*()";
    SOAPHandlerRegistry shr = current();

    // A null key or service is refused quietly with false rather than an exception.
    if( key == null || nsName == null )  
	return false;

    // check for unique identifier
    int len = key.length();
    for ( int i=0; i<len; i++) {
	// A key may hold only Unicode identifier characters or one of the listed punctuation marks;
	// any other character rejects the whole registration.
	if ( ( !(Character.isUnicodeIdentifierPart(key.charAt(i))) ) &&
	     ( acceptableChars.indexOf(key.charAt(i)) < 0) )  {
	  JournalLogger.logError(FAC_SOAP_UID_INVALID_CHAR,
				 88, 
				 nsName.toString(), key);
	  // The error is logged before throwing, so every rejected key leaves a journal entry naming
	  // the service and the key.
	  throw new ServiceException(SOAPExceptionBundle.class, 
				     SOAPExceptionBundle.INVALID_DIRECTIVE, "", key);				
	}
    }
    // Registration never overwrites: a duplicate key is logged and thrown, so an existing
    // directive must be unregistered first.
    if ( shr.registry.containsKey( key ) ) {
        JournalLogger.logError(FAC_SOAP_UID_FAILED,
                             88, 
                             nsName.toString(), key);
        throw new ServiceException(SOAPExceptionBundle.class, 
                             SOAPExceptionBundle.HANDLER_ALREADY_REGISTERED, "", key); 
    } else {
	// Tuple layout is fixed: index 0 is the NSName, 1 the logical name, 2 the validate flag; the
	// find helpers, list and toString all read these positions.
	Object[] names = new Object[] { nsName, logicalName, validateSoapData };
	shr.registry.put( key, names );
        return true;
    }
  }

  /**
   * Unregister a target from the registry
   *
   * @param key The target to unregister
   * @return true if successful, false otherwise
   */

  public static boolean unregister(String key) {
    SOAPHandlerRegistry shr = current();
    if( key != null ) {
      Object deleted = null;
      // Hashtable stores no null values, so a key that is present always yields a non-null removal
      // and true.
      if ( shr.registry.containsKey( key ) ) {
	deleted = shr.registry.remove(key);
	if ( deleted == null )
	  return false;
	return true;
      }
    }
    return false;
  }

  /** 
   * Find the NSName, descriptiveName and validate flag of target.
   * This API to be used internally by Server and other APIs
   */
  public static Object[] find(String key) {
    SOAPHandlerRegistry shr = current();
    // Hashtable.get throws NullPointerException on a null key, so callers must not pass null.
    return (Object[]) shr.registry.get(key);
  }

  /**
   * Return the NSName registered with target.
   *
   * @param key The target to check for
   * @return NSName associated with the key
   */
  public static NSName findNSName(String key) {
    Object[] values = find( key );
    if ( values == null )
      return null;
    return (NSName) values[0];
  }

  /**
   * Return the descriptiveName registered with the target.
   *
   * @param key The target to check for
   * @return descriptiveName associated with the key
   */
  public static String findLogicalName(String key) {
    Object[] values = find( key );
    if ( values == null )
      return null;
    return (String) values[1];
  }

  /**
   * Method to check if this is a streaming handler
   */
  public static boolean isStreamHandler(String handler) {
    
    // The built-in "rpc" and "default" directives are never streaming, whatever the property
    // lists.
    if ( handler.equals("rpc") || handler.equals("default") ) 
      return false;
    String processors = Config.getProperty("watt.server.SOAP.streamHandlers");
    if ( processors  == null || processors.length() < 1  ) 
      return false;
    // The property is a semicolon-separated list, e.g. "a;b" makes "a" and "b" streaming; names
    // must match exactly, case included.
    StringTokenizer st = new StringTokenizer(processors, ";");
    while (st.hasMoreTokens()) {
      String next = st.nextToken();
      if ( handler.equals(next) ) 
	return true;
    }
    return false;
  }

  /** 
   * Find the validateSoap flag for the directive. This method to be used
   * internally by the Server.
   */
  public static String findDoValidate(String key) {
    Object[] values = find(key);
    if ( values == null )
      return null;
    return (String) values[2];
  }

  /**
   * Return the list of registered targets
   *
   * @return IData[] containing the registered targets
   */

  public static IData [] list() {
    SOAPHandlerRegistry shr = current();
    Vector v = new Vector();
    Enumeration keys = shr.registry.keys();
    while ( keys.hasMoreElements() ) {
      String key = (String) keys.nextElement();
      // Each key comes from the live table, so the lookup finds its tuple unless the entry is
      // removed concurrently.
      Object[] vals = find(key);
      NSName nsName = (NSName) vals[0];
      String logicalName = (String) vals[1];
      String validateSoapData = (String) vals[2];
      IData tuple = IDataFactory.create();
      IDataCursor tuplecr = tuple.getCursor();
      tuplecr.insertAfter("directive", key);
      tuplecr.insertAfter("svcName", nsName.toString());
      tuplecr.insertAfter("descriptiveName", logicalName);
      tuplecr.insertAfter("validateSOAPMessage", validateSoapData);
      v.addElement(tuple);
    }
    IData [] list = new IData[v.size()];
    for ( int i = 0; i < v.size(); i++ ) 
      list[i] = (IData) v.elementAt(i);
    return list;
  }

  /**
   * Return a string representation of the registry
   */
  public String toString() {
    return toString("List of registered targets:");
  }


  /**
   * Return a string representation of the registry
   */
  public String toString(String title) {
    StringBuffer sb = new StringBuffer();
    sb.append(title+"\n");
    int index = 1;
    // Numbering starts at 1 and follows Hashtable enumeration order, which is not registration
    // order.
    for ( Enumeration keys = registry.keys(); keys.hasMoreElements(); index++ ) {
      String key = (String) keys.nextElement();
      Object[] values = find(key);
      NSName nsName = (NSName) values[0]; 
      String logicalName = (String) values[1];
      String validateSoapData = (String) values[2];
      sb.append("  (" + index + ") " + key + " : " + nsName + "  :  " + logicalName + " : " + validateSoapData + "\n");
    }
    return sb.toString();    
  }
}
