/*
 * Builds and edits the body of a SOAP message as a node in the wm XML tree, and tracks at most one
 * fault in it. The `_fault` field is the shared state. `addFault` and `copyFault` refuse to run
 * while it is set, `addChild` and `appendChild` set it whenever a fault node is attached, and
 * `removeContents` clears it. `copyBodyElement` walks a source element recursively and rebuilds
 * each element child as a new body element under the new parent. It then re-creates the
 * non-namespace attributes. `extractContentAsDocument` detaches the body's first child and places
 * it in a fresh document.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;

public class SOAPBody
  extends SOAPElement
  implements javax.xml.soap.SOAPBody
{
  /**
   * The body's single fault, or null when there is none. It is set by `addFault`, `copyFault`,
   * `addChild` and `appendChild`, and cleared only by `removeContents`.
   */
  private javax.xml.soap.SOAPFault _fault = null;

  // create a body element from a doc that has soap content
  public SOAPBody(Document doc, Token elementType, String dummy)
  {
    super(doc, elementType);
  }

  public SOAPBody(Node body, SOAPElement parent)
    throws com.wm.app.b2b.server.SOAPException
  {
    // the body is created by parsing the body element from the SOAP message
    super((Name) Name.create(body == null ? "" : body.getLocalName()));
    // With a null body the name is built from an empty local name, and no local name or namespace
    // fixing is done.
    if (body != null)
    {
      setLocalName(body.getLocalNameWm());
      // fix up namespaces so they can be a part of
      // this tree
      fixNamespaceDecls(body, parent, true);
    }
  }

  public javax.xml.soap.SOAPFault addFault()
    throws javax.xml.soap.SOAPException
  {
    return addFault( (javax.xml.soap.Name) null, (String) null, (Locale) null);
  }

  public javax.xml.soap.SOAPFault addFault(javax.xml.soap.Name faultCode, String faultString, Locale locale)
    throws javax.xml.soap.SOAPException
  {
    // A second fault is rejected. The message text is resolved from the bundle by building a
    // `ServiceException` that is never thrown.
    if (_fault != null)
    {
      String tempstr = (new ServiceException(SOAPExceptionBundle.class,
                                             SOAPExceptionBundle.FAULT_EXISTS,
                                             "", "")).getMessage();
      throw new javax.xml.soap.SOAPException(tempstr);
    }

    try
    {
      // The fault is created with this body as its parent and given this body's protocol and owner
      // document before it is attached, so it shares this body's tree.
      _fault = new SOAPFault((Name) faultCode, faultString, this.getProtocol(), this);

      ( (SOAPFault) _fault).setProtocol(getProtocol());
      ( (Node) _fault).setOwnerDocument(getDocument());
      addChildren( (com.wm.lang.xml.ElementNode) _fault);
    }
    catch(com.wm.app.b2b.server.SOAPException se)
    {
      // Server and document errors are both rethrown as this package's `SOAPException`, which the
      // declared throws clause requires to be a `javax.xml.soap.SOAPException`.
      throw new SOAPException(se);
    }
    catch(WMDocumentException wde)
    {
      throw new SOAPException(wde);
    }

    return _fault;
  }

  public javax.xml.soap.SOAPFault addFault(javax.xml.soap.Name faultCode, String faultString)
    throws javax.xml.soap.SOAPException
  {
    return addFault(faultCode, faultString, null);
  }

  public boolean hasFault()
  {
    return _fault != null;
  }

  public javax.xml.soap.SOAPFault getFault()
  {
    return _fault;
  }

  public javax.xml.soap.SOAPBodyElement addBodyElement(javax.xml.soap.Name name)
    throws javax.xml.soap.SOAPException
  {
    SOAPBodyElement element = null;

    try
    {
      // The new element takes this body's document and resolves its namespace declarations against
      // this body before it is appended.
      element = new SOAPBodyElement((Name) name);
      element.setOwnerDocument(getDocument());
      element.fixNamespaceDecls(this);
      this.addChild(element);
    }
    catch(com.wm.app.b2b.server.SOAPException se)
    {
      throw new SOAPException(se);
    }

    return element;
  }

  public javax.xml.soap.SOAPBodyElement copyBodyElement(javax.xml.soap.Name name,
                                                        com.wm.lang.xml.ElementNode document)
    throws javax.xml.soap.SOAPException
  {
    return copyBodyElement(name, document, this);
  }

  public static javax.xml.soap.SOAPBodyElement copyBodyElement(javax.xml.soap.Name name,
                                                               com.wm.lang.xml.ElementNode document,
                                                               com.wm.lang.xml.ElementNode parent)
    throws javax.xml.soap.SOAPException
  {
    SOAPBodyElement element = null;
    try
    {
      element = new SOAPBodyElement((Name) name);
      element.setOwnerDocument(parent.getDocument());
      element.setOwnerDocument(parent.getDocument());
      // Namespace declarations are fixed from the source element before children and attributes
      // are added, so the URI lookup for attributes below can find them.
      element.fixNamespaceDecls(document, parent, true);
      com.wm.lang.xml.Node nextchild;
      nextchild = document.getFirstChildWm();
      while (nextchild != null)
      {
        // The next sibling is read first, so the loop keeps its place in the source even if adding
        // the current node to the copy changes its sibling links.
        com.wm.lang.xml.Node following = nextchild.getNextSiblingWm();
        if (nextchild instanceof com.wm.lang.xml.ElementNode)
        {
          // Each element child is copied by recursion with the new element as its parent, and the
          // recursive call attaches it. For example, copying `<a><b/>t</a>` gives a new `a`
          // holding a new `b` followed by the text node `t`.
          copyBodyElement( (Name) Name.create(nextchild.getLocalName(),
                                              nextchild.getPrefix(),
                                              ( (com.wm.lang.xml.ElementNode) nextchild).getNamespaceURI()),
                          (com.wm.lang.xml.ElementNode) nextchild,
                          element);
        }
        else
        {
          element.addChild(nextchild);
        }

        nextchild = following;
      } // end of while loop for adding kids for this element

      // The attributes go through a stack, so they are set in reverse order: for `x`, `y`, `z`,
      // the attribute `z` is set first and `x` last.
      AttributeNamedNodeMap attrs = (AttributeNamedNodeMap) document.getAttributes();
      java.util.Stack<Object> attrstack = new java.util.Stack<Object>();
      int a;
      Attr oneattr;
      Attribute newattr;
      for (a = 0; a < attrs.getLength(); a++)
      {
        attrstack.push(attrs.item(a));
      }

      while (!(attrstack.isEmpty()))
      {
        oneattr = ( (Attr) attrstack.pop());

        // Namespace declarations are not copied as attributes.
        if (oneattr instanceof NamespaceDecl)
        {
          continue;
        }
        // Each attribute is re-created with its local name and value. Its namespace declaration is
        // then looked up by URI in the copy's declaration chain.
        newattr = new Attribute((Document) element.getOwnerDocument(),null,
                                com.wm.util.Name.create(oneattr.getLocalName()),
                                oneattr.getValue());
        newattr.setNamespaceDecl(
          element.getFirstNamespaceDecl().lookupByUri(
            com.wm.util.Name.create(oneattr.getNamespaceURI()))
          );
        element.setAttributeNode(newattr);
      }

      // The element is attached to the parent only after its children and attributes are in place.
      parent.addChild(element);
    }
    catch(com.wm.app.b2b.server.SOAPException se)
    {
      throw new SOAPException(se);
    }
    catch(Exception ex)
    {
      throw new SOAPException(ex);
    }

    return element;
  }

  public javax.xml.soap.SOAPFault copyFault(com.wm.lang.xml.ElementNode fault)
    throws javax.xml.soap.SOAPException
  {
    // The same single-fault rule as in `addFault` applies.
    if (_fault != null)
    {
      String tempstr = (new ServiceException(SOAPExceptionBundle.class,
                                             SOAPExceptionBundle.FAULT_EXISTS,
                                             "", "")).getMessage();
      throw new javax.xml.soap.SOAPException(tempstr);
    }

    try
    {
      // The node right after the fault in its source parent is detached along with the fault and
      // re-added after it here, so the two move together.
      com.wm.lang.xml.Node temp = fault.getNextSiblingWm();
      if (temp != null)
      {
        fault.getParent().removeChild( temp);
      }
      fault.getParent().removeChild(fault);
      // The fault is rebuilt from the detached node, with this body as its parent.
      _fault = new SOAPFault(fault, this);

      addChildren( (com.wm.lang.xml.ElementNode) _fault);
      if (temp != null)
      {
        addChild( temp);
      }
    }
    catch(com.wm.app.b2b.server.SOAPException se)
    {
      throw new SOAPException(se);
    }
    catch(Exception ex)
    {
      throw new SOAPException(ex);
    }
    return _fault;
  }

  public javax.xml.soap.SOAPBodyElement addDocument(org.w3c.dom.Document document)
    throws javax.xml.soap.SOAPException
  {
    SOAPBodyElement element = null;
    Name name = null;

    try
    {
      com.wm.lang.xml.Node rootnode;
      // The document must have a first child. That root's local name alone names the new element,
      // and its namespace declarations are fixed against this body.
      rootnode = ( (com.wm.lang.xml.Node) document).getFirstChildWm();
      name = (Name) Name.create(rootnode.getLocalName());

      element = new SOAPBodyElement(name);
      element.setOwnerDocument(getDocument());
      /* fix up the namespaces */
      element.fixNamespaceDecls(rootnode, this, true);
      // Children are added only when the root has any.
      if (rootnode.getFirstChildWm() != null)
      {
        element.addChildren(rootnode.getFirstChildWm());
      }
      this.addChildren(element);
    }
    catch(com.wm.app.b2b.server.SOAPException se)
    {
      throw new SOAPException(se);
    }
    catch(WMDocumentException wde)
    {
      throw new SOAPException(wde);
    }

    return element;
  }

  public Iterator<?> examineAllBodyElements()
  {
    // The iterator starts at the first child and so covers every body entry, including a fault.
    return new NodeIterator(this.getFirstChild());
  }

  public Iterator<?> examineBodyElement(com.wm.lang.xml.Node node)
  {
    return examineElement(node);
  }

  public void removeBodyElement(SOAPBodyElement element)
  {
    removeElement(element);
  }

  public void removeBodyElement(int index)
  {
    removeElement(index);
  }

  public void removeBodyElement(String localName, String URI)
  {
    removeElement(localName, URI);
  }

  public void removeContents()
  {
    super.removeContents();
    // Clearing the contents also clears the fault, so a new fault can be added afterwards.
    this._fault = null;
  }

  public javax.xml.soap.SOAPFault addFault(QName faultCode, String faultString)
    throws javax.xml.soap.SOAPException
  {
    // The `QName` is converted to a `Name` from its local part, prefix and namespace URI. The
    // locale is null.
    return addFault(Name.create(faultCode.getLocalPart(), faultCode.getPrefix(), faultCode.getNamespaceURI()), faultString, null);
  }

  public javax.xml.soap.SOAPFault addFault(QName faultCode, String faultString, Locale locale)
    throws javax.xml.soap.SOAPException
  {
    return addFault(Name.create(faultCode.getLocalPart(), faultCode.getPrefix(), faultCode.getNamespaceURI()), faultString, locale);
  }

  public javax.xml.soap.SOAPBodyElement addBodyElement(QName qname)
    throws javax.xml.soap.SOAPException
  {
    return addBodyElement(Name.create(qname.getLocalPart(), qname.getPrefix(), qname.getNamespaceURI()));
  }

  public org.w3c.dom.Document extractContentAsDocument()
    throws javax.xml.soap.SOAPException
  {
    Document doc = null;
    com.wm.lang.xml.Node first;
    try
    {
      // The new document is empty and uses the "UTF8" encoding. Only the body's first child is
      // detached and moved into it, and later children stay in the body. An empty body yields an
      // empty document.
      doc = new Document("",null,"UTF8",false,true);


      first = this.getFirstChildWm();
      if (first != null)
      {
        this.removeChild(first);
        doc.addChild( first);
      }
    }
    catch(IOException ioe)
    {
      throw new SOAPException(ioe);
    }
    catch(WMDocumentException wde)
    {
      throw new SOAPException(wde);
    }
    return doc;
  }

  public void addChild(Node child)
  {
    // Attaching a fault here replaces `_fault` without the existing-fault check that `addFault`
    // makes.
    if (child instanceof javax.xml.soap.SOAPFault)
    {
      _fault = (javax.xml.soap.SOAPFault) child;
    }
    super.addChild(child);
  }

  public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild)
  {
    // The DOM append path records a fault the same way as `addChild`.
    if (newChild instanceof javax.xml.soap.SOAPFault)
      {
        _fault = (javax.xml.soap.SOAPFault) newChild;
      }
    return super.appendChild(newChild);
  }


}
