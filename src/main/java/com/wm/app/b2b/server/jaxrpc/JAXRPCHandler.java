package com.wm.app.b2b.server.jaxrpc;

import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;

import java.io.InputStream;

/**
 * Pairs a handler chain with the SOAP message it is processing, plus an error string callers can
 * set.
 */
public class JAXRPCHandler {
  /**
   * The handler chain associated with this JAXRPCHandler
   */
  private HandlerChain _handlerchain;
  
  /**
   * The SOAP message associated with the request
   */
  private SOAPMessage _message;

  private String _error;

  public JAXRPCHandler(HandlerChain chain, SOAPMessage message)   {
    _handlerchain = chain;
    _message = message;
    _error = null ;
  }

  public HandlerChain getChain() {
    return _handlerchain;
  }

  public SOAPMessage getMessage() {
    return _message;
  }

  public String getError() {
    return _error;
  }

  public void setError(String error) {
    _error = error;
  }
  
  public void setMessage(SOAPMessage message) {
    _message = message;
  }

    
  /**
   * Builds the message from a stream with no MIME headers; on failure the stack trace is printed,
   * the error is recorded and the previous message is kept.
   */
  public void setMessage(InputStream stream) {
    try {
      MessageFactory soapfactory = (MessageFactory) MessageFactory.newInstance();
      SOAPMessage message = null; 
      message = (SOAPMessage)soapfactory.createMessage(null, stream);
    
      _message = message;
    } catch (Exception e) {
      e.printStackTrace();
      _error = e.toString();
		}
  }
}
