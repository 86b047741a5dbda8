/*
 * Builds an Axiom object-model document from a sequence of serializer callbacks. The field
 * currentElement acts as a cursor into the tree. beginStartTag creates a new element under it, or
 * as the document root when it is null, and then moves the cursor down to that element.
 * Attributes, namespace declarations and text all attach to the element under the cursor, so each
 * of these calls needs an earlier beginStartTag. endTag moves the cursor back up, and getResult
 * returns the whole document.
 */
package com.wm.app.b2b.services;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMText;

public class XmlDataToAxiomSerializer implements XmlDataToXmlInfosetSerializer {
     private OMFactory omFactory = null;
     private OMDocument document = null;
     private OMElement  currentElement = null;

     public XmlDataToAxiomSerializer () {
         omFactory = OMAbstractFactory.getOMFactory();
         document =  omFactory.createOMDocument();
     }

     public Object getResult() throws Exception {
         return document;
     }

     public void addSimpleContent(String s){
         OMText ot = omFactory.createOMText(s);
         currentElement.addChild(ot);
     }

     public void beginStartTag (String prefix, String ncName, String namespace, boolean mustDecalreNS) {

         // A name starting with "*" creates no element, so any content that follows attaches to
         // the enclosing element.
         if(ncName.startsWith("*")) {
             return;
         }

         OMNamespace ons = omFactory.createOMNamespace(namespace,prefix);

        // use the prefix only when the namespace must be declared or this is the root element
         if (!mustDecalreNS && currentElement != null) {
             ons =omFactory.createOMNamespace(namespace, null);
         } else {
             ons =omFactory.createOMNamespace(namespace, prefix);

         }

         OMElement child2external = null;

         if (currentElement != null) {
             // The three-argument factory call adds the new element as a child of currentElement;
             // a root element has to be added to the document explicitly instead.
             child2external = omFactory.createOMElement(ncName,ons, currentElement);
         }

         else {
             child2external = omFactory.createOMElement(ncName,ons);
             document.addChild(child2external);
         }
         currentElement = child2external;
     }

     public void addNamespaceDecl(String nkey, String nvalue) {
          //add a namespace declaration to the current element
        if ((nkey!=null)&&(!nkey.isEmpty())) {
           currentElement.declareNamespace(nvalue,nkey);
        }
        else {
           if ((nvalue!=null)&&(!nvalue.isEmpty())) {
              currentElement.declareDefaultNamespace(nvalue);
           }
        }

     }

     public void addAttribute(String px, String ncName, String nsName, String value) {
         OMNamespace ons =null;
         if ((nsName !=null)&&(!nsName.isEmpty())) {
           ons=omFactory.createOMNamespace(nsName,px);
         }
         OMAttribute oa =omFactory.createOMAttribute(ncName,ons,value);
         currentElement.addAttribute(oa);
     }

     public void finishStartTag (String px, String tNCName, String tNSName, boolean mustDeclareNS) {

     }

     public void endTag (String px, String tNCName, String tNSName) {
        // This is executed at the end tag.
        OMContainer  parent = currentElement.getParent();
        // At the root the parent is the document, not an OMElement, so the cursor stays on the
        // root element.
        if(parent instanceof OMElement){
         currentElement = (OMElement)parent;
        }
     }

     public void error(String string) {
         // errors are ignored
     }
}
