package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.XMLTreeBuilder;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xql.XqlQuery;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * <code>SOAPElement</code>
 * 
 * SOAP elements represent generic elements from a SOAP-specific perspective.
 * 
 */
public class SOAPElement extends ElementNode implements javax.xml.soap.SOAPElement {

	Name _name;
	
	/** Stores encoding style */
	protected String encodingStyle;
	private String _protocol = null;

	public SOAPElement(Document doc, Token token) {
		super(doc, token);
	}
	
	public SOAPElement(Name name) throws com.wm.app.b2b.server.SOAPException {
		_name = name;
		// Only the local name goes to the base node. The prefix and URI stay in _name and reach
		// the declarations through fixNamespaceDecls.
		setLocalName(com.wm.util.Name.create(_name.getLocalName()));
		isComplete(true);
	}
	
	/**
	 * Adds a child SOAPElement with the specified name <code>name</code>.
	 */
	public javax.xml.soap.SOAPElement addChildElement(javax.xml.soap.Name child) throws javax.xml.soap.SOAPException {
		// at this point, we do not currently have a reference to the parent SOAPEnvelope to
		// verify if the parent can allow this to be appended to it. Assuming no validation for
		// now.
		SOAPElement newNode = null;
		try {
			newNode = new SOAPElement((Name)child);
			// The child inherits this element's encoding style. Its declarations are fixed against
			// this element before it is attached.
			newNode.setEncodingStyle(encodingStyle);
			newNode.setOwnerDocument(this.getDocument());
			newNode.fixNamespaceDecls(this);
			super.addChild(newNode);
		} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new SOAPException(se);
		}
		catch (Exception e) {
			throw new SOAPException(e);
		}
		return newNode;
	}
	
	
	public void fixNamespaceDecls(SOAPElement parent){
		// get the prefix and URI from the current node (the element being added)
		String prefix = this.getName().getPrefix();
		String uri = this.getName().getURI();
		// check if both a prefix and a uri are specified
		if((prefix!=null && !prefix.trim().equals("")) &&
				(uri!=null && !uri.trim().equals(""))){
			// look up the uri in the list of namespace declarations of the parent element
			NamespaceDecl oldNsDecl = parent.getFirstNamespaceDecl().lookupByUri(com.wm.util.Name.create(uri));
			// The parent's declaration is reused only if both the URI and the prefix match. The
			// same URI under another prefix gets a new declaration.
			if(oldNsDecl!=null &&
					oldNsDecl.getPrefixWm().toString().equals(prefix)){
				// reuse the parent's declaration if the prefix matches as well
				setFirstNamespaceDecl(oldNsDecl);
				setNamespaceDecl(oldNsDecl);
			}
			else{
				NamespaceDecl tempNsDecl = new NamespaceDecl(com.wm.util.Name.create(prefix), 
						com.wm.util.Name.create(uri));
				tempNsDecl.setOwnerElement(this);
				// The new declaration is placed in front of the parent's chain, so the parent's
				// prefixes remain visible below it.
				tempNsDecl.attachNamespaceDecl(parent.getFirstNamespaceDecl());
				// set new namespace declaration values in the current node
				setFirstNamespaceDecl(tempNsDecl);
				setNamespaceDecl(tempNsDecl);
			}
		}
		else{
			// without a prefix and uri this element keeps its own first namespace declaration
			setFirstNamespaceDecl(this.getFirstNamespaceDecl());
			// and is placed in the default namespace
			setNamespaceDecl(XMLTreeBuilder.defaultNamespaceDecl);
		}
	}

	/**
	 * Adds a child SOAPElement with the specified name <code>name</code>
	 */
	public javax.xml.soap.SOAPElement addChildElement(String name) throws javax.xml.soap.SOAPException {
		return addChildElement(Name.create(name));
	}

	/**
	 * Creates a new Name object from the specified local name
	 * <code>localName</code> and prefix <code>prefix</code> and then creates a
	 * SOAPElement object that is initialized with that name.
	 * @param localname the local name for the new <code>Name</code> object
	 * @param prefix the prefix for this <code>Name</code> object
	 */
	public javax.xml.soap.SOAPElement addChildElement(String localname, String prefix) throws javax.xml.soap.SOAPException {
		// The URI is the one declared for the prefix in scope, or "" if there is none.
		return addChildElement(Name.create(localname, prefix, getNamespaceURI(prefix)));
	}
	  
	/**
	 * Creates a new Name object from the specified local name
	 * <code>name</code>, namespace prefix <code>prefix</code>, XML namespace 
	 * <code>uri</code> and then creates a SOAPElement object that is initialized
	 * with that name
	 * @param name name for the new <code>Name</code> object
	 * @param prefix the prefix for the new <code>name</code> object
	 * @param uri the namespace associated with the new <code>Name</code> object
	 */
	public javax.xml.soap.SOAPElement addChildElement(String name, String prefix, String uri) throws javax.xml.soap.SOAPException {
		return addChildElement(Name.create(name, prefix, uri));
	}


	/**
	 * Removes all the content of this SOAPElement object. After
	 * this method has been called, the SOAPElement has no children.
	 */
	public void removeContents() {
		// The first child is read again after each removal, because the removed node is unlinked
		// from its siblings. The loop ends when no children remain.
		Node kiddo = this.getFirstChild();
		while(kiddo!=null) {
			removeChild(kiddo);
			kiddo = this.getFirstChild();
		}
	}


	/**
	 * Adds the text value to this node
	 */
	public javax.xml.soap.SOAPElement addTextNode(String value) throws javax.xml.soap.SOAPException {
		try {
			Text element = new Text(getDocument(), value);
			addChild(element);
		} catch (com.wm.app.b2b.server.SOAPException se) {
			throw new SOAPException(se);
		}
		return this;
	}


	/**
	 * Adds the attribute with the specified name and value.
	 */
	public javax.xml.soap.SOAPElement addAttribute(javax.xml.soap.Name name, String attributevalue) throws javax.xml.soap.SOAPException {
		try {
			com.wm.util.Name uri = null;
			// A null or blank URI, such as "  ", makes the attribute unqualified.
			if(name.getURI()!=null && !name.getURI().trim().equals("") ) {
				uri = com.wm.util.Name.create(name.getURI());
			}
			this.assignAttribute(uri, com.wm.util.Name.create(name.getLocalName()), attributevalue);
		} catch (com.wm.lang.xml.WMDocumentException wde) {
			throw new SOAPException(wde);
		}
		return this;
	}



	/**
	* Adds a namespace declaration with the specified prefix and URI
	*/
	public javax.xml.soap.SOAPElement addNamespaceDeclaration(String prefix, String url) throws javax.xml.soap.SOAPException {
		super.assignNamespaceDecl(com.wm.util.Name.create(prefix), com.wm.util.Name.create(url)); 
		return this;
	}



	/**
	 * Returns the attribute value of the attribute with the specified Name.
	 */
	public String getAttributeValue(javax.xml.soap.Name name) {
		return super.getAttributeValue(com.wm.util.Name.create(name.getURI()), com.wm.util.Name.create(name.getLocalName()));
	}



	/**
	 * Returns an Iterator over all of the attribute Names in this SOAPElement
	 * object.
	 */
	public Iterator getAllAttributes() {
		// wrap the attributes nodemap iterator into our own iterator
		AttributeNamedNodeMap map = (AttributeNamedNodeMap)super.getAttributes();
		int i = 0;
		int size = map.getLength();
 		List<javax.xml.soap.Name> work = new ArrayList<javax.xml.soap.Name>(size);

		for(i =0; i<size; i++) {
			String attrLocalName = map.item(i).getLocalName();
			String prefix = map.item(i).getPrefix();

			String namespace = map.item(i).getNamespaceURI();
			// create a saaj Name object, with the prefix only if there is one, and add it to the list
			javax.xml.soap.Name name = null;
			if(prefix == null){
				name = new Name(namespace, attrLocalName);
			}
			else{
				name = new Name(namespace, attrLocalName, prefix);
			}
			work.add(name);
		}
		return work.iterator();
	}



	/**
	 * Returns the URI of the Namesapce associated with the specified prefix.
	 */
	public String getNamespaceURI(String prefix) {
		NamespaceDecl decl = super.getFirstNamespaceDecl();
		if(decl!=null) {
			com.wm.util.Name uri = decl.getUri(com.wm.util.Name.create(prefix));
			if(uri!=null) {
				return uri.toString();
			}
		}
		// The result is never null. An undeclared prefix gives "", and createQName relies on this.
		return "";
	}



	/**
	 * Returns an <code>Iterator</code> over all of the prefix Strings declared
	 * in this SOAPElement object.
	 */
	public Iterator getNamespacePrefixes() {
		// The map is keyed by prefix, so a prefix declared more than once in the chain appears
		// once. The iterator yields the prefix Strings.
		HashMap work = new HashMap();
		NamespaceDecl decl = super.getFirstNamespaceDecl();
		while(decl!=null) {
			work.put(decl.getLocalName(), decl.getLocalName());
			decl = decl.getNext();
		}
		return work.keySet().iterator();
	}



	/**
	 * Returns an Iterator over all of the namespace prefix Strings visible to
	 * this element.
	 */
	public Iterator getVisibleNamespacePrefixes() {
		// The declaration chain continues into the parent's declarations, so the walk in
		// getNamespacePrefixes already covers inherited prefixes.
		return getNamespacePrefixes();
	}



	/**
	 * Returns the name of this SOAPElement object.
	 */
	public javax.xml.soap.Name getElementName() {
		return getName();
	}


	/**
	 * Removes the namespace declaration corresponding to the specified prefix.
	 */
	public boolean removeNamespaceDeclaration(String prefix) {
		NamespaceDecl decl = super.getFirstNamespaceDecl();
		while(decl!= null) {
			// The prefix must not be null. Only the first matching declaration is removed, and
			// false means no declaration in the chain uses the prefix.
			if(prefix.equals(decl.getPrefix())) {
				super.removeNamespaceDecl(com.wm.util.Name.create(prefix)); 
				return true;
			}
			decl = decl.getNext();
		}
		return false;
	}



	/**
	 * Returns an <code>Iterator</code> over all the immediate child Nodes of
	 * this element.
	 */
	public Iterator getChildElements() {
		return new NodeIterator((com.wm.lang.xml.Node)this.getFirstChild(), true);
	}



	/**
	 * Returns an <code>Iterator</code> over all the <code>Node</code> objects
	 * that satisfy the specified condition.
	 */
	public Iterator getChildElements(final javax.xml.soap.Name name) {
		// a child qualifies if its local name and namespace URI match the given name
		final javax.xml.soap.Name mustMatch = name;
		return new NodeIterator((com.wm.lang.xml.Node)this.getFirstChild(), new NodeIterator.NodeFilter() {
			public boolean matchesFilter(org.w3c.dom.Node n) {
				if(n==null) return false;
				String namespaceURI = n.getNamespaceURI();
				String localPart = n.getLocalName();
				// The child's name is rebuilt without a prefix before comparing, so the match
				// depends on its local name and namespace URI.
				return (mustMatch.equals(Name.create(localPart, null, namespaceURI)));
			}
		}, true);
	}

	/**
	 * Sets the encoding style for this SOAPElement object to one specified.
	 */
	public void setEncodingStyle(String encodingStyle) {
		this.encodingStyle = encodingStyle;
	}



	/**
	 * Returns the encoding style for this SOAPElement object.
	 */
	public String getEncodingStyle() {
		if(this.encodingStyle==null) {
			// With no encoding style set, this fixed URI is returned instead of null.
			return "http://www.w3.org/2003/05/soap-envelope/role/none";
		}
		else {
			return this.encodingStyle;
		}
	}


	/**
	 * Removes the attribute with the specified name.
	 */
	public boolean removeAttribute(javax.xml.soap.Name name) {
		return super.removeAttribute(com.wm.util.Name.create(name.getURI()), com.wm.util.Name.create(name.getLocalName()));
	}


	protected Name getName() {
		// The Name is built from the node once and cached. Elements created from a Name return
		// that Name as given.
		if (_name == null) {

		String localName = super.getLocalName();
		String uri = super.getNamespaceURI();
		String prefix = (super.getNamespacePrefix()==null?null:super.getNamespacePrefix().toString());
		if(prefix==null) {
			_name = new Name(uri, localName);
		}
		else {
			_name = new Name(uri, localName, prefix);
		}
		}
		return _name;
	}

	public void recycleNode() {
		//this must override and do nothing because we don't want the parent to mess with
		//our namespace declarations, etc
	}
	
	/**
	 * Sets the namespace declaration of this element to its first namespace declaration.
	 */
	public void propagateDecls() {
		this.setNamespaceDecl(this.getFirstNamespaceDecl());
	}	

	
	
	
	/**
	 * Copies the namespace declarations owned by the given node into this element,
	 * chains them to the declarations of the parent and makes sure the namespace of
	 * the given node is declared.
	 */
	public void fixNamespaceDecls(com.wm.lang.xml.Node document, com.wm.lang.xml.Node parent, boolean adoptOrphans) {
		// set namespace values from the node received
		NamespaceDecl firstNsDeclOfDoc = document.getFirstNamespaceDecl();

		// set namespace values from the parent node
		NamespaceDecl firstNsDeclOfParent = null;
		if (parent != null) {
			firstNsDeclOfParent = parent.getFirstNamespaceDecl();
		}

		NamespaceDecl firstNsDeclOfThisElement = null;
		
		//remember the last NS decl of our declaring tree
		NamespaceDecl lastNsDeclInScope = null;
		NamespaceDecl tempNsDecl = null;

		
		// Haven't found the first NamespaceDecl
		boolean isFirstNsDeclSet = false;
		NamespaceDecl decl = firstNsDeclOfDoc;
		// Only declarations owned by the given node are copied, and copying stops at the first one
		// owned by someone else, so inherited declarations are never duplicated. The copies are
		// owned by this element, so the source chain is left untouched.
		while (decl != null && decl.getOwner() == document) {
			tempNsDecl = new NamespaceDecl(decl.getPrefixWm(), decl.getUri());
			tempNsDecl.setOwnerElement(this);
			if (isFirstNsDeclSet == false) {
				// Found it! Have firstNsDecl point to the first NsDecl.
				firstNsDeclOfThisElement = tempNsDecl;
				isFirstNsDeclSet = true;
			} else {
				// We already have the first NsDecl. Add this NsDecl to the
				// linked list.
				lastNsDeclInScope.attachNamespaceDecl(tempNsDecl);
			}
			lastNsDeclInScope = tempNsDecl;
			decl = decl.getNext();
		}
		if((lastNsDeclInScope!=null) && (firstNsDeclOfThisElement!=null)) {
			// The copied list is chained onto the parent's declarations, so prefixes declared
			// further up stay resolvable from this element.
			lastNsDeclInScope.attachNamespaceDecl(firstNsDeclOfParent);
		}
		if (firstNsDeclOfThisElement == null) {
			// When the node owns no declarations, this element shares the parent's chain directly.
			firstNsDeclOfThisElement = firstNsDeclOfParent;
		}
		// now check the namespace of the node received
		com.wm.util.Name nsUri = document.getNamespaceUri();
		// The node's own namespace is checked only when it has declarations and a non-blank URI.
		if (document.getFirstNamespaceDecl() != null && !(nsUri == null) && !nsUri.toString().trim().equals("")) {
			// now lookup coming node's URI inside defined NSDecl List.
			// If not found then add the prefix-URI to defined NS decl list.
			NamespaceDecl thisDecl = firstNsDeclOfThisElement.lookupByUri(nsUri);
			// This loop searches the chain for a declaration of the same URI whose prefix equals
			// the node's own prefix. When both prefixes are non-null it only continues while they
			// differ. A null prefix on either side stops it and accepts that declaration. For
			// example, with a=urn:x, b=urn:x and node prefix b, it skips a and stops at b.
			while (thisDecl != null
					&& document.getPrefix() != null
					&& thisDecl.getPrefixWm() != null
					&& (document.getPrefix() == null
							&& thisDecl.getPrefixWm() != null
							|| document.getPrefix() != null
							&& thisDecl.getPrefixWm() == null
							|| !document.getPrefix().equals(
									thisDecl.getPrefixWm().toString()))) {
				// iterate to the nextone as we have a Namespace URI found but prefix do not match to coming one.
				if (thisDecl.getNext() != null) {
					thisDecl = thisDecl.getNext().lookupByUri(
							nsUri);
				} else {
					thisDecl = null;
				}
			}
			// A missing prefix-URI pair is put at the head of the chain, so lookups find it before
			// any inherited binding.
			if (thisDecl == null) { // copy this NS decl to child and latch the same
				tempNsDecl = new NamespaceDecl(com.wm.util.Name.create(document.getPrefix()), document.getNamespaceUri());
				tempNsDecl.setOwnerElement(this);
				tempNsDecl.attachNamespaceDecl(firstNsDeclOfThisElement);
				firstNsDeclOfThisElement = tempNsDecl;
			}
		}
		this.setFirstNamespaceDecl(firstNsDeclOfThisElement);
		// The element's namespace becomes the first declaration in its chain that binds the node's
		// URI.
		this.setNamespaceDecl(this.getFirstNamespaceDecl().lookupByUri(
				document.getNamespaceUri()));
		
	}
	
	public static com.wm.lang.xml.Node getNodeFromDocument(com.wm.lang.xml.Node document, String query, String protocol) throws javax.xml.soap.SOAPException {
		com.wm.lang.xml.Node doc = document;
		XqlQuery xqlquery = null;
		
		try {
		    Values nsDecl = null;
		    // Only the exact string "SOAP 1.2 Protocol" selects the SOAP 1.2 declarations, and any
		    // other value gets SOAP 1.1. A null protocol throws inside the try and is rethrown as
		    // a SOAPException.
		    if (protocol.equals("SOAP 1.2 Protocol"))
		        nsDecl = SOAP.getSOAP12NSDecls();
		    else
				nsDecl = SOAP.getSOAP11NSDecls();
			xqlquery = new XqlQuery(query, nsDecl);
			return xqlquery.getNode(doc);
		} catch(Exception e) { throw new javax.xml.soap.SOAPException(e); }
	}
	
	public int getNumberOfChildren() {
		int retval = 0;
		NodeIterator it = new NodeIterator(this.getFirstChild());
		while(it.hasNext()) {
			it.next();
			retval++;
		}
		return retval;
	}
	
	/**
	 * Get the NSName that corresponds to this SOAPEnvelope.  The NSName
	 * is determined by looking at the first element in the SOAPBody -- this
	 * element must have a QName -- and then mapping the QName to a NSName.
	 * @return  The NSName associated with this SOAPEnvelope or null if not 
	 * found.
	 * @throws SOAPException
	 */
	public NSName getNSName() throws javax.xml.soap.SOAPException {
		// First, look for the QName of the document
		QName qName = getQName();
		
		// This returns whatever the registry resolves for the QName, which may be null.
		return UIDRegistry.resolve(qName);
	}
	
	/**
	 * Get the QName of the first element of the SOAPBody.  SOAP requires that
	 * the first element of the body have a QName.
	 * @return  The QName of the first element, starting at this node.
	 * @throws SOAPException if no element is found
	 */
	public QName getQName() throws javax.xml.soap.SOAPException {
		// First, look for the QName of the document
		com.wm.lang.xml.Node node = this;
		QName qName = null;
		try {
			// Only this node and its following siblings are searched, never its children. The
			// first element node wins, and text or comment siblings are skipped.
			while(node != null) {
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					qName = QName.create(((ElementNode)node).getNamespaceUri(),((ElementNode)node).getLocalNameWm());
					break;
				} else {
					node = node.getNextSiblingWm();
				}
			}
		} catch(Exception e) {throw new SOAPException(new com.wm.app.b2b.server.SOAPException("Server", 
		    		SOAPExceptionBundle.WMDOCUMENT_EXCEPTION, SOAP.getSOAPActor(),
					null, null, e, null, true, this.getProtocol())); }
		
		// Did not find a QName
		if(qName == null) {
			// Reaching here means no element was found among this node and its following siblings,
			// which is reported as a Client fault.
			throw new SOAPException(new com.wm.app.b2b.server.SOAPException("Client", 
					SOAPExceptionBundle.VALIDATE_FAILED, 
					SOAP.getSOAPActor(), "First element of the SOAP-ENV:Body must have a QName",
					null, null, null, true, this.getProtocol()));
		}
		
		return qName;
	}
	
	/**
	 * Sets the parent of this SOAPElement object to the SOAPElement object
	 * passed in. This SOAPElement object will be removed from the tree of the
	 * XML document that contained it as a child.
	 */
	public void setParentElement(javax.xml.soap.SOAPElement parent) throws javax.xml.soap.SOAPException {
		// The element is detached from its old parent before attaching, so it is never a child of
		// two nodes. The new parent must be this SOAPElement class.
		com.wm.lang.xml.Node oldparent = getParent(); 
		if(oldparent!=null) {
			oldparent.removeChild(this);
		}
		((SOAPElement)parent).addChild(this);      
	}



	/**
	 * Returns the parent element of this SOAPElement object.
	 */
	public javax.xml.soap.SOAPElement getParentElement() {
		return (SOAPElement)getParent();
	}



	/**
	 * Removes this Node object from the tree.
	 */
	public void detachNode() {
		// The element must be attached, since getParent is dereferenced directly.
		getParent().removeChild(this);   
	}



	/**
	 * Removes the attribute with the specified name.
	 */
	public boolean removeAttribute(javax.xml.namespace.QName name) {
		return super.removeAttribute(com.wm.util.Name.create(name.getNamespaceURI()), com.wm.util.Name.create(name.getLocalPart()));  
	}



	/**
	 * Creates a new Name object from the specified local name
	 * <code>localName</code> and prefix <code>prefix</code> and then creates a
	 * SOAPElement object that is initialized with that name.
	 */
	public javax.xml.soap.SOAPElement addChildElement(javax.xml.namespace.QName child) throws javax.xml.soap.SOAPException {
		return addChildElement(Name.create(child.getLocalPart(),child.getPrefix(),child.getNamespaceURI()));	
	}



	/**
	 * Creates a <code>SOAPElement</code> object from the provided 
	 * <code>SOAPElement</code> from to this SOAPElement
	 */
	public javax.xml.soap.SOAPElement addChildElement(	javax.xml.soap.SOAPElement element) throws javax.xml.soap.SOAPException {
		// The element is attached as given. Its namespace declarations are not rechained, unlike
		// the Name-based overloads, and the same object is returned.
		super.addChild((com.wm.lang.xml.Node)element);
		return element;	
	}



	/**
	 * Associates the specified qname to this SOAPElement
	 */
	public javax.xml.soap.SOAPElement setElementQName(javax.xml.namespace.QName newName) throws javax.xml.soap.SOAPException {
		// Check for Body Header and Envelope and throw exception
		boolean envorheadorbody=false;
		// Envelope, header and body elements keep their names, including any subclasses of those
		// types.
		if(this instanceof SOAPEnvelope || this instanceof SOAPHeader || this instanceof SOAPBody) {
			envorheadorbody=true;
		}
		if(!envorheadorbody) {
			setLocalName(com.wm.util.Name.create(newName.getLocalPart()));
			setPrefix(newName.getPrefix());  
			_name = (Name)Name.create(newName.getLocalPart(), newName.getPrefix(), newName.getNamespaceURI());
		} else {
			ResourceBundle bundle = java.util.ResourceBundle.getBundle("com.wm.app.b2b.server.resources.SOAPExceptionBundle");
			throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANNOT_CHANGE_NAME));
			
		}
		return this;	
	}



	/**
	 * Returns an Iterator over all of the child elements with the specified name.
	 */
	public Iterator getChildElements(javax.xml.namespace.QName name) {
		return getChildElements(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()));
	}



	/**
	 * Adds the attribute with the specified name and value.
	 */
	public javax.xml.soap.SOAPElement addAttribute(javax.xml.namespace.QName name, String attributevalue) throws javax.xml.soap.SOAPException {
		return addAttribute(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()), attributevalue);
	}


	/**
	 * Returns the attribute value of the attribute with the specified Name.
	 */
	public String getAttributeValue(javax.xml.namespace.QName name) {
		return getAttributeValue(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()));
	}
	
	/**
	 * Utility method to create a <code>QName</code> with given values. The
	 * namespace URI is the one declared for the prefix, or "" if there is none.
	 * 
	 * @param localname
	 *            the local name of element
	 * @param prefix
	 *            the prefix to use
	 */
	public javax.xml.namespace.QName createQName(String localname, String prefix)
			throws javax.xml.soap.SOAPException {
		// An undeclared prefix yields a QName with the URI "".
		return new javax.xml.namespace.QName( this.getNamespaceURI(prefix), localname, prefix);
	}


	/**
	 * Returns the name of this SOAPElement object.
	 * Returns a QName object
	 */
	public javax.xml.namespace.QName getElementQName() {
		return getName();	
	}


	/**
	 * Returns an Iterator over all of the attribute QNames in this SOAPElement
	 * object.
	 */
	public Iterator getAllAttributesAsQNames() {
		Vector<javax.xml.namespace.QName> attributes = new Vector<javax.xml.namespace.QName>();
		com.wm.dom.AttributeNamedNodeMap attrs = (com.wm.dom.AttributeNamedNodeMap)this.getAttributes();
		Stack<org.w3c.dom.Attr> attrstack = new Stack<org.w3c.dom.Attr>();

		for (int i = 0; i < attrs.getLength(); i++) 
			attrstack.push((org.w3c.dom.Attr) attrs.item(i));
		while (!attrstack.isEmpty()) {
			org.w3c.dom.Attr oneattr = attrstack.pop();
			String attrPrefix = oneattr.getPrefix();
			attributes.add(new javax.xml.namespace.QName(oneattr.getNamespaceURI(), oneattr.getLocalName(),
					attrPrefix == null ? "" : attrPrefix));
		}

		return attributes.iterator();	
	}

	public String getProtocol() {
		// The protocol is resolved once, from the nearest SOAPEnvelope ancestor or else the
		// default, and then cached. Moving the element later does not change it unless setProtocol
		// or propagateProtocol is called. Every ancestor must be a SOAPElement for the casts to
		// hold.
		if (_protocol == null) {

			_protocol = MessageFactory.defaultSOAPProtocol;

			SOAPElement parent = (SOAPElement) getParent();
			while (parent != null) {
				if (parent instanceof SOAPEnvelope) {
					_protocol = ((SOAPEnvelope) parent).getProtocol();
					break;
				}
				parent = (SOAPElement) parent.getParent();
			}

		}
		return _protocol;
	}
	
	public void setProtocol(String protocol) {
		_protocol = protocol;
	}
	
	public void propagateProtocol(String protocol) {
		// The protocol is set on this element first, then on each SOAPElement child recursively.
		// Other children are skipped without visiting their descendants. A document exception ends
		// the walk quietly.
		_protocol = protocol;
		com.wm.lang.xml.Node child;
		try {
			child = getFirstChildWm();
			while (child != null) {
				if (child instanceof com.wm.app.b2b.server.saaj.SOAPElement) {
					((com.wm.app.b2b.server.saaj.SOAPElement)child).propagateProtocol(protocol);
				}
				child = child.getNextSiblingWm();
			}

		} 
		catch (WMDocumentException e) { }
	}





	protected void removeElement(com.wm.lang.xml.Node element){
		com.wm.lang.xml.Node prev = (com.wm.lang.xml.Node)element.getPreviousSibling();
		com.wm.lang.xml.Node next = (com.wm.lang.xml.Node)element.getNextSibling();

		// when the element is preceded by text
		if(prev!=null && prev.getNodeType() == Node.TEXT_NODE){
			// remove the following sibling if it is whitespace-only text
			if(next!=null && next.getNodeType() == Node.TEXT_NODE 
					&& (((TextNode)next).getText()==null || 
							((TextNode)next).getText().trim().equals(""))){
				removeChild(next);
			}
		}
		removeChild(element);
	}
	
	/*
	 * Gets the element of the index
	 */
	protected com.wm.lang.xml.Node getElement(int index){
		SOAPElement retval = null;
		Iterator it = getChildElements();
		// The count starts at -1 so the first child has index 0. The loop stops once the index is
		// passed, and an out-of-range index returns null.
		int count = -1;
		while(it.hasNext() && count <= index){
			Map.Entry x = (java.util.Map.Entry)it.next();
			SOAPElement tmp = (SOAPElement)x.getValue();
			count++;
			if(count == index){
				retval = tmp; 
			}
		}
		return retval;
	}
	
	
	/*
	 * Remove the element of the given index  
	 */
	protected void removeElement(int index){
		com.wm.lang.xml.Node toRemove = getElement(index);
		if(toRemove!=null){
			removeElement(toRemove);
		}
	}
	
	
	/*
	 * Remove the element for the given localname
	 * and Namespace URI
	 */
	protected void removeElement(String localName,String URI){
		try {
			ElementNodeBase n = (ElementNodeBase) this.getFirstChildWm();
			while (n!=null) {
				
				if(n.equals(localName, URI)){
					ElementNodeBase tmp = n;
					// The next sibling is read before removal, because removing the node unlinks
					// it from its siblings.
					n = (ElementNodeBase) tmp.getNextSibling();
					this.removeElement(tmp);
				} else {
					n = (ElementNodeBase) n.getNextSibling();
				}
			}
			
		} catch (WMDocumentException e) {
			e.printStackTrace();
		}
	}
	
	protected Iterator<?> examineElement(com.wm.lang.xml.Node element){
		final com.wm.lang.xml.Node finalElement = element;
		return new NodeIterator(this.getFirstChild(), new NodeIterator.NodeFilter() {
			public boolean matchesFilter(org.w3c.dom.Node n) {
				// Nodes are matched by identity, not by equals.
				return (finalElement==n);
			}
		} );
	}
}
