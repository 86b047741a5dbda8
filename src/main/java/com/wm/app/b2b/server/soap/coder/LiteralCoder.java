/*
 * Base for literal SOAP coders, converting between IData documents and SOAP messages or element
 * nodes under an NSRecord schema. Decoding runs decode, then the subclass's getPayload, then
 * decodeElement, then internalDecodeNode. Encoding runs encode, then encodeElement, then
 * encodeNode, then createSOAPResponse. Both paths copy the record first: a deep copy on the
 * provider side, a shallow clone otherwise. Provider-side coders that are not WSDL-first and have
 * wrappedArray set add array wrappers to that copy, recording them in the stringTables field,
 * which each encode or decode call resets. The root element name is shared state: a subclass's
 * getPayload may set it during decoding, and encodeElement reads it to choose how the output is
 * wrapped.
 */
package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.NamespaceUtil;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.soap.MimeHeaders;

/**
 * Abstract class for soap coder that uses SOAPMessage and MessageFactory
 * utils.
 * 
 */

public abstract class LiteralCoder implements ISoapCoder, CoderConstants {

    /** Style and use */
    protected STYLE_USE type;
    /** Encoding */
    private String encoding = EncUtil.getFileEncoding();
    /** Protocol to be used. */
    private String protocol;
    /** Root element qname. */
    private QName rootElementName;
    /** Controls whether it is provider side coder. */
    private boolean providerSideCoder = false;
    /** Temp vector */
    private Vector<String> stringTables = new Vector<String>();
    /** Controls whether it is WSD first provider. */
    private boolean wsdlFirstProvider = false;
    /** Controls whether WSD first provider is created out of wsdl generated from IS. */
    private boolean wsdlFirstProviderCreatedFromISGeneratedWSDL = false;
    /** Controls whether it is 7.1x runtime. */
    private boolean is71xRuntime = false;
    /** user specified namespace records **/
    private ArrayList<NSName> userAddedRecords = new ArrayList<NSName>();   
    /** wrapped array */
    private boolean wrappedArray = false;
    /** Encode Qname ==> true (default) / No Encode Qname ==>false */
    private boolean isEncodeQName = true;
    
    /**
     * Inits a literal coder.
     * 
     * @param   type
     *          style and use of the coder
     * @param   protocol
     *          protocol to be used. SOAP1.1 or SOAP1.2
     * 
     */
    public LiteralCoder(STYLE_USE type, String protocol)
    {
        // The style and use chosen here indexes SOAP_CODER_NAMES in every error this coder throws.
        this.type = type;
        this.protocol = protocol;
        // A null root element name makes encodeElement take the path that wraps the document under
        // the record's own name, or a temporary name, and then unwraps it, until a root name is
        // set.
        this.rootElementName = null;
        this.providerSideCoder = false;
        
    }

    public void addUserAddedRecord(NSName nsr) {
        
        // Duplicates are ignored through an equals-based linear scan of the list.
        if(userAddedRecords.contains(nsr))
            return;
        
        userAddedRecords.add(nsr);
        
    }

    public boolean isIs71xRuntime() {
        return is71xRuntime;
    }

    /**
     * The flag is passed to SoapUtil.convertXMLToIData during schema-driven decoding.
     */
    public void setIs71xRuntime(boolean is71xRuntime) {
        this.is71xRuntime = is71xRuntime;
    }

    /**
     * Validates the inputs, copies the record, asks the subclass for the payload, then decodes it
     * with cloneRecord false because the copy has already been made here.
     */
    public IData decode(SOAPMessage message, NSRecord record) 
    throws SoapCoderRuntimeException 
    {
        // Debug-only logging of the raw inputs; null arguments are logged as empty strings before
        // the null check below rejects them.
        if(SoapUtil.isDebug()) {
        	JournalLogger.logDebugPlus(26, 88, new Object[] {
        			"SOAPMessage", (message!=null?message.toString():"")});
            JournalLogger.logDebugPlus(26, 88, new Object[] {
            		"NSRecord", (record!=null?record.toString():"")});
        }
        
        // Either argument being null is reported as an illegal parameter, not as an empty result.
        if (record==null || message==null) {
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE,
                    "", new Object[] { SOAP_CODER_NAMES[type.ordinal()] });
        }
        // Consumer side works on a copy so the caller's record is not changed by decoding; the
        // provider side works on a deep copy because array wrappers may be added to it.
        if (!isProviderSideCoder()) {
            record = (NSRecord) record.clone();
        } else {
            record = record.deepClone();
        }
        // For DocLitCoder this call may also set the root element name as a side effect.
        Node payload = getPayload(message);
        if (payload == null) {
            return IDataFactory.create();
        }
        // The cast requires getPayload to return an ElementNode or null.
        IData output = decodeElement((ElementNode) payload, record, false);
        if(SoapUtil.isDebug()) {
        	JournalLogger.logDebugPlus(27, 88, new Object[] {output.toString()});
        }
        
        return output;
    } 

    public IData decodeHeaderElement(ElementNode soapElem, NSRecord record) 
    throws SoapCoderRuntimeException
    {

        // Passes cloneRecord true because, unlike decode, no copy has been made yet; a null record
        // is allowed and leads to schema-less decoding.
        return decodeElement(soapElem, record, true);
        
    }
    
    /**
     * Decodes Xmlsoap representation of body/headers into IData
     *
     * @param   soapElem 
     *          body/header node
     * @param   record 
     *          schema record for body/header
     * @param   cloneRecord 
     *          whether to clone the NSRecord
     *
     * @return  IData representation of payload
     *
     */
    private IData decodeElement(ElementNode soapElem, NSRecord record, boolean cloneRecord) 
    throws SoapCoderRuntimeException
    {
        // A null element gives an empty IData rather than an error.
        if(soapElem==null)
            return IDataFactory.create();
        IData output;

        // Without a schema, the element is converted generically; any failure keeps only the
        // localized message of the cause.
        if (record==null) {
            try {
                output = SoapUtil.convertXMLToIData(soapElem);
            }
            catch(Exception e) {
                throw new SoapCoderRuntimeException(e.getLocalizedMessage());
            }
        }
        else {
            // The clone depth follows the same rule as decode: deep on the provider side because
            // wrappers may be added, shallow otherwise.
            if(cloneRecord) {
                if(isProviderSideCoder())
                    record = record.deepClone();
                else
                    record = (NSRecord) record.clone();
            }
            // Reset so wrapper entries from an earlier call do not carry over; internalDecodeNode
            // passes this vector to the converter.
            stringTables = new Vector<String>();
            // Array wrappers are added only for a provider-side coder that is not WSDL-first and
            // has wrappedArray set.
            if( isProviderSideCoder() && !wsdlFirstProvider && wrappedArray ) {
                SoapUtil.addWrappersForArrayTypes(record,
                        stringTables, NamespaceUtil.getNsDecls(record), new ArrayList<NSName>());
            }
            
            output = internalDecodeNode(soapElem, record);
            
            // Uses the same three conditions as the addition above, so wrappers added to the
            // schema are removed from the result; both conditions must be changed together.
            if( isProviderSideCoder() && !wsdlFirstProvider && wrappedArray ) {
                SoapUtil.removeWrappersForArrayTypes(output);
            }
        }
        return output;
    }

    public IData decodeNode(ElementNode payload, NSRecord record) {
        // Performs no record copying and no wrapper handling, and passes whatever stringTables
        // holds from the most recent encode or decode.
        return internalDecodeNode(payload, record);
    }

    private IData internalDecodeNode(ElementNode payload, NSRecord record) {
        
        try {
            // Decoding is schema-driven; the provider-side, WSDL-first and 7.1x flags are passed
            // to the converter together with the wrapper string table.
            return SoapUtil.convertXMLToIData(payload, record,isProviderSideCoder(), isWsdlFirstProvider(), is71xRuntime, stringTables);
        }
        catch(WMDocumentException e) {
            if (SoapUtil.isDebug())
                e.printStackTrace();
            // A WMDocumentException is wrapped as is; any other exception is reported as
            // NO_SOAPMSG_TO_ISDOC with the coder name. Stack traces are printed only in debug
            // mode.
            throw new SoapCoderRuntimeException(e);
        }
        catch(Exception e) {
            if (SoapUtil.isDebug())
                e.printStackTrace();
            throw new SoapCoderRuntimeException(
                    new LocalizedException(SOAP_CODER_RUNTIME_EXCEPTION_BUNDLE_CLASS, SoapCoderRuntimeExceptionBundle.NO_SOAPMSG_TO_ISDOC, e,
                    new Object[] { SOAP_CODER_NAMES[type.ordinal()] }, null) );
        }
    }

    /**
     * Implementations must return an ElementNode or null, because decode casts the result; null
     * produces an empty IData.
     */
    public abstract Node getPayload(SOAPMessage message);

    public SOAPMessage encode(IData document, NSRecord inputRecord, NSRecord outputRecord) 
    throws SoapCoderRuntimeException 
    {
        // The input record is ignored; only the output record describes what is encoded.
        return encode(document, outputRecord);
    }
    /**
     * Encodes to SOAPMessage the IData representation of all the data to be added 
     * into the SOAP Body.
     * 
     * @param   document
     *          input document
     * @param   record
     *          node describing the structure of the document to be encoded
     * 
     * @return  the SOAPMessage generated from the input document
     * 
     */
    public SOAPMessage encode(IData document, NSRecord record) 
    throws SoapCoderRuntimeException 
    {
        if(SoapUtil.isDebug()) {
            JournalLogger.logDebugPlus(24, 88, new Object[] {
                            "IData",
                            (document != null ? document.toString() : "") });
            JournalLogger.logDebugPlus(24, 88, new Object[] {
                            "NSRecord",
                            (record != null ? record.toString() : "") });
        }
        
        // Both the document and the record are required for a body, whereas encodeHeaderElement
        // accepts a null record.
        if (document == null || record==null) {
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE,
                    "", new Object[] { SOAP_CODER_NAMES[type.ordinal()] });
        }

        // Passes true to mark this as body encoding, which controls the root prefix and
        // nillability in encodeElement.
        Node encodedNode = encodeElement(document, record, true);
        SOAPMessage response = createSOAPResponse(encodedNode);
        if(SoapUtil.isDebug()) {
        	JournalLogger.logDebugPlus(25, 88, 
        	   new Object[] {response});
        }
        return response;
    }

    /**
     * A null document is rejected. A null record is allowed and selects one of two schema-less
     * routes depending on whether a root element name is set.
     */
    public ElementNode encodeHeaderElement(IData document, NSRecord record) 
    throws SoapCoderRuntimeException 
    {
        if (document == null) {
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.ILLEGAL_INPUT_PARAMETER_VALUE,
                    "", new Object[] { SOAP_CODER_NAMES[type.ordinal()] });
        }
        
        if (record == null) {
            try {
                if(getRootElementName()!=null) {
                    // An open record in the current namespace accepts fields it does not declare,
                    // so the header can still be wrapped under the root element name.
                    record = new NSRecord(Namespace.current());
                    record.setClosed(false);
                    return encodeElement(document,record,false);
                }
                else {
                    // With no root name and no schema, the document is converted directly, using
                    // this coder's encoding and QName setting.
                    return SoapUtil.convertIDataToXMLNode(document, encoding, isEncodeQName());
                }
            }
            catch(Exception e) {
                    throw new SoapCoderRuntimeException(e.getLocalizedMessage());
            }
        }
            
        // Passes false for header encoding, which gives the root the "HDR" prefix and keeps it
        // nillable.
        return encodeElement(document,record,false);
    }
    
    /**
     * Encodes IData representation of body/headers into xmlSoap Node. 
     *
     * @param   document
     *          IData to be encoded.
     * @param   record
     *          schema record for body/header
     * @param   isEncodingBody 
     *          boolean to  indicate if it is a body 
     *
     * @return  ElementNode encoded
     *
     */
    private ElementNode encodeElement(IData document, NSRecord record, boolean isEncodingBody) {
        
        // Copies the record so that wrapping does not change the caller's schema; the provider
        // side copies deeply because array wrappers are added below.
        if( isProviderSideCoder()) {
            record = record.deepClone();
        }
        else {
            record = (NSRecord)record.clone();
        }
        
        stringTables = new Vector<String>();
        
        // Wrappers are applied to both the schema copy and the document, under the same conditions
        // as in decoding.
        if(isProviderSideCoder() && !wsdlFirstProvider && wrappedArray) {
            SoapUtil.addWrappersForArrayTypes(record, stringTables, NamespaceUtil.getNsDecls(record), new ArrayList<NSName>());
            SoapUtil.addWrappersForArrayTypes(document, record);
        }
        
        // With a root name, the document becomes the single child value of a record for that root
        // element.
        if(getRootElementName()!=null) { 
            String rootPrefix = "ser-root";
            // Roots are nillable by default. Only a document/literal body from a provider that is
            // not WSDL-first, or from a WSDL-first provider built on an IS-generated WSDL, gets a
            // non-nillable root. For example, an rpc_literal body keeps isNillable true.
            boolean isNillable = true;
            if(!isEncodingBody) { // encoding a header 
                rootPrefix = "HDR";
            }
            else if ( type == STYLE_USE.document_literal && (
                    (isProviderSideCoder() && !isWsdlFirstProvider()) ||
                    (isWsdlFirstProvider() && isWsdlFirstProviderCreatedFromISGeneratedWSDL())) )  {
                isNillable = false;
            }
            NSRecord rootElemRecord = SoapUtil.wrapRecord(record, rootPrefix, getRootElementName().getNCName(), getRootElementName().getNamespace(), isNillable);
            // The document is stored under the name of the wrapper record's first field, so the
            // emitted element is the root element containing the document's fields.
            return encodeNode(IDataFactory.create(new Object[][] { {rootElemRecord.getField(0).getName(), document} }), rootElemRecord);
        }
        else {
            NSRecord rootElemRecord = new NSRecord(Namespace.current());
            
            // The record's own name becomes the wrapper field name; for a record named "Order" the
            // encoded IData is {Order: document}.
            String wrapperFieldName = record.getName();
            if (wrapperFieldName == null || wrapperFieldName.trim().length()==0)  {
                // A null or blank record name is replaced with the temporary WRAPPER_ROOT_NAME so
                // the field still has a name.
                rootElemRecord = SoapUtil.wrapRecord(record, null,WRAPPER_ROOT_NAME,null);
                 wrapperFieldName = rootElemRecord.getField(0).getName();
            }
            else 
                rootElemRecord.addField(record);
            
            ElementNode wrapperElement = encodeNode(IDataFactory.create(new Object[][] { {wrapperFieldName, document} }), rootElemRecord);
            // Returns the result of SoapUtil.unwrapElement applied to the wrapper, not the wrapper
            // element itself.
            return SoapUtil.unwrapElement(wrapperElement);
        }
    }

    public ElementNode encodeNode(IData document, NSRecord record) 
            throws SoapCoderRuntimeException {

        // Returns null rather than throwing when either argument is null.
        if(document!=null && record!=null) {
            try {
                return SoapUtil.convertIDataToXMLNode(document, record, isProviderSideCoder(),isWsdlFirstProvider(), encoding, isEncodeQName());
            } catch(WMDocumentException e) {
                throw new SoapCoderRuntimeException( e );
            } catch(Exception e) {
                // Exceptions other than WMDocumentException are reported as NO_ISDOC_TO_XMLSTR
                // with the coder name.
                throw new SoapCoderRuntimeException(
                     new LocalizedException(SOAP_CODER_RUNTIME_EXCEPTION_BUNDLE_CLASS, 
                    	SoapCoderRuntimeExceptionBundle.NO_ISDOC_TO_XMLSTR, e, new Object[] { SOAP_CODER_NAMES[type.ordinal()] }, null) 
                	 );
            }
        }
        else
            return null;
    }

    /**
     * Creates a SOAPMessage from Node of SOAP body.
     * 
     * @param   nodeVal
     *          node to be added as SOAP body.
     * 
     * @return  the SOAPMessage created with the node values
     * 
     */
    private SOAPMessage createSOAPResponse(Node nodeVal) {
        
        SOAPMessage response = null;
        try {
            MimeHeaders mhs = new MimeHeaders();
            // The coder's encoding is converted to its IANA name for the Content-Encoding header,
            // and the protocol string selects the message factory.
            mhs.addHeader("Content-Encoding", EncodingNames.getIANAName(encoding));
            response = (SOAPMessage) MessageFactory.newInstance(protocol).createMessage(mhs, null);
            
        } catch(Exception ex) {
            throw new SoapCoderRuntimeException(
                            new LocalizedException(SOAP_CODER_RUNTIME_EXCEPTION_BUNDLE_CLASS, SoapCoderRuntimeExceptionBundle.CANT_CREATE_SOAP_MESSAGE,
                                    ex, new Object[] { SOAP_CODER_NAMES[type.ordinal()] },
                                    null) );
        }
        // A factory that returns null without throwing is reported with the same
        // CANT_CREATE_SOAP_MESSAGE key.
        if (response == null) {
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.CANT_CREATE_SOAP_MESSAGE,
                    "", new Object[] { SOAP_CODER_NAMES[type.ordinal()] });
        }
        try {
            // A null node leaves the body empty instead of failing.
            if (nodeVal != null)
                response.addBodyElement(nodeVal);
            return response;
        } catch (SoapCoderRuntimeException exc) {
            // Rethrown unchanged so that the coder's own exceptions are not rewrapped as
            // CANT_ADD_BODY_ELEMENT.
            throw exc;
        } catch (Exception exc) {
            throw new SoapCoderRuntimeException(
                    new LocalizedException(SOAP_CODER_RUNTIME_EXCEPTION_BUNDLE_CLASS, SoapCoderRuntimeExceptionBundle.CANT_ADD_BODY_ELEMENT, exc,
                         new Object[] { SOAP_CODER_NAMES[type.ordinal()]},
                         null));
        }
    }

    /**
     * The default comes from EncUtil.getFileEncoding(). The value is used for the Content-Encoding
     * header, for encodeNode and for schema-less header encoding.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    /**
     * Read only when a message is created, so a change affects later encode calls.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    public String getProtocol() {
        return protocol;
    }
    
    /**
     * Controls clone depth, array wrapping and, in DocLitCoder, how the payload element is found.
     */
    public void setProviderSideCoder(boolean isProviderSideCoder) {
        this.providerSideCoder = isProviderSideCoder;
    }
    
    public boolean isProviderSideCoder() {
        return providerSideCoder;
    }   
    
    /**
     * The argument is ignored, and isLegacyCall always returns false for literal coders.
     */
    public void setLegacyCall(boolean isLegacyCall) {}
    
    public boolean isLegacyCall() { return false; }
    
    /**
     * Takes effect only when the coder is provider-side and not WSDL-first.
     */
    public void setWrappedArray(boolean isWrappedArrays) {
        this.wrappedArray = isWrappedArrays;
    }

    public boolean isWrappedArray() {
        return wrappedArray;
    }

    /**
     * Passed to both SoapUtil.convertIDataToXMLNode overloads used in encoding.
     */
    public void setEncodeQName(boolean isEncodeQName) {
        this.isEncodeQName = isEncodeQName;
    }
    
    public boolean isEncodeQName() {
        return isEncodeQName;
    }
    
    // unsupported ones for literal coder
    public void setUseXMLDeclaration(boolean use) {}
    public void setUseUTF8(boolean use) {}
    public void setUseMultiReferences(boolean use) {}
    public void setMakeItPretty(boolean makeItPretty) {}

    /**
     * Nothing is written to the stream and no exception is thrown.
     */
    public void encode(OutputStream os, IData data, NSRecord record, QName rootElement, Name targetNamespace) throws IOException, SoapCoderRuntimeException {}
    public void encode(OutputStream os, IData data, NSRecord inputRecord, NSRecord outputRecord, QName rootElement, Name targetNamespace) throws IOException, SoapCoderRuntimeException {}

    protected Document xmlStringToXMLNode(String xmldata, String encodedURL,  String encoding, boolean expandDTD, boolean isXml) 
    throws WMDocumentException, Exception {
        
        Document node = null;
        // The isXml flag selects the Document constructor that takes it as an extra argument; in
        // both cases the encoding is converted to its IANA name.
        if(isXml)
            node = new Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD, isXml);
        else
            node = new Document(xmldata, encodedURL, EncodingNames.getIANAName(encoding), expandDTD);
        return node;
    }
    
    protected ElementNode getElementNode(Document doc) throws WMDocumentException, Exception {
        if(doc==null)
            return null;
        
        // The document is loaded completely before its first element is requested; a null document
        // gives null.
        doc.completeLoad();
        return doc.getFirstElement();
    }
    
    /**
     * Set by a subclass's getPayload or by callers, and read by encodeElement and
     * encodeHeaderElement to choose how the output is wrapped.
     */
    public QName getRootElementName() {
        return this.rootElementName;
    }
    
    public void setRootElementName(QName responseName) {
        this.rootElementName = responseName;
    }

    public boolean isWsdlFirstProvider() {
        return this.wsdlFirstProvider;
    }

    public void setWsdlFirstProvider(boolean isWsdlFirstProvider) {
        this.wsdlFirstProvider = isWsdlFirstProvider;
    }
    
    /**
     * Used together with the WSDL-first flag in DocLitCoder payload resolution and in
     * encodeElement nillability.
     */
    public boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL() {
        return this.wsdlFirstProviderCreatedFromISGeneratedWSDL;
    }

    public void setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL) {
        this.wsdlFirstProviderCreatedFromISGeneratedWSDL = isWsdlFirstProviderCreatedFromISGeneratedWSDL;
    }
}
