package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAP;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A factory for creating SOAPElement objects.
 */
public class SOAPFactory extends javax.xml.soap.SOAPFactory {

  /**
   * 
   * String used to represent the type of protocol being used. Defaults to MessageFactory.defaultSOAPProtocol.
   */
  private String _protocol = MessageFactory.defaultSOAPProtocol;

  /**
   * Creates a SOAPElement object with the given name.
   *
   * @param name a name for the new element
   *@return SOAPElement
   *@throws SOAPException if there is a SOAP error
   */
  public javax.xml.soap.SOAPElement createElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException {
    SOAPElement element = null;
    try {
      // The name must be this package's Name; any other javax.xml.soap.Name throws
      // ClassCastException.
      Name wmName = (Name) name;
      element = new SOAPElement(wmName);
    } catch (com.wm.app.b2b.server.SOAPException d) {
      throw new javax.xml.soap.SOAPException(d);
    }
    return element;
  }

  /**
   * Creates a SOAPElement object initialized with the given localName string.
   *
   *@param localname a string giving the local name for the new element.
   *@return SOAPElement
   *@throws SOAPException if there is a SOAP error.
   */
  public javax.xml.soap.SOAPElement createElement(String localname) throws javax.xml.soap.SOAPException {
    Name name = (Name) com.wm.app.b2b.server.saaj.Name.create(localname);
    return createElement((javax.xml.soap.Name) name);
  }

  /**
   * Creates a SOAPElement object initialized with the given local name, prefix, and uri.
   *
   * @param localname -  a string giving the local name for the new element.
   * prefix - the prefix for this SOAPElement
   * uri - the URI for this SOAPElement
   *@return a SOAPElement object initialized with the given localName, prefix, and uri
   *@throws SOAPException if there is a SOAP error.
   */
  public javax.xml.soap.SOAPElement createElement(String localname, String prefix, String uri) throws javax.xml.soap.SOAPException {
    Name name = (Name) com.wm.app.b2b.server.saaj.Name.create(localname, prefix, uri);
    return createElement((javax.xml.soap.Name) name);
  }

  /**
   * Creates a Detail object. 
   *
   *@return Detail
   *@throws SOAPException if there is a SOAP error.
   */
  public javax.xml.soap.Detail createDetail() throws javax.xml.soap.SOAPException {
    Detail detail = null;
    try {
      detail = new Detail();
    } catch (com.wm.app.b2b.server.SOAPException se) {
      throw new javax.xml.soap.SOAPException(se);
    }
    return detail;
  }

  /**
   * Returns a Name Object for the given String.
   *
   *@param localname the local name
   *@param prefix namespace prefix
   *@param uri namespace URI
   *@return the Name Object representing the local name.
   */
  public javax.xml.soap.Name createName(String localname, String prefix, String uri) throws javax.xml.soap.SOAPException {
    return com.wm.app.b2b.server.saaj.Name.create(localname, prefix, uri);
  }

  /**
   * Returns a Name object for the given local name.
   *
   *@param localname the local name
   *@return the Name object representing the local name
   */
  public javax.xml.soap.Name createName(String localname) throws javax.xml.soap.SOAPException {
    return com.wm.app.b2b.server.saaj.Name.create(localname);
  }

  /**
   * Creates a SOAPFault  object with a faultString and a faultCode QName. 
   *
   *@return a SOAPFault object
   *@throws SOAPException if there is a SOAP error
   */
  public javax.xml.soap.SOAPFault createFault(String faultstring, QName faultcode) throws javax.xml.soap.SOAPException {
    try {
      return new SOAPFault((Name) com.wm.app.b2b.server.saaj.Name.create(faultcode.getLocalPart(), faultcode.getPrefix(), faultcode.getNamespaceURI()), faultstring, null);
    } catch (com.wm.app.b2b.server.SOAPException se) {
      throw new SOAPException(se);
    }
  }

  /**
   * Creates a SOAPFault  object.
   *
   *@return a SOAPFault object
   *@throws SOAPException if there is a SOAP error
   */
  public javax.xml.soap.SOAPFault createFault() throws javax.xml.soap.SOAPException {
    // The empty Name must also be a QName for this cast to succeed.
    return createFault("", (QName) Name.create(""));
  }

  /**
   * Creates a SOAPElement from the given QName object.
   *
   * @param QName QName object.
   * @return A SOAPElement object, or null if the local name is not a known SOAP element name
   * @throws SOAPException Thrown if there is a SOAP error.
   */
  public javax.xml.soap.SOAPElement createElement(QName name) throws javax.xml.soap.SOAPException {
    javax.xml.soap.SOAPElement element = null;
    Document document = null;

    // A fresh default envelope document is parsed on every call, even when the element made does
    // not need it.
    try {
      if (_protocol.equals("SOAP 1.2 Protocol")) {
        document = new Document(com.wm.app.b2b.server.SOAP.getDefaultEnvelope12("UTF-8"), null, "UTF-8", false, true);
      } else {
        document = new Document(com.wm.app.b2b.server.SOAP.getDefaultEnvelope("UTF-8"), null, "UTF-8", false, true);
      }
    } catch (WMDocumentException wde) {
      throw new SOAPException(wde);
    } catch (IOException ioe) {
      throw new SOAPException(ioe);
    }

    // The switch index is the position in localNames, so the order of that array and the case
    // numbers must stay together; the match ignores case.
    for (int i = 0; i < localNames.length; i++) {
      if (name.getLocalPart().equalsIgnoreCase(localNames[i])) {
        try {
          switch (i) {
          case 0:
            // Builds an envelope from the fresh default document, under the requested local name.
            element = new SOAPEnvelope((Name) com.wm.app.b2b.server.saaj.Name.create(name.getLocalPart()), document, _protocol);
            break;
          case 1:
            element = new SOAPBody(document, null);
            ((SOAPBody) element).setProtocol(_protocol);
            break;
          case 2:
            element = new SOAPBodyElement((Name) com.wm.app.b2b.server.saaj.Name.create(name.getLocalPart()));
            ((SOAPBodyElement) element).setProtocol(_protocol);
            break;
          case 3:
            element = new SOAPHeader(document, null);
            ((SOAPElement) element).setProtocol(_protocol);
            break;
          case 4:
            element = new SOAPHeaderElement((Name) com.wm.app.b2b.server.saaj.Name.create(name.getLocalPart()));
            ((SOAPElement) element).setProtocol(_protocol);
            break;
          case 5:
            element = new SOAPFault((Document) null);
            ((SOAPElement) element).setProtocol(_protocol);
            break;
          case 6:
            element = new SOAPFaultElement();
            ((SOAPElement) element).setProtocol(_protocol);
            break;
          case 7:
            element = new Detail();
            ((SOAPElement) element).setProtocol(_protocol);
            break;
          case 8:
            element = new DetailEntry();
            ((SOAPElement) element).setProtocol(_protocol);
            break;
          // The default case is never reached, because i is always an index into localNames.
          default:
            element = createElement((javax.xml.soap.Name) name);
          }
        } catch (com.wm.app.b2b.server.SOAPException se) {
          throw new SOAPException(se);
        }
      }
    }
    // Stays null when the local part matches none of localNames.
    return element;
  }
  
  private static String[] localNames = {"Envelope", "Body", "BodyElement", "Header", "HeaderElement", "Fault", "FaultElement", "Detail", "DetailEntry" };

  /**
   * Creates a SOAPElement from the given element.
   *
   * @param Element Element object.
   * @return A SOAPElement object, or null if the children cannot be read
   * @throws SOAPException if there is a SOAP error
   */
  public javax.xml.soap.SOAPElement createElement(org.w3c.dom.Element element) throws javax.xml.soap.SOAPException {
    if (element == null) {
      throw new IllegalArgumentException("element");  //$NON-NLS-1$
    }

    SOAPElement newelement = null;

    // A SOAPElement is returned as it is, without a copy.
    if (element instanceof javax.xml.soap.SOAPElement) {
      return (javax.xml.soap.SOAPElement) element;
    }

    // Any other element must be a node of the server's XML tree; its children move to the new element.
    newelement = (SOAPElement) createElement(element.getNodeName());
    try {
      Node child = ((Node) element).getFirstChildWm();
      newelement.addChildren(child);
    } catch (com.wm.lang.xml.WMDocumentException wde) {
      return null;
    }
    return newelement;
  }

  //Static Util methods--------------------------------------------------------------------------------------------------------
  public static javax.xml.soap.SOAPFactory newInstance(String protocol) throws javax.xml.soap.SOAPException {
    SOAPFactory factory = new SOAPFactory();
    factory.setProtocol(protocol);
    return factory;
  }

  //Private Util methods--------------------------------------------------------------------------------------------------------
  private void setProtocol(String protocol) {
    _protocol = protocol;
  }
  
}
