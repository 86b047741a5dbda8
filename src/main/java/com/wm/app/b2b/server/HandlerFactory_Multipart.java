package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ContentHandlerExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.coder.Coder;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Selects a content handler per service. Lookups by service name ignore case, but the tables store
 * the names exactly as registered.
 */
public class HandlerFactory_Multipart extends ContentHandlerFactory {

	private static final ResourceBundle _bundle = BundleUtil.getBundle(ServerExceptionBundle.class.getName());

	/** A Hashtable of content coders */
	private static Hashtable _coders 				= new Hashtable(16);
	/** A Hashtable of content handlers */
	private static Hashtable _content_handlers 		= new Hashtable(16);

	/**
	 * Initializes a ContentHandler appropriate for the current
	 * request. If a coder is registered for the current service a
	 * multipart handler is returned, otherwise the request is
	 * delegated to <code>createContentHandler()</code>.
	 */
	@Override
	public ContentHandler create() {

		// Assumes an invoke state is always bound to the current thread, because state is
		// dereferenced without a null check.
		InvokeState state   = InvokeState.getCurrentState(); // that state know about the service
		NSService ns        = state.getService(); 
		String service 		= null;
		
		if (ns != null) {
			service = ns.toString();
		}
		 
		// A registered coder takes priority over any registered content handler for the same
		// service.
		if(getCoder(service) != null) {
			return new ContentHandler_Multipart();
		}
		else {
			return createContentHandler(service);
		}
	}

	//-----------------------------------------------
	// Content handler instantiation methods
	//-----------------------------------------------

	/** 
	 * Initializes the ContentHandler registered for the given
	 * service name.
	 */
	public static ContentHandler createContentHandler(String serviceName)
		throws ExceptionInInitializerError {

		// Services with no registration fall back to the default handler.
		Class chandler = getContentHandler(serviceName);
		if(chandler == null) {
			return new ContentHandler_Default();
		}

		if (ContentHandler.class.isAssignableFrom(chandler)) {
			try {
				return (ContentHandler) chandler.newInstance();
			} catch (Exception e) {
				throw new ExceptionInInitializerError(e.toString());
			}
		} 
		
		// A registered class that is not a ContentHandler yields null rather than the default
		// handler.
		return null;		 
	}

	/**
	 * Create a new coder
	 * @param serviceName the service name
	 * @return the coder
	 * @throws ExceptionInInitializerError if the coder cannot be created
	 */
	public static Coder createCoder(String serviceName)
			throws ExceptionInInitializerError {

		Coder coder = null;

		// Unlike createContentHandler, a registered class of the wrong type is rejected with an
		// error instead of returning null.
		Class c = getCoder(serviceName);
		if(c == null) {
			return new DefaultCoder();
		}

		if (Coder.class.isAssignableFrom(c)) {
				
			try {
				coder = (Coder) c.newInstance();
			} catch (Exception e) {

				throw new ExceptionInInitializerError(e.toString());
			}
		}
		else{

			String message;
			message = BundleUtil.getString(_bundle, ContentHandlerExceptionBundle.NO_CODER_OBJECT);
				
			//format message with extra params 
			message = MessageFormat.format(message, new Object[]{c.getName()});

			throw new ExceptionInInitializerError(message);
		}

		return coder;
	}

	//-----------------------------------------------
	// Get methods
	//-----------------------------------------------
	/**
	 * Get the class containing the content handler
	 * from the table
	 */
	private static Class getContentHandler(String serviceName) {

		// This is a linear, case-insensitive scan over all keys. A null serviceName never matches,
		// because equalsIgnoreCase(null) is false.
		synchronized(_content_handlers) {
            int i = 0;
            Enumeration allsystems = _content_handlers.keys();
            while (allsystems.hasMoreElements()) {
				String key = (String)allsystems.nextElement();
				if(key.equalsIgnoreCase(serviceName)){
					return (Class) _content_handlers.get(key);
				}
				i++;
            }
			return null;
		}
	}

	/**
	 * Gets the class for the coder used to abstract
	 * high level data
	 */
	private static Class getCoder(String serviceName) {

		synchronized(_coders) {
            int i = 0;
            Enumeration allsystems = _coders.keys();
            while (allsystems.hasMoreElements()) {
				String key = (String)allsystems.nextElement();
				if(key.equalsIgnoreCase(serviceName)){
					return (Class) _coders.get(key);
				}
				i++;
            }
			return null;
		}
	}

	// --------------------------------------------------
	// Mutators
	// --------------------------------------------------
	public static boolean putContentHandler(String serviceName, Class ch) {

		synchronized(_content_handlers) {
			// The duplicate check ignores case, so "A" blocks later registration of "a". A null or
			// blank name is reported as success but is not stored.
			if(getContentHandler(serviceName) == null) {
				if((serviceName == null) || (serviceName.trim().length() == 0)) {
					return true;
				}
				_content_handlers.put(serviceName, ch);
				JournalLogger.logDebugPlus(1, 2, 13, ch.getName(), serviceName);
				return true;
			}
			else {
				return false;
			}
		}
	}

	public static boolean putCoder(String serviceName, Class coder) {
	
		synchronized(_coders) {
			// Same rules as putContentHandler. The existing registration is kept and false is
			// returned.
			if(getCoder(serviceName) == null) {
				if((serviceName == null) || (serviceName.trim().length() == 0)){
					return true;
				}
				_coders.put(serviceName, coder);
				JournalLogger.logDebugPlus(1, 2, 13, coder.getName(), serviceName);
				return true;
			}
			else {
				return false;
			}
		}
	}

	public static boolean removeContentHandler(String serviceName) {

		synchronized(_content_handlers) {
			// Unlike registration, removal matches the key exactly, so it is case-sensitive. A
			// name registered as "Svc" is not removed by "svc".
			if(_content_handlers.containsKey(serviceName)) {
				if((serviceName == null) || (serviceName.trim().length() == 0)){
					return true;
				}
				_content_handlers.remove(serviceName);
				JournalLogger.logDebugPlus(1, 3, 13, serviceName);
				return true;
			}
			else {
				return false;
			}
		}
	}

	public static boolean removeCoder(String serviceName) {

		synchronized(_coders) {
			if(_coders.containsKey(serviceName)) {
				if((serviceName == null) || (serviceName.trim().length() == 0)){
					return true;
				}
				_coders.remove(serviceName);
				JournalLogger.logDebugPlus(1, 3, 13, serviceName);
				return true;
			}
			else {
				return false;
			}
		}
	}

}
