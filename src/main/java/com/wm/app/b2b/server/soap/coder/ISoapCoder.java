package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.xml.ElementNode;
import com.wm.soap.coder.SoapCoderRuntimeException;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for WS stack to convert IData to/from SOAPMessage
 *
 */
public interface ISoapCoder
{

    /**
     * Sets XML declaration.
     *
     * @param   use
     *          boolean value to indicate XML declaration.
     *
     */
    public void setUseXMLDeclaration(boolean use);
    
    /**
     * Sets whether to use UTF-8.
     *
     * @param   use
     *          boolean value
     */
    public void setUseUTF8(boolean use);

    /**
     * Sets whether to use multireferences.
     *
     * @param   use
     *          boolean value
     */
    public void setUseMultiReferences(boolean use);

    /**
     * Sets whether use tabs.
     *
     * @param   makeItPretty
     *          boolean value
     */
    public void setMakeItPretty(boolean makeItPretty);
    
    /**
     * Sets the default encoding of soap message return.
     *
     * @param   encoding
     *          encoding string
     */
    public void setEncoding(String encoding);
    /**
     * Returns the encoding used for the Content-Encoding header and for node conversion.
     */
    public String getEncoding();

    /**
     * Sets protocol.
     *
     * @param   protocol
     *          SOAP1.1 or SOAP1.2
     */
    public void setProtocol(String protocol);
    /**
     * Returns the protocol passed to the SOAP message factory when a response is built.
     */
    public String getProtocol();

    /**
     * Gets root element qname.
     *
     * @return  QName root element qname
     */
    public QName getRootElementName();
    
    /**
     * Sets root element qname.
     *
     * @param   responseName
     *          root element qname
     */
    public void setRootElementName(QName responseName);

    /**
     * Sets whether it is provider side coder.
     *
     * @param   isProviderSideCoder
     *          boolean
     */
    public void setProviderSideCoder(boolean isProviderSideCoder);
    
    /**
     * Gets whether it is provider side coder.
     *
     * @return  true/false
     */
    public boolean isProviderSideCoder();   
    
    /**
     * Adds namespace record to user added records array list.
     *
     * @param   nsr
     *          namespace record
     */
    public void addUserAddedRecord(NSName nsr);

    /**
     * Gets whether coder is a wsdl first provider.
     *
     * @return  true/false
     */
    public boolean isWsdlFirstProvider();
    
    /**
     * Sets whether coder is a wsdl first provider.
     *
     * @param   isWsdlFirstProvider
     *          true/false
     */
    public void setWsdlFirstProvider(boolean isWsdlFirstProvider);
    
    /**
     * Gets whether 7.1x runtime coder
     *
     * @return  true/false
     */
    public boolean isIs71xRuntime();
    
    /**
     * Gets whether wsdl first provider is created out of IS generated wsdl
     *
     * @return  true/false
     */
    public boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL();
    
    /**
     * Sets whether wsdl first provider is created out of IS generated wsdl
     *
     * @param   isWsdlFirstProviderCreatedFromISGeneratedWSDL
     *          true/false
     */
    public void setWsdlFirstProviderCreatedFromISGeneratedWSDL(boolean isWsdlFirstProviderCreatedFromISGeneratedWSDL);
    
    /**
     * Gets whether to wrap array
     *
     * @return  true/false
     */
    public boolean isWrappedArray();
    
    /**
     * Sets whether to wrap array
     *
     * @param   isWrappedArrays
     *          true/false
     */
    public void setWrappedArray(boolean isWrappedArrays);

    /**
     * Sets whether to encode QName
     *
     * @param   isEncodeQName
     *          true/false
     */
    public void setEncodeQName(boolean isEncodeQName);
    
    /**
     * Gets whether to encode QName
     *
     * @return  true/false
     */
    public boolean isEncodeQName();
    
    /**
     * Sets whether it is a legacy webservice call.
     *
     * @param   isLegacyCall 
     *          boolean 
     */
    
    public void setLegacyCall(boolean isLegacyCall);
    
    /**
     * Get whether it is a legacy web service call.
     *
     * @return  true/false 
     */
    public boolean isLegacyCall();

    /**
     * Encodes to stream the IData representation of all the data to be added 
     * into the SOAP Body.
     *
     * @param   os
     *          OutputStream
     * @param   data
     *          IData
     * @param   record
     *          schema record of the data
     * @param   rootElement 
     *          qname of result everything will be wrapped in
     * @param   targetNamespace 
     *          namespace for root element
     *
     */
    public void encode(OutputStream os, IData data, NSRecord record, QName rootElement, Name targetNamespace) 
            throws IOException, SoapCoderRuntimeException;
    
    /**
     * Encodes to stream the IData representation of all the data to be added 
     * into the SOAP Body.
     *
     * @param   os
     *          OutputStream
     * @param   data
     *          IData
     * @param   inputRecord
     *          schema record of the input document
     * @param   record
     *          schema record of the data
     * @param   rootElement 
     *          qname of result everything will be wrapped in
     * @param   targetNamespace 
     *          namespace for root element
     *
     */
    public void encode(OutputStream os, IData data, NSRecord inputRecord, NSRecord record, QName rootElement, Name targetNamespace) 
            throws IOException, SoapCoderRuntimeException;
    
    /**
     * Encodes to SOAPMessage the IData representation of all the data to be added 
     * into the SOAP Body.
     *
     * @param   dataIn
     *          input document
     * @param   record
     *          node describing the structure of the document to be encoded
     *
     * @return  the SOAPMessage generated from the input document
     *
     */
    public SOAPMessage encode(IData dataIn, NSRecord record) throws SoapCoderRuntimeException;

    /**
     * Encodes to SOAPMessage the IData representation of all the data to be added 
     * into the SOAP Body.
     *
     * @param   dataIn
     *          input document
     * @param   inputRecord
     *          node describing the structure of the input document to be encoded
     * @param   outputRecord
     *          node describing the structure of output document to be encoded  
     * @return  the SOAPMessage generated from the input document
     *
     */
    public SOAPMessage encode(IData dataIn, NSRecord inputRecord, NSRecord outputRecord) throws SoapCoderRuntimeException;
    /**
     * Encodes to ElementNode the IData representation of header.
     *
     * @param   data
     *          IData
     * @param   inputRecord 
     *          schema record of the header
     * @return  a xmlsoap node representing the IData
     *
     */
    public ElementNode encodeHeaderElement(IData data, NSRecord inputRecord)  throws SoapCoderRuntimeException;    

    /**
     * Decodes SOAPMessage as IData representation.
     *
     * @param   message
     *          SOAP message to be decoded
     * @param   record
     *          description of the deployed document (ie, the input signature for a flow)
     *
     * @return  IData representation of the SOAP message
     *
     */
    public IData decode(SOAPMessage message, NSRecord record) throws SoapCoderRuntimeException;

    /**
     * Decodes headers from the ElementNode
     *
     * @param   soapElem
     *          xmlsoap node representing input
     * @param   record
     *          description of the deployed document (ie, the input signature for a flow)
     *
     * @return  IData representation of the headers
     *
     */
    public IData decodeHeaderElement(ElementNode soapElem, NSRecord record)  
            throws SoapCoderRuntimeException;
    

    // Decode and encode methods without a SOAPMessage.

    /**
     * Encodes IData as ElementNode representation.
     *
     * @param   document - document to be encoded
     * @param   record  - schema record against which the document should be encoded
     *
     * @return  ElementNode representation of the document
     *
     */
    public ElementNode encodeNode(IData document, NSRecord record) throws SoapCoderRuntimeException;
    
    /**
     * Decodes ElementNode as IData representation.
     *
     * @param   payload - Contents of soap body as a document
     * @param   record  - schema record against which the payload should be decoded
     *
     * @return  IData representation of the payload
     *
     */
    public IData decodeNode(ElementNode payload, NSRecord record) throws SoapCoderRuntimeException;
    
    /**
     * Sets whether is 7.1x runtime.
     * 
     * @param is71xRuntime
     * 
     */
    public void setIs71xRuntime(boolean is71xRuntime);

}
