/*
 * Adapts a WM XML Document to the SAAJ SOAPPart API: it keeps the document and a SOAPEnvelope
 * built from it, plus a content ID and content type that are held only as plain fields. The DOM
 * Document and Node methods forward to the wrapped document, so a document must be present before
 * calling them; with none, each forwarding call fails with a NullPointerException. The
 * constructors, setDocument and setValue are the only paths that build the envelope, and each
 * names it after the document's local name. MIME header access, Source content, parent-element
 * access and the methods under the DOM Level 3 heading all throw UnsupportedOperationException.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.xml.transform.Source;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.UserDataHandler;

public class SOAPPart extends javax.xml.soap.SOAPPart {
    /**
     * These MIME header names are exposed as constants only; the MIME header methods of this class
     * never read them and throw instead.
     */
    public static final String CONTENT_ID = "Content-Id";
    public static final String CONTENT_LOCATION = "Content-Location";
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Both are stored and returned exactly as given by their accessors; nothing in this class
     * parses or validates them, and both stay null until set.
     */
    private ContentType _contentType;
    private String _contentId;

	
    /**
    * SOAP Envelope of this part
    */
    private SOAPEnvelope _envelope;

    /**
    * Document of the SOAP MESSAGE
    */
    private Document _document;

    /**
    * Constructor for the SOAPPart without a document, using the default
    * SOAP protocol.
    */
    public SOAPPart ()
    throws com.wm.app.b2b.server.SOAPException
    {
    	// Passing a null document makes the three-argument constructor skip envelope creation, so
    	// this part starts with neither document nor envelope; getEnvelope returns null, and the
    	// DOM forwarding methods need setDocument or setValue first.
    	this(null, MessageFactory.defaultSOAPProtocol);
		
    }

    /**
    * Constructor for the SOAPPart. Will create all the necessary elements
    * needed for a valid SOAPMessage
    * @param document WM Document Element
    * @param protocol the namespace to instantiate the SOAPEnvelope
    */
    public SOAPPart (Document document, String protocol)
    throws com.wm.app.b2b.server.SOAPException
    {
    	// Validation of the SOAP data is on here; only the three-argument constructor lets a
    	// caller turn it off.
    	this( document, protocol, true);	
    }

	/**
    * Constructor for the SOAPPart. Will create all the necessary elements
    * needed for a valid SOAPMessage
    * @param document WM Document Element
    * @param protocol the namespace to instantiate the SOAPEnvelope
    * @param validateSOAPData 
    */

    public SOAPPart (Document document, String protocol, boolean validateSOAPData)
    throws com.wm.app.b2b.server.SOAPException
    {
	// The document is stored before the envelope is built; if building the envelope throws, the
	// exception leaves the constructor, so no partly built part reaches the caller.
	_document = document;
	if (_document != null) {
	    // The envelope is named after the document's local name, the same derivation that
	    // setDocument uses.
	    Name envelopeName = (Name)Name.create(document.getLocalName());
	    _envelope = new SOAPEnvelope(envelopeName,_document, protocol, validateSOAPData);
	}
    }

    /**
    * Gets the content ID of the SOAPMessage object.
    * @return a String corresponding to the content ID
    * 
    */
    public String getContentId(){
	return _contentId;
    }


    /**
    * Sets the content Id of the SOAPMessage object.
    * 
    */
    public void setContentId(String contentId){
	_contentId = contentId;
    }

    /**
     * Nothing ties this content type to the document or the envelope; it is kept only so
     * getContentType can return it.
     */
    public void setContentType(ContentType contentType){
	_contentType = contentType;
    }

    public ContentType getContentType(){
	return _contentType;
    }
	
    /**
    * Gets the SOAP envelope.
    * @return the SOAP envelope
    * 
    */
    public SOAPEnvelope getEnvelope() throws SOAPException {
	// Returns null when no document was given, when envelope creation failed in setDocument or
	// setValue, or after removeEnvelope, detachNode or recycleNode has run.
	return _envelope;
    }
	
    /**
    * Remove SOAP Envelope
    * 
    */
    public void removeEnvelope() {
	// Only the envelope is cleared; the document stays, so the DOM forwarding methods keep working
	// on it.
	_envelope = null;
    }

    /**
    * Gets the WM Document Element 
    * @return WM Document Element
    * 
    */	  
    public Document getDocument(){
	return _document;
    }

    /**
    * Set the WM Document Element 
    * 
    */
    public void setDocument(Document document, String protocol){
	_document = document;
	if (_document != null) {
	    // Unlike the constructor, failures are swallowed. On failure both _document and
	    // _envelope are cleared.
	    try{
		Name envelopeName = (Name)Name.create(document.getLocalName());
		// The envelope is built here without the validation flag, unlike in the three-argument
		// constructor.
		_envelope = new SOAPEnvelope(envelopeName,_document, protocol);
	    } catch (Exception e){
		_document = null;
		_envelope = null;
	    }
	}
    }

    // MIME header access is not supported on this part.
    public void removeMimeHeader (java.lang.String name) {
	throw new UnsupportedOperationException();
    }

    public void removeAllMimeHeaders () {
	throw new UnsupportedOperationException();	
    }
	
    public String[] getMimeHeader (String name) {
	throw new UnsupportedOperationException();
    }

    public void setMimeHeader (String name, String value) {
	throw new UnsupportedOperationException();
    }

    public void addMimeHeader (String name, String value) {
	throw new UnsupportedOperationException();	
    }

    public Iterator getAllMimeHeaders () {
	throw new UnsupportedOperationException();
    }

    public Iterator getMatchingMimeHeaders (String[] namesArray) {
	throw new UnsupportedOperationException();
    }


    public Iterator getNonMatchingMimeHeaders (String[] namesArray) {
	throw new UnsupportedOperationException();
    }

    /**
    * Not supported.
    */
    public void setContent (Source source) throws SOAPException {
	throw new UnsupportedOperationException();
    }

    /**
    * Not supported.
    */
    public Source getContent() throws SOAPException {
	throw new UnsupportedOperationException();
    }
	
    public DOMImplementation getImplementation(){
	// Most methods from here down to replaceChild forward straight to _document, so each throws a
	// NullPointerException while no document is set.
	return _document.getImplementation();
    }
	
    public DocumentFragment createDocumentFragment(){
	return _document.createDocumentFragment();
    }
	
    public DocumentType getDoctype(){
	return _document.getDoctype();
    }
	
    public Element getDocumentElement(){
	return _document.getDocumentElement();
    }

    public Attr createAttribute(String name) throws DOMException{
	return _document.createAttribute(name);
    }
	
    public CDATASection createCDATASection(String data) throws DOMException{
	return _document.createCDATASection(data);
    }
	
    public Comment createComment(String data){
	return _document.createComment(data);
    }
	
    public Element createElement(String tagName) throws DOMException{
	return _document.createElement(tagName);
    }
	
    public Element getElementById(String elementId){
	return _document.getElementById(elementId);
    }
	
    public EntityReference createEntityReference(String name) throws DOMException{
	return _document.createEntityReference(name);
    }
	
    public Node importNode(Node importedNode, boolean deep) throws DOMException{
	return _document.importNode(importedNode,deep);
    }
	
    public NodeList getElementsByTagName (String tagname){
	return _document.getElementsByTagName(tagname);
    }
	
    public org.w3c.dom.Text createTextNode(String data){
	return _document.createTextNode(data);
    }
	
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException{
	return _document.createAttributeNS(namespaceURI,qualifiedName);
    }
	
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException{
	return _document.createElementNS(namespaceURI,qualifiedName);
    }
	
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName){
	return _document.getElementsByTagNameNS(namespaceURI,localName);
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data)
	throws DOMException{
	    return _document.createProcessingInstruction(target,data);
	}

    public boolean getStrictErrorChecking(){
	return _document.getStrictErrorChecking();
    }
	
    public String getInputEncoding(){
	return _document.getInputEncoding();
    }
	
    public Node adoptNode(Node source) throws DOMException{
	return _document.adoptNode(source);
    }
	

    public boolean getUseEntityReferences(){
	return _document.getUseEntityReferences();
    }
	
    public String getXmlEncoding(){
	return _document.getXmlEncoding();
    }
	
    public boolean getXmlStandalone(){
	return _document.getXmlStandalone();
    }
	
    public String getXmlVersion(){
	return _document.getXmlVersion();
    }
	
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException{
	_document.setXmlStandalone(xmlStandalone);
    }
	
    public void setXmlVersion(String xmlVersion) throws DOMException{
	_document.setXmlVersion(xmlVersion);
    }

    public void setCookies(Vector val){
	_document.setCookies(val);
    }
	
    public void setDocumentURI(String documentURI){
	_document.setDocumentURI(documentURI);
    } 

    public boolean isCompletelyLoaded() {
	return _document.isCompletelyLoaded();
    }
       
    public boolean isXML() throws WMDocumentException {
	return _document.isXML();
    }
       
    public void normalizeDocument(){
	_document.normalizeDocument();
    } 

    public void setStrictErrorChecking(boolean useStrictErrorChecking){
	_document.setStrictErrorChecking(useStrictErrorChecking);
    }
    
    public void setSystemId(String id){
	_document.setSystemId(id);
    }
    
    public void setURL(String val){
	_document.setURL(val);
    }
    public int getDocumentType() {
	return _document.getDocumentType();
    }
    
    public String getDocumentTypeString() {
	return _document.getDocumentTypeString();
    }

    public String getDocumentURI() {
	return _document.getDocumentURI();
    }
    
    public DOMConfiguration getDomConfig() {
	return _document.getDomConfig();
    }    
    
    public Node renameNode(Node n, String namespaceURI, String qualifiedName)
	throws DOMException {
	    return _document.renameNode(n, namespaceURI, qualifiedName);
	}       
       
    public void setBaseURL(String URLString){
   	_document.setBaseURL(URLString);
     }

    /**
     * The node type comes from the wrapped document, so this part presents itself with whatever
     * type the document reports.
     */
    public short getNodeType() {
	return _document.getNodeType();
    }
    
    public void normalize() { 
	_document.normalize();
    }
       
    public boolean hasAttributes() {
	return _document.hasAttributes();
    }
    
    public boolean hasChildNodes() {
	return _document.hasChildNodes();
    }
    
    public String getLocalName() {
	return _document.getLocalName();
    }
    
    public String getNamespaceURI(){
	return _document.getNamespaceURI();
    }
    
    public String getNodeName(){
	return _document.getNodeName();
    }
    
    public String getNodeValue() throws DOMException { 
	return _document.getNodeValue();
    }
    
    public String getPrefix(){
	return _document.getPrefix();
    }
    
    public void setNodeValue(String nodeValue) throws DOMException{
	_document.setNodeValue(nodeValue);
    }
    
    public void setPrefix(String prefix) throws DOMException{
	_document.setPrefix(prefix);
    }

    public org.w3c.dom.Document getOwnerDocument() {
	// Returns the wrapped document itself rather than asking it for its owner, so this yields null
	// while no document is set.
	return _document;
    }
       
    public NamedNodeMap getAttributes() {
	return _document.getAttributes();
    }
    
    public Node getFirstChild() {
	return _document.getFirstChild();
    }
    
    public Node getLastChild() {
	return _document.getLastChild();
    }
    
    public Node getNextSibling() {
	return _document.getNextSibling();
    }
    
    public Node getParentNode() {
	return _document.getParentNode();
    }
    
    public Node getPreviousSibling() {
	return _document.getPreviousSibling();
    }

    /**
     * Clones the wrapped document, not this SOAPPart, so the copy carries neither the envelope nor
     * the content ID and content type.
     */
    public Node cloneNode(boolean deep) { 
	return _document.cloneNode(deep);
    }
       
    public NodeList getChildNodes(){
	return _document.getChildNodes();
    }
    
    public boolean isSupported(String feature, String version) {
	return _document.isSupported(feature,version);
    }
    
    /**
     * Child changes go straight to the wrapped document; the envelope that was built from it is
     * not rebuilt by this call or by the other child-editing methods.
     */
    public Node appendChild(Node newChild) throws DOMException {
	return _document.appendChild(newChild);
    }

    public Node removeChild(Node oldChild) throws DOMException { 
	return _document.removeChild(oldChild);
    }
       
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
	return _document.insertBefore(newChild,refChild); 
    }
    
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
	return _document.replaceChild(newChild,oldChild);
    }
    

    // DOM Level 3 methods
    public String getBaseURI(){
	// None of the methods under this heading forwards to _document; each throws with the same
	// message whether or not a document is set.
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public short compareDocumentPosition(Node other) throws DOMException {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public String getTextContent() throws DOMException {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public void setTextContent(String textContent) throws DOMException {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public boolean isSameNode(Node other) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public String lookupPrefix(String namespaceURI) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }
    
    public boolean isDefaultNamespace(String namespaceURI) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public String lookupNamespaceURI(String prefix) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public boolean isEqualNode(Node arg) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public Object getFeature(String feature, String version) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }

    public Object getUserData(String key) {
	throw new UnsupportedOperationException("Implement for DOM Level 3 compliance");
    }



    public String getValue(){
	// Returns this object's toString() rather than text read from _document.
	return toString();
    }

    public void setValue(String contents){
	try{
	    // Parses the string into a new WM Document and installs it with the default SOAP protocol;
	    // setDocument then derives the envelope and clears both fields itself if that step fails.
	    setDocument(new com.wm.lang.xml.Document(contents,null,null,false,true), MessageFactory.defaultSOAPProtocol);
	} catch (com.wm.lang.xml.WMDocumentException wde){
	    // A parse failure leaves the part empty, the same outcome as a failed envelope build in
	    // setDocument, so the caller gets no exception and must check getDocument or getEnvelope
	    // for null.
	    _document = null;
	    _envelope = null;
	} catch (IOException ioe){
	    _document = null;
	    _envelope = null;
	}
    }

    public void setParentElement(javax.xml.soap.SOAPElement parent) throws SOAPException {
	// The message names the method, which tells the two parent-element failures apart in a stack
	// trace.
	throw new UnsupportedOperationException("SOAPPart.setParentElement()");
    }

    public SOAPElement getParentElement() {
	throw new UnsupportedOperationException("SOAPPart.getParentElement()");
    }

    public void detachNode() {
	// Detaching drops both the document and the envelope; afterwards the part behaves like one
	// built with no document until setDocument or setValue installs a new one.
	_document = null;
	_envelope = null;
    }

    public void recycleNode() {
	// Has the same effect as detachNode: both fields are cleared, and the content ID and content
	// type are left untouched.
	_document = null;
	_envelope = null;
    }
}
