package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;

import java.util.ArrayList;

/**
 * Provides mechanism for assigning or modifying HTTP/HTTPS port assignments at runtime.
 */
public class PortRegistry {
	//************************************************************************************************
	// HTTP port designation
	//************************************************************************************************
	protected static String[] httpPortKey;
	/**
	 * A null key array means no explicit port assignment, so the matching listeners are discovered
	 * at call time.
	 */
	protected static String[] httpsPortKey;
	
	/**
	 * Set the name of the port to use for HTTP requests.
	 * If no port key is set, any HTTP port is used.
	 */
	public synchronized static void setHttpPortKey(String... key) {
		httpPortKey = key;
	}
	
	/**
	 * Get the names of the ports to use for HTTP requests. If none are set,
	 * all available HTTP ports are returned
	 */
	public synchronized static String[] getHttpPortKey() {
		return getHttpPortKey(false);
	}
	
	/**
	 * Get the names of the ports to use for HTTP requests. If none are set,
	 * or a WSD exists, all available HTTP ports are returned
	 * @param wsdExists 
	 */
	public synchronized static String[] getHttpPortKey(boolean wsdExists) {
		// An empty HTTP key array is treated like null. For HTTPS only null triggers discovery, so
		// an empty HTTPS array yields no listeners.
		if (wsdExists || httpPortKey == null || httpPortKey.length == 0){
			return findListeners("HTTP");
		}
		return httpPortKey;
	}
	
	/**
	 * Get server listeners for the HTTP port key. If no HTTP port is defined, use the default
	 * products settings
	 */
	public synchronized static ServerListenerIf[] getHttpListener() { 
		return getHttpListener(false);
	}
	
	/**
	 * Get server listeners for the HTTP port key. If no HTTP port is defined, use the default
	 * products settings
	 */
	public synchronized static ServerListenerIf[] getHttpListener(boolean wsdExists) { 
		String[] listenerKeys = getHttpPortKey(wsdExists);
		return getListenersForKeys(listenerKeys);
	}

	
	
	
	//************************************************************************************************
	// HTTPS port designation
	//************************************************************************************************
	
	/**
	 * Set the name of the port to use for HTTPS requests.
	 * If no port key is set, any HTTPS port is used.
	 */
	public synchronized static void setHttpsPortKey(String... key) {
		httpsPortKey = key;
	}
	
	
	/**
	 * Get the names of the ports to use for HTTPS requests. If none are set,
	 * all available HTTPS ports are returned
	 */
	public synchronized static String[] getHttpsPortKey() {
		return getHttpsPortKey(false);
	}
	
	/**
	 * Get the names of the ports to use for HTTPS requests. If none are set,
	 * or a WSD exists, all available HTTPS ports are returned
	 * @param wsdExists 
	 */
	public synchronized static String[] getHttpsPortKey(boolean wsdExists) {
		if (wsdExists || httpsPortKey == null){
			return findListeners("HTTPS");
		}
		return httpsPortKey;
	}
	
	/**
	 * Get server listeners for the HTTPS port key. If no HTTPS port is defined, use the default
	 * products settings
	 */
	public synchronized static ServerListenerIf[] getHttpsListener() { 
		return getHttpsListener(false);
	}
	
	/**
	 * Get server listeners for the HTTPS port key. If no HTTPS port is defined, use the default
	 * products settings
	 */
	public synchronized static ServerListenerIf[] getHttpsListener(boolean wsdExists) { 
		String[] listenerKey = getHttpsPortKey(wsdExists);
		return getListenersForKeys(listenerKey);
	}

	
	
	
	//************************************************************************************************
	// shared utility methods
	//************************************************************************************************
	
	private static ServerListenerIf[] getListenersForKeys(String[] listenerKeys) {
		ArrayList<ServerListenerIf> listeners = new ArrayList<ServerListenerIf>();
		// Keys with no registered listener are dropped, so the result may be shorter than
		// listenerKeys, or empty.
		for (String key: listenerKeys){
			ServerListenerIf listener = ListenerAdmin.getListener(key);
			if (listener != null) {
				listeners.add(listener);
			}
		}
		return listeners.toArray(new ServerListenerIf[listeners.size()]);
	}
	
	/**
	 * Returns all the listeners configured for the specified protocol.
	 */
	private static String[] findListeners(String protocol) {
		ArrayList<String> matchingListeners = new ArrayList();
		
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();	
		for(ServerListenerIf l : listeners) {
			if(protocol.equals(l.getProtocol()))
			    matchingListeners.add(l.getKey());
		}
		
		// When no listener matches the protocol, a one-element array holding null is returned
		// instead of an empty one. That null key is passed on to ListenerAdmin.getListener.
		if(matchingListeners.size()>0)
			return matchingListeners.toArray(new String[matchingListeners.size()]);
		
		return new String[]{null};
	}
}
