/*
 * Moves a run of sibling nodes, starting at a given node, under this element and into its
 * document. When this element is a Detail, each element node is rebuilt as a new detail entry with
 * the same name, its non-declaration attributes and its namespace declarations, and that node's
 * children are adopted into the entry recursively. Any other node is attached directly. Namespace
 * declarations that have no owner or are owned by the old parent are then reassigned to this
 * element.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.Server;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.token.Token;

import java.util.Stack;

public class SOAPFaultElement extends SOAPElement implements javax.xml.soap.SOAPFaultElement {
  public SOAPFaultElement() throws com.wm.app.b2b.server.SOAPException {
    // Starts with an empty name; the Name-taking constructor supplies a real one.
    super((Name)Name.create(""));
  }
  public SOAPFaultElement(Name name) throws com.wm.app.b2b.server.SOAPException {
    super(name);
    return;
  }
  public SOAPFaultElement(Document root, Token token) {
    super(root, token);
  }
  public void adoptChildren(Node firstchild) {
    Node parent = firstchild.getParent();
    Node onenode = firstchild;
    try {
      while(onenode != null) {
      
        // The next sibling is read before the node is detached, because removal unlinks it and the
        // walk would otherwise stop after one node.
        Node temp = onenode.getNextSiblingWm();
        onenode.setOwnerDocument(getDocument());
        // A null parent means the run is already detached, so there is nothing to remove it from.
        if(parent != null) parent.removeChild(onenode);
        if(onenode instanceof ElementNode && this instanceof Detail) {
          // The first child is read before onenode is replaced below, so the recursive call walks
          // the original node's subtree.
          Node child = onenode.getFirstChildWm();
          DetailEntry newDetailEntry = (DetailEntry)((Detail)this).addDetailEntry(Name.create(onenode.getLocalName(), onenode.getPrefix(), onenode.getNamespaceURI()));
          newDetailEntry.fixNamespaceDecls(onenode, this, true);
          newDetailEntry.setOwnerDocument(getDocument());
          
          // copy the attributes of onenode over to newDetailEntry
          AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)onenode.getAttributes();
          // Attributes are pushed and then popped, so the entry receives them in reverse order;
          // for attributes a, b, c, c is set first.
          Stack attrstack = new Stack();
          for (int a = 0; a < attrs.getLength(); a++) {
              attrstack.push(attrs.item(a));
          }
          while(!attrstack.isEmpty()) {
              org.w3c.dom.Attr oneattr = (org.w3c.dom.Attr)attrstack.pop();
              if (oneattr instanceof com.wm.lang.xml.NamespaceDecl) continue;
              com.wm.lang.xml.Attribute newattr = new Attribute((Document) newDetailEntry.getOwnerDocument(), null, com.wm.util.Name.create(oneattr.getLocalName()), oneattr.getValue());
              // The prefix is resolved by looking up the attribute's namespace URI among the new
              // entry's declarations.
              newattr.setNamespaceDecl(newDetailEntry.getFirstNamespaceDecl().lookupByUri(com.wm.util.Name.create(oneattr.getNamespaceURI())));
              newDetailEntry.setAttributeNode(newattr);
          }
          // Reassigned so that the declaration scan below reads the new entry's declarations, not
          // the discarded original's.
          onenode = newDetailEntry;
          if (child != null) ((SOAPFaultElement)onenode).adoptChildren(child);
        } else {
          this.addChild(onenode);
        }
        NamespaceDecl decl = onenode.getFirstNamespaceDecl();
        while (decl != null) {
          if (decl.getOwner() == null || decl.getOwner().equals(parent)) {
            decl.setOwnerDocument(this.getDocument());
            decl.setOwnerElement(this);
            // Only while this element has no declarations of its own does a matching declaration
            // become its head.
            if (this.getFirstNamespaceDecl() == null) {
              this.setNamespaceDecl(decl);
              this.assignNamespaceDecl(decl);
            }
          }
          decl = decl.getNext();
        }
        onenode = temp;
      }
    } catch(com.wm.lang.xml.WMDocumentException dex) {
    } catch(Exception ex) {
      Server.logError(ex);
    }
  }
}
