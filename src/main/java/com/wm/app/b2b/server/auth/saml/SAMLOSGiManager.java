/*
 * Wraps the SAML 2.0 security token service that is found through OSGi, keeping one shared
 * instance that parses incoming assertions and issues new ones for a user. instance() creates and
 * initializes the shared object by looking up a service registered with the filter
 * samlVersion=2.0. If no such service is found, the lookup logs an error and throws, and the next
 * instance() call tries again. Every public method checks the initialized flag first. close()
 * releases the service reference and clears the shared instance, so the following instance() call
 * starts over.
 */
package com.wm.app.b2b.server.auth.saml;

import com.zallador.is.osgi.OSGiServiceHelper;
import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;

import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * Class for holding the SAML Token Service and various methods to interact with it.
 *
 */
public class SAMLOSGiManager {
	
	private static SAMLOSGiManager instance ;
	private ServiceReference samlTokenServiceReference;
	private InternalSecurityTokenService samlService;
	private boolean initialized =false;
	
	public static SAMLOSGiManager instance() throws ServiceException {
		// An earlier instance whose init failed still has initialized false, so it is replaced and
		// the lookup is retried instead of returning a half-built object.
		if(instance ==null || !instance.initialized) {
			instance = new SAMLOSGiManager();
			instance.init(); 
		}
		
		return instance;
	}
 
	private void init() throws ServiceException {
		String filter = "(samlVersion=2.0)";
        samlTokenServiceReference =  OSGiServiceHelper.getServiceReference( InternalSecurityTokenService.class.getName(), filter);
        if(samlTokenServiceReference==null) {
        	JournalLogger.logError(41 , 12 , new Object[]{InternalSecurityTokenService.class.getName() + filter});
        	throw new ServiceException(B2BServMsgBundle.class,"12.40");
        }else {
           this.samlService = (InternalSecurityTokenService)OSGiServiceHelper.getService(samlTokenServiceReference); 
           initialized = true;
        }
	}
 
	public String validateAssertion(String assertion) throws Exception {
		   if(!initialized) {
			      throw new ServiceException(B2BServMsgBundle.class,"12.40");
			   }	
		   
		   JournalLogger.logDebugPlus(37, 12, assertion);
	    	// Returns the name of the token's user principal; a null token gives null rather than
	    	// an exception.
	    	SagSecurityToken token = samlService.parseAssertion(assertion);	    	
	    	JournalLogger.logDebugPlus(38, 12, token);
	    	if(token!=null) {
	    		JournalLogger.logDebugPlus(39, 12, token.getSagUserPrincipal().getName());
	    		return token.getSagUserPrincipal().getName();
	    	}else {
	    		return null;
	    	}
		   
		} 
	
	 public String generateAssertion(String userId) throws Exception{
		 if(!initialized) {
		      throw new ServiceException(B2BServMsgBundle.class,"12.40");
		   } 
		  // Issues an assertion for the user with an empty group list; the two longer overloads
		  // also pass role and attribute maps.
		  return samlService.issueAssertion(userId, new String[0]);		  
	   }
	 
	 public String generateAssertion(String userId, Map<String, String> roles, Map<String, String> attributes) throws Exception {
		   if(!initialized) {
		      throw new ServiceException(B2BServMsgBundle.class,"12.40");
		   }
		   return samlService.issueAssertion(userId, new String[0], roles, attributes);
	   }
	 
	 public String generateAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes) throws Exception {
		   if(!initialized) {
		      throw new ServiceException(B2BServMsgBundle.class,"12.40");
		   }
		    // A null groups array is replaced with an empty one before it reaches the service.
		    return samlService.issueAssertion(userId, (groups == null) ? new String[0] : groups , roles, attributes);
	   }
	
	   /**
	    * Uses the same parsing and debug logging as validateAssertion, but returns the whole token
	    * instead of only the user name.
	    */
	   public SagSecurityToken getSagSecurityToken(String assertion) throws ServiceException, SagGeneralSecurityException{
		   if(!initialized) {
		      throw new ServiceException(B2BServMsgBundle.class,"12.40");
		   } 
		   JournalLogger.logDebugPlus(37, 12, assertion);
	    	SagSecurityToken token = samlService.parseAssertion(assertion);	    	
	    	JournalLogger.logDebugPlus(38, 12, token);
	    	if(token!=null) {
	    		JournalLogger.logDebugPlus(39, 12, token.getSagUserPrincipal().getName());
	    		return token;
	    	}else {
	    		return null;
	    	}
	   }
	
    public void close() {
    	// Releases the OSGi service before the fields are cleared. Afterwards every method on this
    	// object throws ServiceException until instance() builds a new one.
    	OSGiServiceHelper.ungetService(samlTokenServiceReference);
    	instance = null;
    	samlTokenServiceReference = null;
    	samlService = null;
    	initialized = false;
    } 
      
}
