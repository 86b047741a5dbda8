package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Registry of SOAP encoding handler class names keyed by namespace URI.
 */

public class SOAPEncodingRegistry {
    
  /**
   * Obtain instance of the current SOAPEncodingRegistry.
   * 
   * @return SOAPEncodingRegistry
   */
  public static SOAPEncodingRegistry current()
  {
    // Every static method works on this one shared instance.
    return _SOAPEncodingRegistry;
  }
    
  /**
   * Static singleton instance of the SOAPEncodingRegistry.
   */
  final static SOAPEncodingRegistry _SOAPEncodingRegistry = new SOAPEncodingRegistry();

  /**
   * Registry for holding SOAP encoding handlers.
   */
  private Hashtable registry = new Hashtable();

    
  /**
   * Private constructor for SOAPEncodingRegistry.
   * 
   * <p>This is just a table that holds classes under a namespace key.
   */
  private SOAPEncodingRegistry()
  {
    ;
  }

  /** 
   * Registers a class as a handler for a given namespace.
   * 
   * @param namespaceURI SOAP message namespace
   * @param className Qualified classname for handler
   * @return boolean where true = success
   */
  public static boolean register(String namespaceURI, 
                                            String className)
    throws ServiceException
  {
    SOAPEncodingRegistry shr = SOAPEncodingRegistry.current();

    // Null keys or class names are refused with false rather than an exception, since Hashtable
    // rejects nulls.
    if (namespaceURI == null || className == null)
      return false;

    // Registration never replaces an entry. Call unregister first to change the handler for a
    // namespace.
    if (shr.registry.containsKey(namespaceURI)) {
      throw new ServiceException(SOAPExceptionBundle.class,
                                       SOAPExceptionBundle.HANDLER_ALREADY_REGISTERED,
                                       "",
                                       namespaceURI);
    }

    shr.registry.put(namespaceURI, className);

    return true;
  }

    
  /** 
   * For a given namespace, unregister its class handler. 
   * 
   * @param namespaceURI SOAP message namespace
   * @return boolean where true = success
   */
  public static boolean unregister(String namespaceURI)
  {
    SOAPEncodingRegistry shr = SOAPEncodingRegistry.current();

    if (namespaceURI == null)
      return false;

    // Returns false for a namespace that was never registered.
    if (!shr.registry.containsKey(namespaceURI))
      return false;
  
    if (shr.registry.remove(namespaceURI) != null)
      return true;

    return false;
  }

    
  /** 
   * For a given namespace, find its class handler. 
   * 
   * @param namespaceURI SOAP message namespace
   * @return String class name
   */
  public static String find(String namespaceURI)
  {
    SOAPEncodingRegistry shr = SOAPEncodingRegistry.current();
    // Returns null for an unknown namespace. A null key makes Hashtable throw
    // NullPointerException.
    return (String)shr.registry.get(namespaceURI);
  }

    
  /**
   * List the SOAP encoding registry.
   * @return IData containing SOAP encoding registry.
   * <pre> 
   *   Key                Description
   *   ====               ====================
   *   [namespace]        name of class
   *   &nbsp;
   * </pre>
   */
  public static IData list()
  {
    SOAPEncodingRegistry shr = SOAPEncodingRegistry.current();
    IData list = IDataFactory.create();
    IDataCursor idcr = list.getCursor();

    // Entries come out in Hashtable order, which is unspecified and can differ from the order they
    // were registered.
    Enumeration keys = shr.registry.keys();

    while (keys.hasMoreElements()) {
        
      String namespaceURI = (String)keys.nextElement();
      String className = SOAPEncodingRegistry.find(namespaceURI);

        idcr.insertAfter(namespaceURI, className);
    }

    // The cursor is released before the list is returned. The entries stay in the returned IData.
    idcr.destroy();

    return list;
  }

  /**
   * toString - dumps a list of the SOAP encoding handlers
   * 
   * @param title header to use for list
   * @return String representation of SOAP encoding handlers
   */

  public String toString(String title)
  {
    StringBuffer sb = new StringBuffer();
  
    sb.append(title + "\n");
    Enumeration keys = this.registry.keys();

    // The entries are numbered from 1 in the output text.
    int index = 1;
    while (keys.hasMoreElements()) {

      String namespaceURI = (String)keys.nextElement();
      String className = find(namespaceURI);

      sb.append("  (" + index + ") " + namespaceURI + " : " + className + "\n");
      ++index;
    }

    return sb.toString();
  }

  /**
   * toString - dumps a list of the SOAP encoding handlers
   */
  public String toString()
  {
    return toString("List of registered encoding handlers:");
  }
}
