package com.wm.app.b2b.server.wss.coder;

import com.wm.app.b2b.server.soap.coder.SoapUtil;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;

/**
 * <code>AxiomSoapCoder.java</code>
 * 
 *
 */
public abstract class AxiomSoapCoder {

	/**
	 * Read once when the coder is created, so later changes to the debug setting do not affect
	 * existing instances.
	 */
	protected boolean debug = SoapUtil.isDebug();

	/**
	 * Must be set through setAxiomSoapCoderContext before any encode or decode call; subclasses
	 * read it directly and fail on null.
	 */
	protected AxiomSoapCoderContext context = null;

	/**
	 *  
	 * Returns an Axis SOAP Envelope representation of an IData & its
	 * NSRecord signature
	 * 
	 * @param data
	 *            an IData object
	 * @param rootRecordSignature
	 *            signature is Record which describes what's the root element of 
	 *            the SOAP message 
	 * @return SOAPEnvelope
	 * @throws AxiomCoderException
	 *             if data and/or its NSRecord signature is null
	 */
	public abstract SOAPEnvelope encodeSOAPEnvelope(IData data, NSRecord rootRecordSignature)
	    throws AxiomCoderException;

	/**
	 * 
	 * Returns Axis OMElement representation of an IData & its NSRecord
	 * signature
	 * 
	 * @param data
	 *            an IData object	        
	 * @param elementRecordSignature
	 *            a NSRecord object which describes the structure of data
	 * @return Iterator
	 * 			 iterator of org.apache.axiom.om.OMNode objects
	 * @throws AxiomCoderException
	 *             if the data cannot be encoded
	 */
	public abstract Iterator<OMNode> encodeOMElement(IData data, NSRecord elementRecordSignature)
	    throws AxiomCoderException;

	/**
	 * Returns the representation of an Axis SOAP Envelope by converting it to
	 * an IData Object given its NSRecord signature
	 * 
	 * @param soapEnvelope
	 *            an Axis SOAPEnvelope object to be converted to IData
	 * @param rootRecordSignature
	 *            signature is Record which describes what's the root element of 
	 *            the SOAP message
	 * @return IData
	 * @throws AxiomCoderException
	 *             if rootRecordSignature and/or envelope is null
	 */
	public abstract IData decodeSOAPEnvelope(SOAPEnvelope soapEnvelope, NSRecord rootRecordSignature)
	    throws AxiomCoderException;

	/**
	 * Returns the representation of an Axis OMElement by converting it to
	 * an IData Object given its NSRecord signature
	 * 
	 * @param omElement
	 *            an Axis OMElement object to be converted to IData
	 * @param elementRecordSignature
	 *            signature is Record which describes what's the element node
	 *            of the SOAP message
	 * @return IData
	 * @throws AxiomCoderException
	 *             if the element cannot be decoded
	 */
	public abstract IData decodeOMElement(OMElement omElement, NSRecord elementRecordSignature)
	    throws AxiomCoderException;

	/**
	 * Returns the same object the coders read, so changes made through it affect later encode and
	 * decode calls.
	 */
	public AxiomSoapCoderContext getAxiomSoapCoderContext() {

		return context;
	}

	/**
	 * Replaces the context for all later calls; the previous one is not copied or merged.
	 */
	public void setAxiomSoapCoderContext(AxiomSoapCoderContext context) {

		this.context = context;
	}
}
