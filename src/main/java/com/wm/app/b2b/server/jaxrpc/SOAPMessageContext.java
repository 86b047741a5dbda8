package com.wm.app.b2b.server.jaxrpc;

import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;

import javax.xml.soap.SOAPMessage;

/**
 * Per-request state for the JAX-RPC chain: the current and initial messages, the response message,
 * the chain, descriptor, binder, endpoint, credentials and listener port.
 */
public class SOAPMessageContext extends MessageContext implements javax.xml.rpc.handler.soap.SOAPMessageContext {
  /**
   * The SOAP message associated with the current request
   */
  private SOAPMessage _message = null;

  /*used to keep track of inital request soap message,
   *in case we need it for validating in handleFault.
   *For JAXRPCHandlers this will be the same as _message
   *but for some JAXWSHandlers we must wait until processing
   *in the JAXRPCHandler chain is complete in order to clean the 
   *header for profiling handlers as required. 
   */
  private SOAPMessage _initialSoapMsg;

  /**
   * Held apart from _message, which handlers may replace while the chain runs.
   */
  private SOAPMessage _responseMessage = null;
  /**
   * The handler chain associated with the current request
   */
  private HandlerChain _handlerchain = null;

  /**
   * The service descriptor associated with the current request
   */
  private NSWSDescriptor _webServiceDescriptor = null;

  /**
   * The binder associated with the current request
   */
  private WSBinder _binder = null;

  /**
   * The passed in info associated with the current request
   */
  private PassedinInfo _passedinInfo = null;

  /**
   * The endpoint associated with the invocation
   */
  private WSEndpoint _endpoint = null;

  /**
   * The listener port associated with this invocation
   */
  private int _listenerPort = 0;
  
  // this is for the jaxrpc handler chain; 
  // used to determine Handlers direction in the Chain
  private boolean inbound = false;

  /**
   * Returns the soap message associated with this request
   */
  public SOAPMessage getMessage() {
    return _message;
  }

  /**
   * (Re)sets the soap message associated with this request
   */
  public void setMessage(SOAPMessage message) {
    _message = message;
  }
    
  public SOAPMessage getInitialSoapMsg() {
    return _initialSoapMsg;
  }
  
  public void setInitialSoapMsg(SOAPMessage message) {
    _initialSoapMsg = message;
  }
    
  /**
   * Returns the SOAP roles that correspond to this soap message.  This 
   * functionality has been disabled.
   */
  public String[] getRoles() {
    // Always empty, so no handler is ever selected by SOAP role.
    return new String[0];
  }

  /**
   * Associates the specified handler chain with this message context
   */
  public void setHandlerChain(HandlerChain chain) {
    _handlerchain = chain;
  }

  /**
   * Returns the handler chain associated with this message context
   */
  public HandlerChain getHandlerChain() {
    return _handlerchain;
  }

  // separate setter and getter for soapMsgContext (internal use only)
  /**
   * Sets whether the message is travelling inbound through the handler chain.
   * 
   * @param inbound true for the inbound direction
   */
  public void setInbound(boolean inbound)
  {
    // Default is false (outbound) until the chain sets the direction.
    this.inbound=inbound;
  }
  
  /**
   * 
   * @return inbound flag
   */
  public boolean isInbound(){
    return inbound;
  }
  
  /**
   * Returns the web service descriptor associated with this message context.
   */
  public NSWSDescriptor getWebServiceDescriptor() {
    return _webServiceDescriptor;
  }

  /**
   * Associates the specified web service descriptor with this message context.
   */
  public void  setWebServiceDescriptor(NSWSDescriptor wsd) {
    _webServiceDescriptor = wsd;
  }

  /**
   * Returns the binder associated with this context.
   */
  public WSBinder getBinder() {
    return _binder;
  }

  /**
   * Associates the binder with this message context.
   */
  public void  setBinder(WSBinder binder) {
    _binder = binder;
  }

  /**
   * Returns the PassedinInfo instance that contains information needed
   * for security and credential purposes.  
   */
  public PassedinInfo getPassedinInfo() {
    return _passedinInfo;
  }

  /**
   * Associates passedin info with this message context
   */
  public void  setPassedinInfo(PassedinInfo passedinInfo) {
    _passedinInfo = passedinInfo;
  }

  /**
   * Returns the endpoint associated with this invocation
   */
  public WSEndpoint getEndpoint() {
    return _endpoint;
  }

  /**
   * Associates the endpoint with this invocation context
   */
  public void setEndpoint(WSEndpoint endpoint) {
    _endpoint = endpoint;
  }

  /**
   * Returns the port associated with this request
   */
  public int getListenerPort() {
    return _listenerPort;
  }
  
  /**
   * Associates the listener port with this request
   */
   public void setListenerPort(int port) {
    // 0 means no listener port has been set.
    _listenerPort = port;
    }
	
  public void setResponseMessage(SOAPMessage rMsg) {
      _responseMessage = rMsg;
  }
  public SOAPMessage getResponseMessage() {
      return _responseMessage;
          
  }

 
    
  /**
   * This class provides a container for incoming request's security
   * information such as User, Password, PrivateKey, Certificate Chain,
   * KeyStore Alias, Private Key Alias, Partner Certificate
   */
  public static class PassedinInfo {
    /**
     * All fields start as null; the byte arrays are stored and returned as given, so changes by a
     * caller show up here.
     */
    private String		_user = null;
    private String		_password = null;
    private byte[]	_privateKey = null;
    /**
     * One byte array per certificate in the chain.
     */
    private byte[][]	_certChain = null;
    private String		_keyStoreAlias = null;
    private String		_privateKeyAlias = null;
    private byte[]	_partnerCert = null;

    //getters and setters
    public String getUser() {
      return _user;
    }
    public void setUser(String user) {
      _user = user;
    }

    public String getPassword() {
      return _password;
    }
    public void setPassword(String password) {
      _password = password;
    }


    public byte[] getPrivateKey() {
       return _privateKey;
    }
    public void setPrivateKey(byte[] privateKey) {
       _privateKey = privateKey;
    }

    public byte[][] getCertChain() {
      return _certChain;
    }
    public void setCertChain(byte[][] certChain) {
      _certChain = certChain;
    }

     
    public String getKeyStoreAlias() {
      return _keyStoreAlias;
    }
    public void setKeyStoreAlias(String keyStoreAlias) {
      _keyStoreAlias = keyStoreAlias;
    }

    public String getPrivateKeyAlias() {
      return _privateKeyAlias;
    }
    public void setPrivateKeyAlias(String privateKeyAlias) {
      _privateKeyAlias = privateKeyAlias;
    }

    public byte[] getPartnerCert() {
      return _partnerCert;
    }
    public void setPartnerCert(byte[] partnerCertChain) {
      _partnerCert = partnerCertChain;
    }
  }
}
