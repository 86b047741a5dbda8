/*
 * Bridges JAX-RPC handler callbacks to server services. init reads up to three "folder:service"
 * names from the handler config. handleRequest, handleResponse and handleFault each call invokeSvc
 * with their name and the message context. invokeSvc runs that service on a fresh InvokeState, and
 * processOutput turns the service's statusCode output into a boolean or an exception. A null name
 * makes the callback return true without invoking anything.
 */
package com.wm.app.b2b.server.jaxrpc;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.ns.NSName;

import java.util.Collection;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

public class HandlerTemplate implements IHandler {
	
	/**
	 * The set of header blocks that this instance of JAXRPCHandler
	 * is responsible for processing.
	 */
	private QName[] _headernames = new QName[0];
		
	/**
	 * Encapsulates information about this handler
	 */
	private javax.xml.rpc.handler.HandlerInfo _info = null;
	
	/**
	 * Each name is split at its first colon into folder and service; it stays null when the config
	 * is null or has no matching key.
	 */
	private String _handleRequestSvcName = null;
	private String _handleResponseSvcName = null;
	private String _handleFaultSvcName = null;
	
	/**
	 * statusCode values read by processOutput: "0" continues the chain, "1" stops it, "2" and "3"
	 * throw with the service's faultMessage.
	 */
	private static final String SUCCESS = "0";
	private static final String FAILURE = "1";
	private static final String JAXRPCEXCEPTION = "2";
	private static final String SOAPFAULTEXCEPTION = "3";		
		
	public static String MESSAGECONTEXT = "messageContext";
	public static String HANDLE_REQUEST_SERVICE = "handleRequestService";
	public static String HANDLE_RESPONSE_SERVICE = "handleResponseService";
	public static String HANDLE_FAULT_SERVICE = "handleFaultService";
	public static String STATUSCODE = "statusCode";
	public static String FAULTMESSAGE = "faultMessage";
	
	@SuppressWarnings("unchecked")
  public void init ( javax.xml.rpc.handler.HandlerInfo info ) {
		_info = info;
		// With a null config every service name stays null, so all three callbacks simply return
		// true.
		Map config = _info.getHandlerConfig();
		if(config != null) {
			_handleRequestSvcName = (String)config.get(HANDLE_REQUEST_SERVICE);
			_handleResponseSvcName = (String)config.get(HANDLE_RESPONSE_SERVICE);
			_handleFaultSvcName = (String)config.get(HANDLE_FAULT_SERVICE);
		}
		_headernames = _info.getHeaders();	  		
	}

	public QName[] getHeaders () {
		return _headernames;
	}

	public boolean handleRequest ( Object context ) {
	  return invokeSvc(_handleRequestSvcName, context);
	}

	public boolean handleResponse ( Object context ) {
    return invokeSvc(_handleResponseSvcName, context);
	}

	public boolean handleFault ( Object context ) {
    return invokeSvc(_handleFaultSvcName, context);
	}
	
	private boolean invokeSvc(String svcName, Object context)
	{
		if(svcName != null)
		{
			// For "a.b:svc" this gives ifc "a.b" and svc "svc"; a second colon stays in the
			// service part.
			int index = svcName.indexOf(":");
			String ifc = svcName.substring(0, index);
			String svc= svcName.substring(index+1);
			IData data = IDataFactory.create();
			IDataCursor dataCursor = data.getCursor();
			IDataUtil.put(dataCursor, MESSAGECONTEXT,context);
			dataCursor.destroy();
			InvokeState savedState = InvokeState.getCurrentState();
			// The cast requires the caller to run on a ServerThread, since the invoke state is
			// swapped on that thread.
			ServerThread svr_thread = (ServerThread)Thread.currentThread();
			// put an  invokestate in the thread
			InvokeState newState = new InvokeState();
			svr_thread.setInvokeState(newState);
			// copy any relevant data from the previous invokestate
			newState.setDisableRetry(true);
			// The user, session and protocol info are carried over so the service runs for the
			// same caller as the outer request.
			newState.setUser(savedState.getUser());
			newState.setSession(savedState.getSession());
			newState.setProtocolInfoIf(savedState.getProtocolInfoIf());
			// make sure that we don't clean up these attachment files right now
			newState.setCleanUpMTOMCachedFiles(false);
			// Turn off ACL if it's not required
			boolean isACLCheckRequired = isACLCheckRequired(ifc+":"+svc);
			// ACL checks are turned off only for a service that exists and reports false from
			// checkAclsInternally.
			if(!isACLCheckRequired) {
			  newState.setCheckAccess(false);
			}
			IData out = null;
			try {
				out = Service.doInvoke(ifc, svc,data);
			} catch (Exception e) {
				// Any failure of the service surfaces to the handler chain as a JAXRPCException
				// that keeps the cause.
				throw new JAXRPCException(e.getLocalizedMessage(), e);
			} finally {
				// The caller's state is restored even when the service throws; MTOM cached files
				// from the inner state are then moved back, since their cleanup was disabled
				// above.
				svr_thread.setInvokeState(savedState);
				// re-populate the context with mtom cached data
				MTOMCachedFilesManager.putCachedFilesToInvokeState((Collection)newState.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY));
			}
			return processOutput(out);
		} else {
			return true;
		}		
	}
	
	public void destroy () {
		// After destroy, getHeaders returns null and all callbacks return true.
		_headernames = null;
		_info = null;
		_handleRequestSvcName = null;
		_handleResponseSvcName = null;
		_handleFaultSvcName = null;
	}
    
	/**
	 * A null output, a missing statusCode or an unknown code all yield true. For example,
	 * statusCode "3" with faultMessage "bad" throws a SOAPFaultException whose fault string is
	 * "bad" and whose other parts are null.
	 */
	private boolean processOutput(IData out)
	{
		if(out != null) {
			IDataCursor outCursor = out.getCursor();
			String statusCode = IDataUtil.getString(outCursor, STATUSCODE);
			if(statusCode != null) {
				String faultMessage = IDataUtil.getString(outCursor, FAULTMESSAGE);
				if(SUCCESS.equals(statusCode)) {
					return true;
				} else if(FAILURE.equals(statusCode)) {
					return false;
				} else if(JAXRPCEXCEPTION.equals(statusCode)) {
					throw new JAXRPCException(faultMessage);
				} else if(SOAPFAULTEXCEPTION.equals(statusCode)) {
					throw new SOAPFaultException(null, faultMessage, null , null);
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	 /**
   * Returns whether the ACL check has to stay on when invoking the named service;
   * true if the service cannot be found.
   * 
   * @param serviceName fully qualified service name (folder:service)
   * @return true|false
   */
  private boolean isACLCheckRequired(String serviceName ) {
    
    // A service that cannot be found keeps ACL checking on.
    BaseService service = Namespace.getService(NSName.create(serviceName));
    if (service != null) {
      return service.checkAclsInternally();
    } else {
      return true;
    }
  }
  
  public String getRequestServiceName() {
	  return _handleRequestSvcName;
  }

  public String getResponseServiceName() {
	  return _handleResponseSvcName;
  }

  public String getFaultServiceName() {
	  return _handleFaultSvcName;
  }
}
