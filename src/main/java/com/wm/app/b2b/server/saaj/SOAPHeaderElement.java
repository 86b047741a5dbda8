/*
 * Represents one header entry and keeps its SOAP header attributes, such as actor, role,
 * mustUnderstand and relay, as attributes on itself. The protocol string from getProtocol selects
 * which attributes apply, their namespace and how their values are spelled. The actor accessors
 * work only under SOAP 1.1 and the role and relay accessors only outside it; the others throw
 * UnsupportedOperationException. mustUnderstand and isTargeted handle both protocols.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

public class SOAPHeaderElement extends SOAPElement implements javax.xml.soap.SOAPHeaderElement, SOAPConstants {
  
  public SOAPHeaderElement(Document doc, Token token) {
    super(doc, token);
    return;
  }
  public SOAPHeaderElement() throws com.wm.app.b2b.server.SOAPException {
    super((Name)Name.create(""));
    // The local name is also set explicitly, here to empty.
    setLocalName(com.wm.util.Name.create(""));
    return;
  }
  
  public SOAPHeaderElement(Name name) throws com.wm.app.b2b.server.SOAPException {
    super(name);
    // The local name is set from the given Name as well as through the superclass constructor.
    setLocalName(com.wm.util.Name.create(name.getLocalName()));
    return;
  }

  public void setActor(java.lang.String actor) {

    if(!getProtocol().equals("SOAP 1.1 Protocol")) {
      throw new UnsupportedOperationException("SOAPHeaderElement.setActor");
    }
    try {
      // Written with the env prefix in the SOAP 1.1 envelope namespace. A SAAJ exception from
      // addAttribute is ignored.
      addAttribute(Name.create("actor", "env", "http://schemas.xmlsoap.org/soap/envelope/"), actor);
    }
    catch(javax.xml.soap.SOAPException save) {
    }
    return;
  }
  
  public java.lang.String getActor() {

    if(!getProtocol().equals("SOAP 1.1 Protocol")) {
      throw new UnsupportedOperationException("SOAPHeaderElement.getActor");
    }
    // Looked up by local name only; a missing attribute returns whatever getAttribute yields for
    // it.
    return(getAttribute("actor"));

  }

  public void setMustUnderstand(boolean mustunderstand) {
    // Picks the spelling for the protocol: true becomes "1" under SOAP 1.1 and "true" otherwise.
    boolean isDEFAULT_SOAP_PROTOCOL = getProtocol().equals("SOAP 1.1 Protocol");
    String mustUnderstandValue = null;
    if ( isDEFAULT_SOAP_PROTOCOL )
      mustUnderstandValue = mustunderstand ? "1" : "0";
    else  
      mustUnderstandValue = mustunderstand ? "true" : "false";
    setMustUnderstand(mustUnderstandValue);
  }
  
  protected void setMustUnderstand(java.lang.String mustunderstand) {
    String envelopeURI = null;
    boolean isDEFAULT_SOAP_PROTOCOL = getProtocol().equals("SOAP 1.1 Protocol");
    // The attribute's namespace is the envelope namespace of the current protocol.
    if (isDEFAULT_SOAP_PROTOCOL)
      envelopeURI = "http://schemas.xmlsoap.org/soap/envelope/";
    else
      envelopeURI = "http://www.w3.org/2003/05/soap-envelope";
      
    try {
      addAttribute(Name.create("mustUnderstand", "env", envelopeURI), mustunderstand);
    }
    catch(javax.xml.soap.SOAPException save) {
    }
  }

  public boolean getMustUnderstand() {
    // A missing attribute is treated as false. The check
    // accepts both "1" and "true", whichever protocol wrote the value.
    String mustUnderstandValue = getAttribute("mustUnderstand");
    if("1".equals(mustUnderstandValue) || // SOAP 1.1
       "true".equals(mustUnderstandValue))  // SOAP 1.2
      return(true);
    else
      return(false);
  }

  public boolean isTargeted(){
    // SOAP 1.1 reads actor and other protocols read role. The entry is targeted when that value is
    // missing, blank, or the next or ultimate-receiver URI of either version, compared ignoring
    // case.
    String actorRole = (getProtocol().equals("SOAP 1.1 Protocol"))? getAttribute("actor") : getAttribute("role");
    if (actorRole == null ||
	actorRole.trim().length() == 0 || // <actor></actor>
	"http://schemas.xmlsoap.org/soap/actor/next".equalsIgnoreCase(actorRole) ||
	"http://www.w3.org/2003/05/soap-envelope/role/next".equalsIgnoreCase(actorRole) ||
	"http://schemas.xmlsoap.org/soap/actor/ultimatereceiver".equalsIgnoreCase(actorRole) ||
	"http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver".equalsIgnoreCase(actorRole))
	  {
	    return(true);
	  }
	  else{
	    return(false);
	  }
  }

  // 1.2 methods

  public java.lang.String getRole() {
    // Role exists only outside SOAP 1.1.
    if (getProtocol().equals("SOAP 1.1 Protocol"))
      throw new UnsupportedOperationException("SOAPHeaderElement.getRole");

    return getAttribute("role");
  }

  public void setRole(java.lang.String uri) throws javax.xml.soap.SOAPException {
      if (getProtocol().equals("SOAP 1.1 Protocol"))
	  throw new UnsupportedOperationException("SOAPHeaderElement.setRole");

      addAttribute(Name.create("role", "env", "http://www.w3.org/2003/05/soap-envelope"), uri);
  }

  public boolean getRelay(){
    if (getProtocol().equals("SOAP 1.1 Protocol"))
      throw new UnsupportedOperationException("SOAPHeaderElement.getRelay");
    else {
  	  // Only the exact value "true" counts; "1" or a missing attribute reads as false.
  	  return ("true".equals(getAttribute("relay")));
    }
  }

  public void setRelay(boolean relay) throws javax.xml.soap.SOAPException{
      if (getProtocol().equals("SOAP 1.1 Protocol"))
        throw new UnsupportedOperationException("SOAPHeaderElement.setRelay");
      else {
	    // Written as "true" or "false" in the SOAP 1.2 envelope namespace with the env prefix.
	    addAttribute(Name.create("relay", "env", "http://www.w3.org/2003/05/soap-envelope"), relay ? "true" : "false");
      }
  }
  public void propagateProtocol(String protocol) {
      // Passes the protocol to the superclass unchanged.
      super.propagateProtocol(protocol);
      return;
  }
}
