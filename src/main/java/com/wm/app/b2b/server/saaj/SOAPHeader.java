/*
 * Holds the header section of a SOAP envelope and builds, copies, queries and removes its header
 * entries. New entries are created as header-element objects and given this header's document and
 * namespace context before being appended as children. copyHeaderElement rebuilds an existing
 * element tree under a given parent, filling in a missing prefix or URI from the source node. The
 * examine methods return NodeIterator instances over the children, filtered by actor and
 * mustUnderstand, and the extract methods also detach the matching entries. The QName,
 * NotUnderstood and Upgrade methods throw UnsupportedOperationException when the protocol is SOAP
 * 1.1.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.util.Iterator;
import java.util.Vector;

public class SOAPHeader extends SOAPElement implements javax.xml.soap.SOAPHeader, SOAPConstants {

  /**
   * With a source node, the header takes its local name and namespace declarations; with null, it
   * keeps the empty name.
   */
  public SOAPHeader(Node document, SOAPElement parent) throws com.wm.app.b2b.server.SOAPException {
    super((Name)Name.create(""));
    if(document != null) {
      setLocalName(document.getLocalNameWm());
      fixNamespaceDecls(document, parent, true);
    }
  }
  public SOAPHeader(Document doc, Token token, String noop) {
    super(doc, token);
  }
  /**
   * The document is set before fixNamespaceDecls and addChild run, so the new entry resolves
   * namespaces against this header. A server SOAPException is rethrown as a SAAJ exception.
   */
  public javax.xml.soap.SOAPHeaderElement addHeaderElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException {
    SOAPHeaderElement element = null;
    try {
      element = new SOAPHeaderElement((Name)name);
      element.setOwnerDocument(getDocument());
      element.fixNamespaceDecls(this);
      addChild(element);
      return (element);
    }
    catch(com.wm.app.b2b.server.SOAPException se) {
      throw new SOAPException(se);
    }
  }

  /**
   * Copies under this header itself.
   */
  public javax.xml.soap.SOAPHeaderElement copyHeaderElement(Name name, ElementNode node)
        throws javax.xml.soap.SOAPException {
      return copyHeaderElement(name, node, this);
  }

  /**
   * Builds a header element named by name from node's content and appends it to parent, recursing
   * into child elements with the new element as their parent. For example, with an empty prefix
   * and URI in name, and node having prefix ns and a declaration binding ns to urn:a, the copy is
   * named ns:local in urn:a.
   */
  public javax.xml.soap.SOAPHeaderElement copyHeaderElement(Name name, ElementNode node, ElementNode parent)
        throws javax.xml.soap.SOAPException {
      String localname = name.getLocalName();
      String prefix = name.getPrefix();
      String uri = name.getURI();
      // An empty prefix in the requested name falls back to the source node's prefix.
      if(prefix == null || prefix.length() == 0) prefix = node.getPrefix();
      // TODO: USE lookupByPrefix
      if(uri == null || uri.length() == 0) {
          NamespaceDecl decl = node.getFirstNamespaceDecl();
          while(decl != null) {
              String declprefix = decl.getLocalName();
              // If declprefix is null and prefix is not, the declaration is skipped.
              if((prefix == null && declprefix == null) || "xmlns".equals(declprefix) || (declprefix != null && declprefix.equals(prefix) && decl.getUri() != null)) {
                  // A matching declaration with a null URI yields an empty URI.
                  uri = decl.getUri() == null? "": decl.getUri().toString();
                  break;
              }
              decl = decl.getNext();
          }
      }
      // A still-missing prefix becomes the empty string, so Name.create never receives null here.
      if(prefix == null || prefix.length() == 0) prefix = "";

      name = (Name)Name.create(localname, prefix, uri);
      SOAPHeaderElement element = null;
      try {
          element = new SOAPHeaderElement(name);
          // The copy belongs to the parent's document, not to the source node's document.
          element.setOwnerDocument(parent.getDocument());
          element.fixNamespaceDecls(node, parent, false);
          element.setProtocol(getProtocol());
          element.setProtocol(getProtocol());
          Node next = node.getFirstChildWm();
          // A source with no children gets an empty text node, so the copy always has at least one
          // child.
          if(next == null) {
              next = new Text(parent.getDocument(), "");
              next.setOwnerDocument(element.getDocument());
          }
          // Element children are rebuilt by the recursive call, which appends each one to the
          // copy. Other nodes are passed to addChild as they are. The following sibling is read
          // first because attaching a node can relink it.
          while(next != null) {
              Node following = next.getNextSiblingWm();
              if(next instanceof ElementNode) copyHeaderElement((Name)Name.create(next.getLocalName(), next.getPrefix(), ((ElementNode)next).getNamespaceURI()), (ElementNode)next, (ElementNode)element);
              else element.addChild(next);
              next = following;
          }
          // copy the attributes of node over to element, last attribute first
          AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)node.getAttributes();
          int length = attrs.getLength();
          // Attributes are walked from last to first; with three attributes the indexes are 2, 1,
          // 0.
          for (int a = 0; a < length; a++) {
              org.w3c.dom.Attr oneattr = (org.w3c.dom.Attr)attrs.item(length - a - 1);
              if (oneattr instanceof com.wm.lang.xml.NamespaceDecl) continue;
              com.wm.lang.xml.Attribute newattr = new Attribute((Document) element.getOwnerDocument(), null, com.wm.util.Name.create(oneattr.getLocalName()), oneattr.getValue());
              newattr.setNamespaceDecl(element.getFirstNamespaceDecl().lookupByUri(com.wm.util.Name.create(oneattr.getNamespaceURI())));
              element.setAttributeNode(newattr);
              // A mustUnderstand attribute is also rewritten through setMustUnderstand, which
              // stores it in the envelope namespace for the current protocol.
              if(newattr.getLocalName().equals("mustUnderstand")) element.setMustUnderstand(newattr.getValue());
          }
          // The element is appended only after its children and attributes are in place.
          parent.addChild(element);
          return (element);
      }
      catch(com.wm.app.b2b.server.SOAPException se) {
        throw new SOAPException(se);
      }
      catch(Exception ex) {
        throw new SOAPException(ex);
      }
  }

  /**
   * Prints the superclass chain with the root first, one name per line. For an array class, the
   * component type's name is printed instead.
   */
  void printClassHierarchy(Class clazz) {
    if(clazz != null) {
      Class superClazz = clazz.getSuperclass();
      printClassHierarchy(superClazz);
      if(clazz.isArray()) {
        Class elementClass = clazz.getComponentType();
        System.out.println(elementClass.getName());
      } else {
        System.out.println(clazz.getName());
      }
    }
  }

  /**
   * Only the owner's document is adopted; the owner element itself is not recorded.
   */
  public void setOwner(ElementNode owner) {
    setOwnerDocument(owner.getDocument());
    return;
  }

  /**
   * The filter casts every child to SOAPHeaderElement and calls equals on the given actor, so a
   * null actor throws NullPointerException. getActor throws UnsupportedOperationException unless
   * the protocol is SOAP 1.1.
   */
  public Iterator examineMustUnderstandHeaderElements(java.lang.String actor) {
      final java.lang.String actorFilter = actor;

      return new com.wm.app.b2b.server.saaj.NodeIterator(getFirstChild(),
                                                         // we need to define an anonymous inner class that implements matchesFilter
                                                         new com.wm.app.b2b.server.saaj.NodeIterator.NodeFilter() {
                                                           public boolean matchesFilter(org.w3c.dom.Node n) {
                                                             SOAPHeaderElement e = (SOAPHeaderElement)n;
                                                             return e.getMustUnderstand() && actorFilter.equals(e.getActor());
                                                           }
                                                         }
                                                        // end of anonymous definition
                                                        );
  }
  /**
   * Matches on actor alone, with the same cast and protocol limits as the mustUnderstand variant.
   */
  public Iterator examineHeaderElements(java.lang.String actor) {
    final java.lang.String actorFilter = actor;
  return new com.wm.app.b2b.server.saaj.NodeIterator(getFirstChild(),
                                                         // we need to define an anonymous inner class that implements matchesFilter
                                                         new com.wm.app.b2b.server.saaj.NodeIterator.NodeFilter() {
                                                           public boolean matchesFilter(org.w3c.dom.Node n) {
                                                             SOAPHeaderElement e = (SOAPHeaderElement)n;
                                                             return actorFilter.equals(e.getActor());
                                                           }
                                                         }
                                                        // end of anonymous definition
                                                        );
  }
  
  /**
   * Collects the entries whose actor equals the argument, detaches each one through the superclass
   * removeChild, and returns an iterator over the collected list.
   */
  public java.util.Iterator extractHeaderElements(java.lang.String actor) {
    Vector work = new Vector();
    java.util.Iterator it = examineHeaderElements(actor);

    while(it.hasNext()) {
      SOAPHeaderElement element = (SOAPHeaderElement)it.next();
      if(element.getActor().equals(actor)) {
        work.add(element);
        super.removeChild(element);
      }
    }
    return(work.iterator());
  }


  /**
   * Iterates over all children with no filter.
   */
  public java.util.Iterator examineAllHeaderElements() {
    return new com.wm.app.b2b.server.saaj.NodeIterator(getFirstChild());
  }


  /**
   * The iterator is obtained before the children are removed and is returned afterwards. Each next
   * sibling is read before its predecessor is removed. A document exception stops the removal
   * loop.
   */
  public java.util.Iterator extractAllHeaderElements() {
    java.util.Iterator iter = examineAllHeaderElements();
    try {
      Node tmp;
      Node child = getFirstChildWm();
      while(child != null) {
      
        tmp = child.getNextSiblingWm();
        removeElement(child);
        child = tmp;
      }
    } catch(WMDocumentException ex) {
    }
    return(iter);
    
  }
  
  /**
   * Delegates to the inherited examineElement.
   */
  public java.util.Iterator examineHeaderElement(Node node) {
    return(examineElement(node));
  }
  
  /**
   * Removes the given entry through the inherited removeElement.
   */
  public void removeHeaderElement(SOAPHeaderElement element) {
    removeElement(element);
    return;
  }

  /**
   * Removes the child at the given position through the inherited removeElement.
   */
  public void removeHeaderElement(int index) {
    removeElement(index);
    return;
  }

  /**
   * Removes by local name and namespace URI through the inherited removeElement.
   */
  public void removeHeaderElement(String localName, String URI) {
    removeElement(localName, URI);
    return;
  }
  
  /**
   * Outside SOAP 1.1, the QName's local part, prefix and namespace URI become a Name and go
   * through the Name-based add.
   */
  public javax.xml.soap.SOAPHeaderElement addHeaderElement(javax.xml.namespace.QName qname) throws javax.xml.soap.SOAPException {
     if ( getProtocol().equals("SOAP 1.1 Protocol") )
        throw new UnsupportedOperationException("SOAPHeader.addHeaderElement");
     else
        return addHeaderElement(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
  }


  /**
   * Adds a NotUnderstood entry in the SOAP 1.2 envelope namespace under the SOAP-ENV prefix. Its
   * qname attribute holds prefix:localPart, and a declaration binds that prefix so the value
   * resolves; for example, prefix x, local Foo and URI urn:x give qname x:Foo and bind x to urn:x.
   */
  public javax.xml.soap.SOAPHeaderElement addNotUnderstoodHeaderElement(javax.xml.namespace.QName name) throws javax.xml.soap.SOAPException {
    
    if ( getProtocol().equals("SOAP 1.1 Protocol") )
      throw new UnsupportedOperationException("SOAPHeader.addNotUnderstoodHeaderElement");
    
    javax.xml.soap.SOAPHeaderElement element = addHeaderElement(
      Name.create(
        "NotUnderstood",
        "SOAP-ENV",
        "http://www.w3.org/2003/05/soap-envelope"));
        
    element.addAttribute(
      Name.create("qname"),
      name.getPrefix() + ":" + name.getLocalPart());
    
    element.addNamespaceDeclaration(
      name.getPrefix(),
      name.getNamespaceURI());
      
    return element;      
  }
  
  /**
   * Adds an Upgrade entry and, for each string the iterator yields, a SupportedEnvelope child
   * whose qname attribute is that string. The values are cast to String. An empty iterator leaves
   * Upgrade with no children.
   */
  public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(java.util.Iterator supportedSOAPURIs) throws javax.xml.soap.SOAPException {
    
    if ( getProtocol().equals("SOAP 1.1 Protocol") )
      throw new UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");

        javax.xml.soap.SOAPHeaderElement element =          addHeaderElement(
            Name.create(
              "Upgrade",
              "SOAP-ENV",
              "http://www.w3.org/2003/05/soap-envelope"));
              
    while(supportedSOAPURIs.hasNext()) {
        
      try {
      SOAPHeaderElement supportedEnvelope =
          new SOAPHeaderElement(
            (Name)Name.create(
              "SupportedEnvelope",
              "SOAP-ENV",
              "http://www.w3.org/2003/05/soap-envelope"));
              
              
              supportedEnvelope.addAttribute(
                Name.create(
                  "qname"),
                  (String)supportedSOAPURIs.next());
              
              element.addChildElement(supportedEnvelope);
      } catch(com.wm.app.b2b.server.SOAPException se) {
        throw new javax.xml.soap.SOAPException(se);
      }
    }
    
    
    
          
    return element;
    
    }
    
    /**
     * The array is copied in order into a list and handed to the iterator-based variant.
     */
    public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(java.lang.String[] supportedSOAPUris) throws javax.xml.soap.SOAPException {
      if ( getProtocol().equals("SOAP 1.1 Protocol") )
        throw new UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");
        
        java.util.ArrayList list = new java.util.ArrayList(supportedSOAPUris.length);
        for (int i=0; i<supportedSOAPUris.length; i++) {
             list.add(i, supportedSOAPUris[i]);
        }
        
        return addUpgradeHeaderElement(list.iterator());
                
    }
      
    /**
     * Wraps the single URI in a one-element array.
     */
    public javax.xml.soap.SOAPHeaderElement addUpgradeHeaderElement(java.lang.String supportedSOAPUri) throws javax.xml.soap.SOAPException {
      if ( getProtocol().equals("SOAP 1.1 Protocol") )
        throw new UnsupportedOperationException("SOAPHeader.addUpgradeHeaderElement");
        
      return addUpgradeHeaderElement(new String[]{supportedSOAPUri});
                
    }
}
