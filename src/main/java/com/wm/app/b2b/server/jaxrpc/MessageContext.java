package com.wm.app.b2b.server.jaxrpc;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The MessageContext interface provides a containter for messages,
 * allowing JAX-RPC handler instances in a chain to access and modify message
 * specific information.
 */
public class MessageContext implements javax.xml.rpc.handler.MessageContext {
  /**
   * The set of properties associated with this instance of MessageContext
   */
  private Hashtable _propertySet = new Hashtable();

  /**
   * Sets the value of a named property in this message context
   */
	public void setProperty(String key, Object value) {
    // Null keys and null values are both rejected, matching the Hashtable underneath, which allows
    // neither.
    if (key == null) {
      throw new IllegalArgumentException("Key:null");
    }
    if (value == null) {
      throw new IllegalArgumentException("Value:null");
    }

    _propertySet.put(key, value);
  }

  /**
   * Returns the value of a named property 
   */
  public Object getProperty(String key) {
    // Same result as a direct get: a missing key yields null.
    if (_propertySet.containsKey(key)) {
      return _propertySet.get(key);
    } else 
		{
      return null;
    }
  }

  /**
   * Removes a property with a given key
   */
  public void removeProperty(String key) {
    if (_propertySet.containsKey(key)) {
      _propertySet.remove(key);
    }
  } 

  /**
   * Returns true if this MessageContext contains the specified property.
   */
  public boolean containsProperty(String key) {
    return _propertySet.containsKey(key);
  }

  /**
   * Returns an Iterator interface over the names of the properties stored
   * in this MessageContext instance.
   */
  public Iterator getPropertyNames() {
    // The iterator is live over the Hashtable's keys; changing properties while iterating can make
    // it throw ConcurrentModificationException.
    return _propertySet.keySet().iterator();
  }
}
