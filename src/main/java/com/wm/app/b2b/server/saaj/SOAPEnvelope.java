package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.TextNodeBase;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.WmDocReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.ProcessingInstruction;

/**
 * 
 * SOAPEnvelope is the top-level element in a SOAP message. It holds the Body
 * element and, optionally, a Header element.
 */
public class SOAPEnvelope extends SOAPElement implements javax.xml.soap.SOAPEnvelope {

  private SOAPHeader _header;
  private SOAPBody _body;

  public SOAPEnvelope(Document d, Token t) {
    super(d, t);
  }

  /**
   * Starts as the default prefix with a leading slash, for the path lookup through
   * getNodeFromDocument; when the envelope is found by local name only, it is replaced by that
   * element's own prefix, so later lookups for Body and Header use the prefix the document really
   * carries.
   */
  private String _topPrefix = "/SOAP-ENV";
  /**
   * Created on the first setUnableToUnderstand call, so it stays null until a node is recorded;
   * getUnableToUnderstand treats null and empty alike.
   */
  private Vector unableToUnderstand = null;

  public static final byte[] DEFAULT_HEADER_NODE_BYTES;
  public static final byte[] SOAP_1_2_DEFAULT_HEADER_NODE_BYTES;

  public static final String HEADER_ENCODING = "UTF8"; //$NON-NLS-1$

  static {
    byte[] defaultBytes;
    byte[] default12Bytes;
    try {
      defaultBytes = "<SOAP-ENV:Header xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"></SOAP-ENV:Header>".getBytes(HEADER_ENCODING); //$NON-NLS-1$
      default12Bytes = "<SOAP-ENV:Header xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\"></SOAP-ENV:Header>".getBytes(HEADER_ENCODING); //$NON-NLS-1$
    } catch (UnsupportedEncodingException ex) {
      defaultBytes = null;
      default12Bytes = null;
    }
    DEFAULT_HEADER_NODE_BYTES = defaultBytes;
    SOAP_1_2_DEFAULT_HEADER_NODE_BYTES = default12Bytes;
  }

  /**
   * Builds the envelope from the default envelope document of the default protocol, with an empty
   * body.
   */
  public SOAPEnvelope() throws com.wm.app.b2b.server.SOAPException {
    this((Name) Name.create("Envelope"), defaultDocument(MessageFactory.defaultSOAPProtocol), MessageFactory.defaultSOAPProtocol);
  }

  private static Document defaultDocument(String protocol) throws com.wm.app.b2b.server.SOAPException {
    try {
      return new Document(protocol.equals("SOAP 1.2 Protocol") ? SOAP.getDefaultEnvelope12("UTF-8") : SOAP.getDefaultEnvelope("UTF-8"), null, "UTF-8", false, true);
    } catch (Exception e) {
      throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(), null, null, e, null, true, protocol);
    }
  }

  public SOAPEnvelope(Name envelopeName, Node node, String protocol) throws com.wm.app.b2b.server.SOAPException {
    this(envelopeName, node, protocol, true);
  }

  /**
   * Builds the envelope from the Envelope element of the given document, moving its
   * attributes and children onto this element and wrapping its Body and Header, if
   * present, as SOAPBody and SOAPHeader objects.
   *
   *@param envelopeName Name of the SOAP envelope element
   *@param node node representing the SOAP envelope XML
   *@param protocol SOAP protocol
   *@param validateSOAPData whether a missing envelope element raises an exception
   */
  public SOAPEnvelope(Name envelopeName, Node node, String protocol, boolean validateSOAPData) throws com.wm.app.b2b.server.SOAPException {
    super(envelopeName);
    setProtocol(protocol);

    // The node must be a Document, or this cast throws ClassCastException.
    Document d = (Document) node;
    setOwnerDocument(d);
    ElementNode nd = null;
    // locate the envelope element
    try {
      // First tries the prefixed path; when the document uses another prefix this gives null and
      // the local-name search below runs.
      nd = (ElementNode) getNodeFromDocument(d, _topPrefix + ":Envelope", protocol);
      if (nd == null) {
        // try localname
        boolean throwexception = true;
        Node onenode = node.getFirstChildWm();
        if (onenode != null) {
          // Skips one leading processing instruction and then one text node after it, such as the
          // line break after an XML declaration; any more nodes before the element make the search
          // fail.
          if (onenode instanceof ProcessingInstruction) {
            onenode = onenode.getNextSiblingWm();
            if (onenode != null) {
              if (onenode instanceof com.wm.lang.xml.TextNodeBase) {
                onenode = onenode.getNextSiblingWm();
              }
            }
          }
          if (onenode instanceof ElementNode) {
            // The match ignores case, so "envelope" is taken as well.
            if (onenode.getLocalName().equalsIgnoreCase("Envelope")) {
              nd = (ElementNode) onenode;
              _topPrefix = onenode.getPrefix();
              throwexception = false;
            }
          }
        }
        // With validation off, a document with no envelope builds an empty element that has no
        // header and no body, and the constructor returns early.
        if (throwexception && validateSOAPData) {
          throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.NO_ENVELOPE, SOAP.getSOAPActor(), null, null, null, null, true, getProtocol());
        }
      }
    } catch (javax.xml.soap.SOAPException se) {
      throw new com.wm.app.b2b.server.SOAPException(
                                                              "Server",
                                                              _header == null ? SOAPExceptionBundle.NO_HEADER_EXISTS : SOAPExceptionBundle.NO_BODY_EXISTS,
                                                              SOAP.getSOAPActor(), null, null, se, null, true, getProtocol());
    } catch (WMDocumentException wde) {
      throw new com.wm.app.b2b.server.SOAPException(
                                                              "Server",
                                                              _header == null ? SOAPExceptionBundle.NO_HEADER_EXISTS : SOAPExceptionBundle.NO_BODY_EXISTS,
                                                              SOAP.getSOAPActor(), null, null, wde, null, true, getProtocol());
    }

    // Reached only when validation is off and no envelope was found.
    if (nd == null) {
      return;
    }

    // if nd is not null, now this is the original "envelope" element.
    try {
      setLocalName(nd.getLocalNameWm());
      // Fixes namespace declarations before the namespace URI is read, so the SOAP 1.2 check below
      // sees the envelope's real namespace.
      fixNamespaceDecls(nd, nd.getParent(), true);

      String primary = this.getNamespaceURI();
      // A SOAP 1.2 envelope namespace overrides whatever protocol the caller passed.
      if (primary != null && primary.equalsIgnoreCase("http://www.w3.org/2003/05/soap-envelope")) {
        setProtocol("SOAP 1.2 Protocol");
      }

      // move the non-namespace attributes of the original envelope onto this element
      AttributeNamedNodeMap attr = (AttributeNamedNodeMap) nd.getAttributes();
      for (int i = 0; i < attr.getLength(); i++) {
        Attr oneattr = (Attr) attr.item(i);
        // Removing an item shifts the later ones down by one index, so the index is stepped back
        // after each removal.
        if (!(oneattr instanceof NamespaceDecl)) {
          attr.removeNamedItem(oneattr.getName());
          i--;
          Attribute newattr = new Attribute((Document) getOwnerDocument(), null, com.wm.util.Name.create(oneattr.getLocalName()), oneattr.getValue());
          // Looks up the namespace declaration on the original envelope by URI, so the copy keeps
          // its namespace.
          newattr.setNamespaceDecl(nd.getFirstNamespaceDecl().lookupByUri(com.wm.util.Name.create(oneattr.getNamespaceURI())));
          setAttributeNode(newattr);
        }
      }

      // move all children of the original envelope to this element
      Node temp = null;
      for (Node next = nd.getFirstChildWm(); next != null;) {
        temp = next;
        // Reads the next sibling before removeChild, because once the child is detached it no
        // longer links to its old siblings.
        next = temp.getNextSiblingWm();
        nd.removeChild(temp);
        addChild(temp);
      }

      // if the SOAP body of the given node is not SOAPBody already then create the SOAPBody and SOAPHeader of it
      temp = getNodeFromDocument(this, _topPrefix + ":Body", protocol);
      if (temp == null) {
        temp = findNodeTheHardWay("Body");
      }
      // Body is wrapped before Header; addBody throws NullPointerException when there is no Body,
      // so it runs only when a Body exists that is not yet a SOAPBody.
      if (temp != null && !(temp instanceof SOAPBody)) {
        addBody();
      }
      temp = getNodeFromDocument(this, _topPrefix + ":Header", protocol);
      if (temp == null) {
        temp = findNodeTheHardWay("Header");
      }
      if (temp != null && !(temp instanceof SOAPHeader)) {
        addHeader();
      }

      // replace the original envelope node in the document with this element
      d = (Document) node;
      // Inserts this element before the old one, then removes the old one, so the envelope keeps
      // its place in the document.
      d.insertBefore(this, nd);
      d.removeChild(nd);
    } catch (WMDocumentException wde) {
      throw new com.wm.app.b2b.server.SOAPException(
                                                              "Server",
                                                              SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                              SOAP.getSOAPActor(), null, null, wde, null, true, getProtocol());
    } catch (javax.xml.soap.SOAPException se) {
      throw new com.wm.app.b2b.server.SOAPException(
                                                              "Server",
                                                              _header == null ? SOAPExceptionBundle.NO_HEADER_EXISTS : SOAPExceptionBundle.NO_BODY_EXISTS,
                                                              SOAP.getSOAPActor(), null, null, se, null, true, getProtocol());
    }
  }

  private Node findNodeTheHardWay(String name) {
    Node temp = null;
    try {
      // Returns the first child element whose local name matches, ignoring case, or null; any
      // document error also gives null.
      for (temp = getFirstChildWm(); (temp != null) && (!(temp instanceof ElementNode) || !temp.getLocalName().equalsIgnoreCase(name)); temp = temp.getNextSiblingWm()) { }
    } catch (WMDocumentException wde) {
      temp = null;
    }
    return temp;
  }

  /**
   * Returns a Name Object for the given String.
   *
   *@param localname the local name
   *@param prefix namespace prefix
   *@param uri namespace URI
   *@return the Name representing the local name
   */
  public javax.xml.soap.Name createName(String localname, String prefix, String uri) throws javax.xml.soap.SOAPException {
    return Name.create(localname, prefix, uri);
  }

  /**
   * Returns a Name object for the given String.
   *
   *@param localname the local name
   *@return the Name object representing the local name
   */
  public javax.xml.soap.Name createName(String localname) throws javax.xml.soap.SOAPException {
    return Name.create(localname);
  }

  /**
   * Returns the SOAP Header element for this SOAP Envelope.
   *
   *@return the SOAPHeader object of this SOAP Envelope
   *@throws javax.xml.soap.SOAPException if there is no header
   */
  public javax.xml.soap.SOAPHeader getHeader() throws javax.xml.soap.SOAPException {
    if (_header == null) {
      throw new javax.xml.soap.SOAPException((new ServiceException(SOAPExceptionBundle.class,
                                                                   SOAPExceptionBundle.NO_HEADER_EXISTS,
                                                                   "", "").getMessage()));
    }
    return _header;
  }

  /**
   * Returns the SOAP body element for this SOAP Envelope.
   *
   *@return the SOAPBody object contained by this SOAP Envelope
   *@throws javax.xml.soap.SOAPException if there is no body
   */
  public javax.xml.soap.SOAPBody getBody() throws javax.xml.soap.SOAPException {
    if (_body == null) {
      throw new javax.xml.soap.SOAPException((new ServiceException(SOAPExceptionBundle.class,
                                                                   SOAPExceptionBundle.NO_BODY_EXISTS,
                                                                   "", "").getMessage()));
    }
    return _body;
  }

  /**
   * Creates a SOAPHeader object and adds it to this SOAPEnvelop object.
   * An existing Header child is wrapped; otherwise a default header of the form
   * <eg>
   *  <SOAP-ENV:Header xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"/>
   * </eg>
   * is created and placed before the body.
   *
   *@return a SOAPHeader element to represent the SOAPHeader
   */
  public javax.xml.soap.SOAPHeader addHeader() throws javax.xml.soap.SOAPException {
    // Only one header per envelope; a second call throws until removeHeader clears it.
    if (_header != null) {
      throw new javax.xml.soap.SOAPException((new ServiceException(SOAPExceptionBundle.class,
                                                                   SOAPExceptionBundle.HEADER_EXISTS,
                                                                   "", "").getMessage()));
    }
    try {
      Document doc = null;
      Node existingheader = getNodeFromDocument(this, _topPrefix + ":Header", getProtocol());
      if (existingheader == null) {
        // if not under the SOAP local name, try local name
        existingheader = findNodeTheHardWay("Header");
      }
      if (existingheader != null) {
        _header = new SOAPHeader((ElementNode) existingheader, this);
      } else {
        // Any protocol string other than "SOAP 1.1 Protocol" gets the SOAP 1.2 default header.
        byte[] headerBytes = getProtocol().equalsIgnoreCase("SOAP 1.1 Protocol") ? DEFAULT_HEADER_NODE_BYTES : SOAP_1_2_DEFAULT_HEADER_NODE_BYTES;
        InputStream is = new ByteArrayInputStream(headerBytes);
        WmDocReader wmReader = WmDocReader.create(is, null, HEADER_ENCODING);
        doc = new Document(wmReader, null, null, false);
        _header = new SOAPHeader((ElementNode) doc.getFirstChildWm(), this);
      }
      _header.setOwner(this);
      _header.setOwnerDocument((Document) this.getOwnerDocument());
      _header.setEncodingStyle(this.getEncodingStyle());

      if (existingheader != null) {
        Node existingheaderelement = existingheader.getFirstChildWm();
        // Reads the first child before replacing, because the children are then moved one by one
        // to the new header.
        replaceChild(_header, existingheader);
        if (existingheaderelement == null) {
          // An empty header still gets an empty text node.
          Node dummychild = new Text(getDocument(), "");
          dummychild.setOwnerDocument(getDocument());
          addChildren(dummychild);
        } else {
          // Text nodes are moved as they are; every other child is copied as a header element
          // under its local name.
          for (Node following; (existingheaderelement != null); existingheaderelement = following) {
            following = existingheaderelement.getNextSiblingWm();
            if (existingheaderelement instanceof TextNodeBase) {
              _header.addChild(existingheaderelement);
            } else {
              _header.copyHeaderElement((Name) Name.create(existingheaderelement.getLocalName()), (ElementNode) existingheaderelement);
            }
          }
        }
      } else {
        // add an empty text node before inserting the new header
        addTextNode("");

        // A new header goes before the body when there is one, and otherwise goes last.
        if (_body != null) {
          insertChildNode(_body, _header);
        } else {
          addChildren(_header);
        }

      }
    } catch (com.wm.app.b2b.server.SOAPException se) {
      throw new javax.xml.soap.SOAPException(new ServiceException(se));
    } catch (Exception e) {
      throw new javax.xml.soap.SOAPException(new com.wm.app.b2b.server.SOAPException(
                                                                             "Server",
                                                                             SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                                             SOAP.getSOAPActor(), null, null, e, null, true, getProtocol()));
    }
    return _header;
  }

  /**
   * Always returns true; the cached header is cleared only if it is the same object as the one
   * passed in.
   */
  public boolean removeHeader(SOAPHeader node) {
    if (_header == node) {
      _header = null;
    }
    removeChild(node);
    return true;
  }

  /**
   * Creates a SOAPBody object from the existing Body child of this SOAPEnvelope
   * and replaces that child with it, copying its attributes and content.
   *
   *@return a SOAPBody object to represent the SOAP body.
   */
  public javax.xml.soap.SOAPBody addBody() throws javax.xml.soap.SOAPException {
    try {
      ElementNode oldbody = (ElementNode) getNodeFromDocument(this, _topPrefix + ":Body", getProtocol());
      if (oldbody == null) {
        // if not under the SOAP local name, try local name
        oldbody = (ElementNode) findNodeTheHardWay("Body");
      }
      _body = new SOAPBody(oldbody, this);
      _body.setOwnerDocument(this.getDocument());
      _body.setEncodingStyle(this.getEncodingStyle());

      if (oldbody != null) {
        copyBodyAttributes(oldbody, _body);
      }

      // oldbody is null when no Body child exists, and this line then throws; the outer catch
      // reports it as a document exception.
      Node existingbodyelement = oldbody.getFirstChildWm();
      replaceChild(_body, oldbody);
      // The next sibling is read before a node is moved; the walk stops at a node that copyFault
      // already moved into the new body.
      for (Node following; existingbodyelement != null && existingbodyelement.getParent() == oldbody; existingbodyelement = following) {
        following = existingbodyelement.getNextSiblingWm();
        if (existingbodyelement instanceof TextNodeBase) {
          _body.addChild(existingbodyelement);
        } else {
          // Any child whose qualified name contains ":Fault" is copied as a fault; an unprefixed
          // Fault is copied as an ordinary body element.
          if (existingbodyelement.getNodeName().indexOf(":Fault") > -1) {
            _body.copyFault((ElementNode) existingbodyelement);
          } else {
            if (existingbodyelement instanceof ElementNode) {
              _body.copyBodyElement((Name) Name.create(existingbodyelement.getLocalName(), existingbodyelement.getPrefix(), ((ElementNode)existingbodyelement).getNamespaceURI()), (ElementNode) existingbodyelement);
            } else {
              _body.addChild(existingbodyelement);
            }
          }
        }
      }
    } catch (com.wm.app.b2b.server.SOAPException se) {
      throw new javax.xml.soap.SOAPException(new ServiceException(se));
    } catch (Exception e) {
      throw new javax.xml.soap.SOAPException(new com.wm.app.b2b.server.SOAPException(
                                                                             "Server",
                                                                             SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                                                                             SOAP.getSOAPActor(), null, null, e, null, true, getProtocol()));
    }
    return _body;
  }

  private void copyBodyAttributes(ElementNode body, SOAPBody newbody) {
    AttributeNamedNodeMap attr = (AttributeNamedNodeMap) body.getAttributes();
    // Attributes are collected first and then copied in reverse order, so the map is never changed
    // while it is walked.
    Stack attrstack = new Stack();
    Attr oneattr;
    for (int i = 0; i < attr.getLength(); i++) {
      attrstack.push(attr.item(i));
    }
    while (!attrstack.isEmpty()) {
      oneattr = (Attr) attrstack.pop();
      if (oneattr instanceof NamespaceDecl) {
        continue;
      }
      Attribute newattr = new Attribute((Document) newbody.getOwnerDocument(), null, com.wm.util.Name.create(oneattr.getLocalName()), oneattr.getValue());
      newattr.setNamespaceDecl(newbody.getFirstNamespaceDecl().lookupByUri(com.wm.util.Name.create(oneattr.getNamespaceURI())));
      newbody.setAttributeNode(newattr);
    }

  }

  /**
   * Reports whether any node has been recorded as not understood during
   * SOAP processing.
   *
   *@return true if at least one node was recorded as not understood
   */
  public boolean getUnableToUnderstand() {
    if ((unableToUnderstand != null) && (unableToUnderstand.size() > 0)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the nodes recorded as not understood so far.
   *
   *@return a Vector of the recorded nodes, or null if none was recorded
   */
  public Vector getUnableToUnderstandNodes() {
    return unableToUnderstand;
  }

  /**
   * Adding a SOAPHeader or SOAPBody child also updates the cached reference, so getHeader and
   * getBody return it.
   */
  public void addChild(Node child) {
    if (child instanceof SOAPHeader) {
      _header = (SOAPHeader) child;
    } else if (child instanceof SOAPBody) {
      _body = (SOAPBody) child;
    }
    super.addChild(child);
  }

  public void setUnableToUnderstand(Node node) {
    if (this.unableToUnderstand == null) {
      this.unableToUnderstand = new Vector();
    }
    this.unableToUnderstand.addElement(node);
  }

}
