package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.app.b2b.server.wss.PortRegistry;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;

import java.io.IOException;
import java.util.Arrays;

/**
 * This class will route requests to Web Services to the appropriate <code>HTTPHandler</code>.<P>
 * One of two <code>HTTPHandler</code>s is used to process
 * the requests: <code>{@link HTTPWebServicesHandler}</code> and 
 * <code>{@link HTTPTransportListener}</code>.  The dispatching scheme is as follows:
 * <ul>
 * <li> If no <code>HTTPTransportListener</code> has been set, use
 * <code>HTTPWebServicesHandler</code>.
 * <li> Take the service name from the request.  Try to get an
 * <code>NSWSDescriptor</code> for it.  If the <code>NSWSDescriptor</code> does not exist,
 * use <code>HTTPTransportListener</code>.
 * <li> If the <code>NSWSDescriptor</code> exists and should not be registered with Axis
 * ({@link WSStackDeploymentUtils#shouldRegisterWithAxis}), use <code>HTTPWebServicesHandler</code>.
 * <li> If it should be registered with Axis, use <code>HTTPWebServicesHandler</code> for
 * outbound descriptors requested as WSDL on demand and <code>HTTPTransportListener</code>
 * otherwise.
 * </ul>
 * Port access is checked whenever the request names a service.
 */
public class HTTPRootWebServicesHandler
  implements HTTPHandler
{
	// This is the 7.1x filter.
	protected HTTPWebServicesHandler _71x_StyleHandler = new HTTPWebServicesHandler();
	
	// This is the new WS Stack filter that does all of the WS Stack specific work.
	// This value may be null, in which case the 7.1x filter is used.
	protected static HTTPTransportListener wsStackHandler;
            
 	/**
	 * Forwards the request to either the 7.1x or WSStack specific handler
	 */
  public boolean process(ProtocolState state)
    throws IOException, AccessException
  {
		// grab the request, determine the NSWSDescriptor so we can know which handler to use
		String request = state.getReqHdr().getRequestUrl();			 			 	
		// The service name is derived from the request URL; an empty name skips the descriptor
		// lookup and the port check.
		WSDServiceName uriDesc = new WSDServiceName(request);
		String name = uriDesc.getServiceName();
		NSWSDescriptor theWSD = null;
		
		if ((name != null) && (name.length() > 0)) {
			theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
			// check port access
			portCheck(uriDesc, theWSD != null);
		}		
    
    boolean retval = false;
    if (use71xStack(uriDesc, theWSD)) {
        retval = _71x_StyleHandler.process(state);
    } else {
        // Reached only when use71xStack returned false, which needs wsStackHandler to be non-null.
        retval = wsStackHandler.process(state);
    } 	
    	
		return retval;
  }
  
  /*
   * @param uriDesc
   * @param theWSD
   * @return true if this WS should be using the 71x filter, false otherwise
   */
  protected boolean use71xStack(WSDServiceName uriDesc, NSWSDescriptor theWSD) {
      
      // No stack handler has been set, so only the 7.1x handler is available.
      if (wsStackHandler == null) {
          return true;
      } 
      
      // An unknown descriptor goes to the new stack rather than the 7.1x handler.
      if (theWSD == null) {
          return false;
      }
      
      if (WSStackDeploymentUtils.shouldRegisterWithAxis(theWSD)) {
          // we could be using the new WS stack, so we have to be more selective
          if (!theWSD.isInbound() && uriDesc.isWsdlOnDemand()) {
              // anything that is outbound and wsdl on demand goes to 71x stack
              return true;
          } else {
              return false;
          }
      } else {
          // anything that was not registered with axis goes to 71x stack
          return true;
      }
  }

  /**
   * Port access checking....
   *
   * @param uriDesc
   * @throws PortAccessException
   */
  private void portCheck(WSDServiceName uriDesc, boolean wsdExists) throws PortAccessException 
  {
  	 NSName name = uriDesc.getWsdNSName();
    InvokeState iState = InvokeState.getCurrentState();
    String listenerkey = iState.getListenerKey();
    
    // With no descriptor, the listener only has to be one of the registered HTTP or HTTPS port
    // keys; otherwise per-service port access applies.
    if (!wsdExists ) {
        // The Wsd doesn't exist. Invoke web services are allowed on both http & https port
       String[] httpKeys = PortRegistry.getHttpPortKey();
       String[] httpsKeys = PortRegistry.getHttpsPortKey();
       if (!Arrays.asList(httpKeys).contains(listenerkey) && 
       	!Arrays.asList(httpsKeys).contains(listenerkey)) {
            // Denials are written to the security audit log, when it is enabled, before the
            // exception is thrown.
            if (AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog("AUTHORIZATION", "231", "FAILURE",
                       new Object[]{name, listenerkey});
            }
            throw new PortAccessException(WebServiceStackExceptionBundle.ACCESS_DENIED);
        }
    } else if (!PortManager.hasAccess(listenerkey, name.getFullName())) {
            if (AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog("AUTHORIZATION", "231", "FAILURE",
                       new Object[]{name, listenerkey});
            }
            throw new PortAccessException(WebServiceStackExceptionBundle.class,
                    WebServiceStackExceptionBundle.ACCESS_DENIED, null);
    }		    
  }
	  
	/**
	 * Inserts the handler for the new services stack
	 */
	public synchronized static void setHTTPTransportListener(HTTPTransportListener listener) {	
		// Static and shared by all instances; a null argument routes every request back to the
		// 7.1x handler.
		wsStackHandler = listener;
	}
}
