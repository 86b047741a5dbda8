package com.wm.app.b2b.server.jaxrpc;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.Name;
import com.wm.app.b2b.server.saaj.SOAPElement;
import com.wm.app.b2b.server.saaj.SOAPEnvelope;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.TextNode;

import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

/**
 * Sample handler: requests whose tStamp header value ends in an odd digit are flagged in the
 * message context, and the response then gets a Client fault.
 */
public class TestHandler extends GenericHandler {

  /**
   * The set of header blocks that this instance of JAXRPCHandler
   * is responsible for processing.
   */
  // use the prefix and localname to identify the header we're interested in
  
  private QName[] _headernames = new QName[0];
  
  /**
   * Encapsulates information about this handler
   */
  private javax.xml.rpc.handler.HandlerInfo _info = null;
  
  
  public void init ( javax.xml.rpc.handler.HandlerInfo info ) {
    _info = info;
    
    // Requires HandlerInfo with non-null headers; a null array would fail in the loops over
    // _headernames.
    _headernames = _info.getHeaders();
    
            
  }
  
  public QName[] getHeaders () {
    return _headernames;
  }
  
  /**
   * Returns true if it is ok to continue with the invocation of the remainder of
   * the handler chain.  This method is invoked for the runtime to handle an incoming
   * request (i.e., the sooner the entry into the handleRequest method, the sooner
   * the processing takes place).  See comment for the handleResponse method
   * for more detail
   */
  public boolean handleRequest ( javax.xml.rpc.handler.MessageContext context ) {
    try {
      // get hold of the message from the context
      SOAPMessage soapdata = ((SOAPMessageContext)context).getMessage(); 
      
      // get hold of the header from the message
      SOAPHeader header = soapdata.getSOAPHeader();
      
      // get iterator to the header entries in the header
      Iterator iter = header.examineAllHeaderElements();
      // iterate through the header entries
      while(iter.hasNext()) {
        // get hold of the next entry
        SOAPHeaderElement headerNode = (SOAPHeaderElement)iter.next();
        // get first child
        Node child = headerNode.getFirstChild();
        // iterate until the node is null
        while(child != null) {
          // check if the node is an ElementNode and process
          if(child instanceof ElementNode) {
            // On postmark the walk goes down into its children rather than on to its siblings, so
            // tStamp is looked for inside postmark.
            if(child.getLocalName().equalsIgnoreCase("postmark")) {
              child = child.getFirstChild();
              continue;
            } else if(child.getLocalName().equalsIgnoreCase("tStamp")) {
              // reject requests whose timestamp ends in an odd digit
              String tstamp = ((TextNode)child.getFirstChild()).getText();
              // Only the last character counts: "1700000003" is rejected, "1700000004" passes.
              if(tstamp.endsWith("1") || 
                  tstamp.endsWith("3") ||
                  tstamp.endsWith("5") ||
                  tstamp.endsWith("7") ||
                  tstamp.endsWith("9")) {
                
                // The flag lives in the message context of this request, so concurrent requests
                // keep their own result.
                context.setProperty("success","false");
                // processed by false. Therefore return false.
                return false;
              }
            }
          }
          // keep going till the node is exhausted.
          child = child.getNextSibling();
        }
      }
    } catch (SOAPException se) {
      // Reading the header failed, so the chain stops without setting the flag.
      return false;
    }
    
    // stick some value in the message context
    context.setProperty("success","true");
    // everything went ok
    return true;
  }  
  
  // on the way out, check the map to see if it indicates failure in the handleRequest
  public boolean handleResponse(javax.xml.rpc.handler.MessageContext context) {
    try {
      // get hold of the soap message
      SOAPMessage soapdata = ((SOAPMessageContext)context).getMessage(); 
      // Fetched only so a malformed SOAP part fails early here, going to the catch and returning
      // false.
      SOAPEnvelope envelope = (SOAPEnvelope)soapdata.getSOAPPart().getEnvelope();
      // is "success" set to true
      if(Boolean.parseBoolean((String)context.getProperty("success"))) {
        try {
          // get the header from the message
          SOAPHeader header = soapdata.getSOAPHeader();
          // get iterator to header entries
          Iterator iter = header.examineAllHeaderElements();
          // iterate over the header entries
          while(iter.hasNext()) {
            // get hold of the header entry
            SOAPHeaderElement headerNode = (SOAPHeaderElement)iter.next();
            // iterate over _headernames to see if we need to process the header entry
            for(int q=0; q<_headernames.length;q++){
              // Matching uses the literal prefix from the configured QName, so the same header
              // under another prefix is not found.
              String portheadername= _headernames[q].getPrefix() + ":" + _headernames[q].getLocalPart();
              if ( headerNode.getNodeName().equals(portheadername) ) {
                // do processing stuff here
                // if for some reason you wanted to change the message context
                // you could do {message context}.setMessage(soapdata);
                System.out.println("Found header in handleResponse");
              }
            }
          }
        } catch(SOAPException ex) {
          ex.printStackTrace();
        }
        
      } else {
        
        // insert fault if failed
        // construct a fault
        
        // get the fault code
        Name fcode = (Name)Name.create("Client");
        // get fault
        SOAPFault fault = soapdata.getSOAPBody().getFault();
        // if it's already null contruct a new one
        if (fault == null) {
          // An existing fault is reused; only when none exists is a Client fault added.
          fault = soapdata.getSOAPBody().addFault((QName)fcode, SOAPExceptionBundle.FAULT_STRING_RPC_HANDLER_FAILURE);
        }
        // get the details
        Detail detail = fault.getDetail();
        // if detail is null
        if ( detail == null ) {
          // construct detail
          detail =  fault.addDetail();
          // set the owner document
          ((com.wm.lang.xml.Node)detail).setOwnerDocument(((com.wm.lang.xml.Node)soapdata.getSOAPPart().getEnvelope()).getDocument());
        }
        // add a detail entry here
        SOAPElement detailentry = (SOAPElement)detail.addDetailEntry((javax.xml.namespace.QName)Name.create("JAX-RPC_Handler"));
        
        // new details here
        SOAPElement detailmsg = (SOAPElement)detailentry.addChildElement(soapdata.getSOAPPart().getEnvelope().createName("Message"));
        detailmsg.addTextNode("The timestamp is odd");
        
      }
      // The chain still continues after a fault is added; the fault is left in the body for the
      // response.
      return true;
    } catch (SOAPException se) {
      se.printStackTrace();
      return false;
    }
  }
  
  
  /**
   * To be used by the JAX-RPC runtime to indicate to the handleri instance that
   * the current processing of the message context should cease
   */
  public boolean handleFault(javax.xml.rpc.handler.MessageContext context) {
    try {
      // get the soap message
      SOAPMessage soapdata = ((SOAPMessageContext)context).getMessage(); 
      // get the header from the message
      SOAPHeader header = soapdata.getSOAPHeader();
      // iterte over the header entries
      Iterator iter = header.examineAllHeaderElements();
      // iterate over the iterator
      while(iter.hasNext()) {
        // get hold of the header entry
        SOAPHeaderElement headerNode = (SOAPHeaderElement)iter.next();
        // iterate over the header name vector
        for(int q=0; q<_headernames.length;q++){
          // Matched by prefix:localPart exactly as in handleResponse.
          String portheadername= _headernames[q].getPrefix() + ":" + _headernames[q].getLocalPart();
          if ( headerNode.getNodeName().equals(portheadername) ) {
            // do processing stuff here
            // if for some reason you wanted to change the message context
            // you could do {message context}.setMessage(soapdata);
            System.out.println("Found header in handleFault");
          }
        }
      }
      // A fault never stops the chain here unless reading the header fails.
      return true;
    } catch (SOAPException se) {
      se.printStackTrace();
      return false;
    }
  }
  
}
