package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAPBlock;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.util.QName;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;

/**
 * This class adds no state or behaviour of its own: every method passes its arguments straight to
 * the server SOAPMessage superclass and returns its result unchanged. Its job is to expose that
 * superclass under the saaj package, widening each inherited member to public where the superclass
 * declares it.
 */
public class SOAPMessage extends com.wm.app.b2b.server.SOAPMessage {

    /**
    * Constructor for SOAPMessage class
    * @param mimeHeaders 
    * @param contentStream
    */
    protected SOAPMessage(MimeHeaders mimeHeaders, 
                          InputStream contentStream, 
                          String protocol)
    throws com.wm.app.b2b.server.SOAPException {
	// The protocol string is passed on as given; this constructor does not choose a default, so a
	// null protocol reaches the superclass as null.
	super(mimeHeaders,contentStream,protocol);
    }

    /**
    * Constructor for SOAPMessage class
    * @param mimeHeaders 
    * @param contentStream
    */
    protected SOAPMessage(MimeHeaders mimeHeaders, 
			    InputStream contentStream, 
                          String protocol, 
			    boolean validateSOAPData, 
			    boolean loadAttachments) 
    throws com.wm.app.b2b.server.SOAPException {
	// Both flags reach the superclass unchanged, so validation and attachment loading at parse
	// time are decided by the caller, not here.
	super(mimeHeaders, contentStream, protocol, validateSOAPData, 
								loadAttachments);
    }

    public void addAttachmentPart(AttachmentPart attpart) {
	super.addAttachmentPart(attpart);
    }

    /**
    * Add a WM SOAPBlock to the SOAP body.
    * @param block a WM SOAPBlock that is added to the SOAP Body.
    * @return true if successful.
    * @exception com.wm.app.b2b.server.SOAPException
    */
    public boolean addBody(SOAPBlock block)
			    throws com.wm.app.b2b.server.SOAPException, ServiceException{
	// The boolean result comes straight from the superclass, so a false return is not turned into
	// an exception here.
	return super.addBody(block);
    }

    /**
    * Add an Element Node to the SOAP body.
    * @param node	The node to be added
    * @return true	if successful
    */
    public boolean addBodyElement(Node node) throws com.wm.app.b2b.server.SOAPException {
	return super.addBodyElement(node);
    }

    /**
    * Add a single child or a list of child nodes to an existing parent node. 
    * @param parent 
    * @param originaltree
    */
    public boolean addChildren(Node parent, SOAPBlock originaltree) 
			    	throws com.wm.app.b2b.server.SOAPException {
	// Children are added under the given parent node, not at the body root; the parent must
	// already belong to this message.
	return super.addChildren(parent,originaltree);
    }

    /**
    * Adds a header to the SOAP header
    * @param block	The header, in element stream format
    * @return true	If successful
    * @exception com.wm.app.b2b.server.SOAPException
    */
    public boolean addHeader(SOAPBlock block)
			    throws com.wm.app.b2b.server.SOAPException, ServiceException{
	return super.addHeader(block);
    }

    /**
    * Adds a header node to the SOAP header.
    * @param node	The header node
    * @return true	If successful
    * @exception com.wm.app.b2b.server.SOAPException
    */
    public boolean addHeaderElement(Node node) throws com.wm.app.b2b.server.SOAPException {
	return super.addHeaderElement(node);
    }

    /**
    * Adds a trailer to the SOAP Message.
    * @param block	the trailing entry
    * @return true	if successful
    * @exception com.wm.app.b2b.server.SOAPException 
    */
    public boolean addTrailer(SOAPBlock block) throws com.wm.app.b2b.server.SOAPException {
	return super.addTrailer(block);
    }

    /**
    * Adds a trailer entry to the SOAP Message.
    * @param bse	the trailer entry
    * @return true	if successful
    * @exception com.wm.app.b2b.server.SOAPException
    */
    public boolean addTrailerEntry(ElementNode bse) 
						throws com.wm.app.b2b.server.SOAPException {
	return super.addTrailerEntry(bse);
    }

    public int countAttachments() {
	return super.countAttachments();
    }

    public AttachmentPart createAttachmentPart() {
	return super.createAttachmentPart();
    }

    public AttachmentPart getAttachment(javax.xml.soap.SOAPElement element) {
	return super.getAttachment(element);
    }

    /**
    * Returns an Iterator of AttachmentPart(s).
    * @return Iterator on AttachmentParts
    * @see javax.xml.soap.AttachmentPart
    */
    public Iterator getAttachments() {
	return super.getAttachments();
    }

    /**
    * Returns a set of AttachmentParts containing the specified headers
    * <p>
    * @param mimeHeaders
    * @return Iterator	of AttachmentParts 
    * @see javax.xml.soap.AttachmentPart
    */
    public Iterator getAttachments(MimeHeaders mimeHeaders) {
	return super.getAttachments(mimeHeaders);
    }

    /**
     * Declared to throw plain Exception, so callers must catch broadly even though the other body
     * accessors throw only the server SOAPException.
     */
    public Vector getBodyEntries() throws Exception {
	return super.getBodyEntries();
    }

    /**
     * Writes the body entries into the pipeline under the given key instead of returning them; an
     * existing value at that key is left to the superclass to handle.
     */
    public void getBodyEntries(IData pipeline, String key) throws com.wm.app.b2b.server.SOAPException {
	super.getBodyEntries(pipeline,key);
    }

    public Node getBodyNode() throws com.wm.app.b2b.server.SOAPException {
	return super.getBodyNode();
    }

    public Node[] getBodyNodes() throws com.wm.app.b2b.server.SOAPException {
	return super.getBodyNodes();
    }

    /**
    * Returns a human-readable description of this SOAPMessage
    * @return a String containing description of SOAPMessage
    * 
    */
    public String getContentDescription() {
	return super.getContentDescription();
    }

    public String getContentEncoding() {
	return super.getContentEncoding();
    }

    public ContentType getContentType() {
	return super.getContentType();
    }

    public Document getDocument () {
	return super.getDocument();
    }
	
    /**
     * Return the envelope document for this SOAPMessage.
     * @return SOAPEnvelope Document
     */
    protected SOAPEnvelope getEnvelope() {
	// Kept protected, unlike the public accessors, so only subclasses and this package reach the
	// envelope directly.
	return super.getEnvelope();
    }

    /**
     * Same broad Exception contract as getBodyEntries, but typed to SOAPHeaderElement.
     */
    public Vector<SOAPHeaderElement> getHeaderEntries() throws Exception {
	return super.getHeaderEntries();
    }

    public void getHeaderEntries(IData pipeline, String key) throws com.wm.app.b2b.server.SOAPException {
	super.getHeaderEntries(pipeline,key);
    }

    public Node[] getHeaderMustUnderstandNodes() throws com.wm.app.b2b.server.SOAPException {
	return super.getHeaderMustUnderstandNodes();
    }

    /**
     * The flag is passed through unchanged; what a missing header does under each value is decided
     * by the superclass.
     */
    public Node getHeaderNode(boolean exceptionOk) throws com.wm.app.b2b.server.SOAPException {
	return super.getHeaderNode(exceptionOk);
    }

    public Node[] getHeaderNodes() throws com.wm.app.b2b.server.SOAPException {
	return super.getHeaderNodes();
    }

    public MimeHeaders getMimeHeaders() {
	return super.getMimeHeaders();
    }

    public Node getNode() throws com.wm.app.b2b.server.SOAPException {
	return super.getNode();
    }

    public com.wm.util.Name getNominatedURI() {
	return super.getNominatedURI();
    }

    public NSRecord getInputSig() {
	return super.getInputSig();
    }

    public NSRecord getOutputSig() {
	return super.getOutputSig();
    }

    public Object getProperty(String property) throws javax.xml.soap.SOAPException {
	return super.getProperty(property);
    }

    public String getProtocol() {
	return super.getProtocol();
    }

    public QName getResponseName() {
	return super.getResponseName();
    }

    public IData getRPCPipeline() {
	return super.getRPCPipeline();
    }

    /**
    * Return the Body Element.
    * @return the SOAP body
    */
    public javax.xml.soap.SOAPBody getSOAPBody () throws javax.xml.soap.SOAPException {
	return super.getSOAPBody();
    }

    /**
    * Return the Header Element.
    * @return Header Element.
    */
    public javax.xml.soap.SOAPHeader getSOAPHeader () throws javax.xml.soap.SOAPException {
	return super.getSOAPHeader();
    }

    /**
    * Return the SOAP Part of this SOAPMessage.
    * @return Return the SOAPPart 
    */
    public javax.xml.soap.SOAPPart getSOAPPart () {
	return super.getSOAPPart();
    }

    public NSName getSvcName() {
	return super.getSvcName();
    }

    /**
    * Puts trailer entries into a pipeline.
    */
    public void getTrailerEntries(IData pipeline, String key) throws com.wm.app.b2b.server.SOAPException {
	super.getTrailerEntries(pipeline,key);
    }

    public boolean getUnableToUnderstand() {
	return super.getUnableToUnderstand();
    }

    public Vector getUnableToUnderstandNodes() {
	return super.getUnableToUnderstandNodes();
    }

    public String getValue() {
	return super.getValue();
    }

    public boolean isXopPackage() {
	return super.isXopPackage();
    }

    /**
     * Stores clones of the given nodes rather than the nodes themselves, per the method name;
     * later edits to the pipeline copies therefore do not reach this message.
     */
    public void putElementNodeClonesIntoPipeline(IData pipeline, String key, Node[] nodes) throws com.wm.app.b2b.server.SOAPException {
	super.putElementNodeClonesIntoPipeline(pipeline,key,nodes);
    }

    public void removeAllAttachments() {
	super.removeAllAttachments();
    }

    public void removeAttachments(MimeHeaders mimeHeaders) {
	super.removeAttachments(mimeHeaders);
    }

    /**
     * Index, node and name-plus-namespace overloads all delegate separately, so a change to
     * removal rules must be made in the superclass to keep the three consistent.
     */
    public boolean removeBodyEntry(int index) throws com.wm.app.b2b.server.SOAPException {
	return super.removeBodyEntry(index);
    }

    public boolean removeBodyEntry(Node node) throws com.wm.app.b2b.server.SOAPException {
	return super.removeBodyEntry(node);
    }

    public boolean removeBodyEntry(String name, String namespaceURI)
										throws com.wm.app.b2b.server.SOAPException {
	return super.removeBodyEntry(name,namespaceURI);
    }

    public boolean removeHeader(javax.xml.soap.SOAPHeader header) {
	return super.removeHeader(header);
    }

    public boolean removeHeaderEntry(int index)
								throws com.wm.app.b2b.server.SOAPException {
	return super.removeHeaderEntry(index);
    }

    public boolean removeHeaderEntry(Node node) throws com.wm.app.b2b.server.SOAPException {
	return super.removeHeaderEntry(node);
    }

    public boolean removeHeaderEntry(String name, String namespaceURI)
									throws com.wm.app.b2b.server.SOAPException {
	return super.removeHeaderEntry(name,namespaceURI);
    }

    public boolean removeNode(Node parent) throws com.wm.app.b2b.server.SOAPException {
	return super.removeNode(parent);
    }

    public boolean removeTrailer(int index) throws com.wm.app.b2b.server.SOAPException {
	return super.removeTrailer(index);
    }

    /**
     * Pending changes are applied only through this call; saveRequired reports whether one is
     * still due.
     */
    public void saveChanges() throws javax.xml.soap.SOAPException {
	super.saveChanges();
    }

    public boolean saveRequired() {
	return super.saveRequired();
    }

    /**
     * This overload has no input signature; the six-argument form below also records one.
     */
    public void saveRPCInfo(IData pipeline, NSName svcName, NSRecord outputSig, QName responseName, com.wm.util.Name nominatedURI) {
	super.saveRPCInfo(pipeline,svcName,outputSig,responseName,nominatedURI);
    }

    public void saveRPCInfo(IData pipeline, NSName svcName, NSRecord inputSig, NSRecord outputSig, QName responseName, com.wm.util.Name nominatedURI)
	{
	super.saveRPCInfo(pipeline,svcName,inputSig,outputSig,responseName,nominatedURI);
    }

    public void setContentDescription(String description) {
	super.setContentDescription(description);
    }

    public void setProperty(String name, Object value) throws javax.xml.soap.SOAPException {
	super.setProperty(name,value);
    }

    public void setProtocol(String protocol) {
	super.setProtocol(protocol);
    }

    public void setUnableToUnderstand(Node node) {
	super.setUnableToUnderstand(node);
    }

    public void setValue(String value) {
	super.setValue(value);
    }

    /**
     * May throw the server SOAPException, so switching the package type can fail at call time.
     */
    public void setXopPackage(boolean isXopPackage)
			throws com.wm.app.b2b.server.SOAPException
	{
	super.setXopPackage(isXopPackage);
    }

    public String toString() {
	return super.toString();
    }

    /**
     * The service status and stylesheet are passed through unchanged; this method applies no
     * checks of its own.
     */
    public void validate(int serviceStatus, String stylesheetStr) throws com.wm.app.b2b.server.SOAPException {
	super.validate(serviceStatus,stylesheetStr);
    }

    /**
    * Writes the SOAPEnvelope.
    * @param os the outputstream to write the SOAPMessage to.
    * @exception javax.xml.soap.SOAPException
    * @exception java.io.IOException
    */
    public void writeTo(OutputStream os) throws javax.xml.soap.SOAPException, IOException {
	super.writeTo(os);
    }

    public String getSoapAction() {
	return super.getSoapAction();
    }

    public void setSoapAction(String soapAction) {
	super.setSoapAction(soapAction);
    }  
}
