package com.wm.app.b2b.server.wss.coder;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.EncUtil;
import com.wm.util.QName;

import java.util.ArrayList;

/**
 * <code>AxiomSoapCoderContext.java</code>
 * 
 *
 */
public class AxiomSoapCoderContext {

	private NSWSDescriptor wsDescriptor = null;
	private String soapProtocol = null;
	private boolean provider = true;
	private boolean wsdlFirstProvider = false;
	private boolean wsdlFirstProviderCreatedFromISGeneratedWSDL = false;
	private QName rootElementName = null;
	/**
	 * Kept free of duplicates by addUserAddedRecord, which uses equals on NSName.
	 */
	private ArrayList<NSName> userAddedRecords = new ArrayList<NSName>();
	/**
	 * Never null after construction, since a null argument falls back to the file encoding;
	 * setEncoding can still set null.
	 */
	private String encoding = null;
	private boolean isEncodeQName = true;
    private NSRecord inputRecord;

	/**
	 * Copy constructor: rootElementName, userAddedRecords and inputRecord are not copied, so the
	 * copy starts with no root, an empty record list and no input record.
	 */
	public AxiomSoapCoderContext(AxiomSoapCoderContext context) {

		this(context.wsDescriptor,
		    context.soapProtocol,
		    context.provider,
		    context.wsdlFirstProvider,
		    context.wsdlFirstProviderCreatedFromISGeneratedWSDL,
		    context.encoding,
		    context.isEncodeQName);
	}

	/**
	 * Public constructor
	 * 
	 * @param wsDescriptor Web Service Descriptor object
	 * @param soapProtocol SOAP protocol
	 * @param encoding java or xml encoding
	 * @param isEncodeQName xsd:QName encoding type
	 * 
	 */
	public AxiomSoapCoderContext(NSWSDescriptor wsDescriptor, String soapProtocol, String encoding, boolean isEncodeQName) {

		// A context built this way is a client-side coder: provider and both WSDL-first flags are
		// false, unlike the field default of provider true.
		this(wsDescriptor,
		    soapProtocol,
		    false,
		    false,
		    false,
		    encoding,
		    isEncodeQName);
	}

	/**
	 * Public constructor
	 * 
	 * @param wsDescriptor Web Service Descriptor object
	 * @param soapProtocol SOAP protocol
	 * @param isProvider if true, it's a server side coder
	 * @param isWSDLFirstProvider if the server side coder is instantiated by WSDLFirstProvider processing logic
	 * @param isWsdlFirstProviderCreatedFromISGeneratedWSDL if WSDLFirstProvider is created from an IS wsdl
	 * @param encoding java or xml encoding; the file encoding is used when null
	 * @param isEncodeQName xsd:QName, use the actual value or not
	 * 
	 */
	public AxiomSoapCoderContext(NSWSDescriptor wsDescriptor, String soapProtocol, boolean isProvider, boolean isWSDLFirstProvider, boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL, String encoding, boolean isEncodeQName) {

		this.wsDescriptor = wsDescriptor;
		this.soapProtocol = soapProtocol;
		this.provider = isProvider;
		this.wsdlFirstProvider = isWSDLFirstProvider;
		this.wsdlFirstProviderCreatedFromISGeneratedWSDL = isWsdlFirstProviderCreatedFromISGeneratedWSDL;
		// A null encoding falls back to the platform file encoding, so getEncoding returns
		// non-null unless setEncoding later passes null.
		if (encoding == null) {
			this.encoding = EncUtil.getFileEncoding();
		} else {
			this.encoding = encoding;
		}
		this.isEncodeQName = isEncodeQName;
	}

	/**
	 * @return NSWSDescriptor
	 *            the Web Service Descriptor object
	 */
	public NSWSDescriptor getWSDescriptor() {

		return wsDescriptor;
	}

	/**
	 * Set an instance of the Web Service Descriptor
	 * 
	 * @param wsDescriptor
	 *            NSWSDescriptor
	 */
	public void setWSDescriptor(NSWSDescriptor wsDescriptor) {

		this.wsDescriptor = wsDescriptor;
	}

	/**
	 * Returns the soap protocol
	 * 
	 * @return String
	 *            soapProtocol
	 */
	public String getSoapProtocol() {

		return soapProtocol;
	}

	/**
	 * Sets the soap protocol
	 * 
	 * @param soapProtocol a String object
	 * 
	 */
	public void setSoapProtocol(String soapProtocol) {

		this.soapProtocol = soapProtocol;
	}

	/**
	 * Returns whether its a server side coder
	 * 
	 * @return boolean
	 *            isProvider
	 */
	public boolean isProvider() {

		return provider;
	}

	/**
	 *  Sets a boolean value which determines whether its a server side coder
	 *  
	 * @param isProvider
	 */
	public void setProvider(boolean isProvider) {

		this.provider = isProvider;
	}

	/**
	 * Returns whether the server side coder is instantiated by WSDL First Processing logic
	 * 
	 * @return boolean
	 *            isWSDLFirstProvider
	 */
	public boolean isWSDLFirstProvider() {

		return wsdlFirstProvider;
	}

	/**
	 * Sets a boolean flag which determines whether the server side coder is instantiated by WSDL First Processing logic
	 * 
	 * @param isWSDLFirstProvider
	 */
	public void setWSDLFirstProvider(boolean isWSDLFirstProvider) {

		this.wsdlFirstProvider = isWSDLFirstProvider;
	}

	/**
	 * Returns whether the WSDLFirstProvider is created from an IS wsdl or not
	 * 
	 * @return boolean
	 */
	public boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL() {

		return wsdlFirstProviderCreatedFromISGeneratedWSDL;
	}

	/**
	 * Sets a boolean value which determines whether WSDL first provider is created from an IS wsdl or not
	 * 
	 * @param isWsdlFirstProviderCreatedFromISGeneratedWSDL
	 */
	public void setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL) {

		this.wsdlFirstProviderCreatedFromISGeneratedWSDL = isWsdlFirstProviderCreatedFromISGeneratedWSDL;
	}

	/**
	 * Returns root element QName
	 * 
	 * @return QName
	 *            rootElementName
	 */
	public QName getRootElementName() {

		return rootElementName;
	}

	/**
	 * Set the root element QName
	 * 
	 * @param bodyName
	 *            root element QName
	 */
	public void setRootElementName(QName bodyName) {

		this.rootElementName = bodyName;
	}

	/**
	 * Returns the encoding
	 * 
	 * @return String
	 *            encoding
	 */
	public String getEncoding() {

		return encoding;
	}

	/**
	 * Sets the encoding
	 * 
	 * @param encoding
	 *            encoding
	 */
	public void setEncoding(String encoding) {

		this.encoding = encoding;
	}

	/**
	 * Sets whether xsd:QName should use actual value or default value
	 * 
	 * @param isEncodeQName use the actual value or default value
	 */
	public void setEncodeQName(boolean isEncodeQName) {

		this.isEncodeQName = isEncodeQName;
	}

	/**
	 * Returns whether the input QName is to be encoded as is or default value
	 * 
	 * @return boolean
	 */
	public boolean isEncodeQName() {

		return isEncodeQName;
	}

	/**
	 * Set the NSRecord representing the body input signature
	 * 
	 * @param bodyInputSignature NSRecord
	 */
	public void setInputRecord(NSRecord bodyInputSignature) {

		this.inputRecord = bodyInputSignature;
	}

	/**
	 * Returns the Record that represents the input signature of a body
	 * @return NSRecord
	 */
	public NSRecord getInputRecord() {
		
		return inputRecord;
	}
	
	/**
	 * Add user specified record to a list, unless it is already present
	 * 
	 * @param nsr NSName object
	 */
	public void addUserAddedRecord(NSName nsr) {
		// Linear scan; an add is O(n) in the number of records already held.
		if (userAddedRecords.contains(nsr)) {
			return;
		}
		userAddedRecords.add(nsr);
	}

	/**
	 * Returns the list of user records
	 * 
	 * @return ArrayList<NSName>
	 */
	public ArrayList<NSName> getUserAddedRecords() {
		// Returns the live list, so callers modifying it bypass the duplicate check.
		return userAddedRecords;
	}
}
