/*
 * Turns a SOAP request into message objects for the service and writes the service's answer back
 * as SOAP. Input takes one of two paths, chosen from the request's Content-Type. A
 * multipart/related body is treated as an MTOM/XOP package and converted to a SOAP message. Any
 * other body is parsed directly, and an empty response message of the same SOAP protocol is
 * created with it. Failures on either path are stored under "$error" instead of being thrown. The
 * contentType field is changed while reading and writing, so getContentType reflects the most
 * recent call on this instance.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.MessageFactory;
import com.wm.app.b2b.server.soap.attachments.AttachmentsUtil;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.net.HttpHeader;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.soap.MimeHeaders;

public class ContentHandler_SOAP implements ContentHandler {
  NSService service;
  /**
   * Changed by isMtomProcessingRequired and by putOutputValues, so its value depends on which of
   * them ran last.
   */
  String contentType = null;
  
  public ContentHandler_SOAP() {
	  contentType = "text/xml";
  }
  
  public ContentHandler_SOAP(String contentType) {
    this.contentType = contentType;
  }

  public Values getInputValues(InputStream is, InvokeState state) throws IOException {
	Values input = new Values();
	ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
	ContentType cType = null;
    HttpHeader reqHdr = null; 
	// Only ProtocolState supplies request headers. For any other protocol info, cType stays null
	// and the normal path is taken.
	if(protocolInfo instanceof ProtocolState){
      reqHdr = ((ProtocolState)protocolInfo).getReqHdr();
      String cTypeStr = reqHdr.getFieldValue("Content-Type");
      // An unparsable Content-Type also leaves cType null, which selects normal SOAP processing.
      try {
        cType = new ContentType(cTypeStr);
      }catch(ParseException e){
        //do nothing
      }
    }
    boolean isMtomProssingNeeded = isMtomProcessingRequired(cType);
    boolean validateSOAPData = state.isValidateSOAPData();
    
    // This branch creates no "soapResponseData" and does not set the service field.
    if (isMtomProssingNeeded) {//mtom processing
      try {
        com.wm.app.b2b.server.saaj.SOAPMessage message = (com.wm.app.b2b.server.saaj.SOAPMessage) AttachmentsUtil.deserializeXopPackage(is, reqHdr, cType);
        AttachmentsUtil.convertXopPackageToSoapMessage(message);
        input.put("soapRequestData", message);
      } catch(Exception e){
        input.put("$error", e.getMessage());
      }      
    } else {//normal soap processing
      service = state.getService();
      try {
        MimeHeaders mhs = new MimeHeaders();
        mhs.addHeader("Content-Encoding",state.getContentEncoding());
        com.wm.app.b2b.server.saaj.SOAPMessage request = (com.wm.app.b2b.server.saaj.SOAPMessage) MessageFactory.newInstance(validateSOAPData).createMessage(mhs, is);
        input.put("soapRequestData", request);
        // The response is built from the request's protocol, so a SOAP 1.2 request gets a SOAP 1.2
        // response message.
        com.wm.app.b2b.server.saaj.SOAPMessage response = (com.wm.app.b2b.server.saaj.SOAPMessage) MessageFactory.newInstance(request.getProtocol()).createMessage(mhs, null);
        input.put("soapResponseData", response);
      } catch(Exception e){
        input.put("$error", e.getMessage());
      }
    }
	return input;
  }

	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
    Object response = out.get("soapResponseData");
    // A null response with no "$error" writes nothing at all.
    if(response == null){
      // the service failed: its error goes back as a SOAP fault of the request's SOAP version
      Object error = out.get("$error");
      if (error != null) {
        String protocol = MessageFactory.defaultSOAPProtocol;
        if (state.getProtocolInfoIf() instanceof ProtocolState) {
          String cType = ((ProtocolState) state.getProtocolInfoIf()).getReqHdr().getFieldValue("Content-Type");
          // For example, "application/soap+xml; charset=utf-8" selects SOAP 1.2 and "text/xml"
          // selects 1.1. A missing header keeps defaultSOAPProtocol.
          if (cType != null)
            protocol = cType.toLowerCase().indexOf("application/soap+xml") >= 0 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol";
        }
        // For example, SOAP 1.2 gives "application/soap+xml; charset=UTF-8", which matches the
        // fault body written as UTF-8 below.
        contentType = ("SOAP 1.2 Protocol".equals(protocol) ? "application/soap+xml" : "text/xml") + "; charset=UTF-8";
        SOAPException se = new SOAPException(SOAPException.FAULT_SERVER, SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
            SOAP.getSOAPActor(), null, new Object[] {error}, null, null, false, protocol);
        Writer stream = new OutputStreamWriter(os, "UTF-8");
        stream.write(se.getMessage());
        stream.flush();
      }
      return;
    }
			
    if(response instanceof com.wm.app.b2b.server.saaj.SOAPMessage){
      com.wm.app.b2b.server.saaj.SOAPMessage envelope = (com.wm.app.b2b.server.saaj.SOAPMessage)response;
      // The content type is taken from the envelope before encoding, so the reported type matches
      // what is written.
      contentType = envelope.getContentType().toString();
      IData pipe = envelope.getRPCPipeline();
      if (pipe != null) {
        //use the soap coder for encoding the message
        ISoapCoder soapCoder =  SoapCoderFactory.create(0);
        NSRecord outputSig = envelope.getOutputSig();
        QName root = envelope.getResponseName();
        Name nominatedURI = envelope.getNominatedURI();
        try {
          // Throwable is caught so that any encoding failure still produces a SOAP fault instead
          // of a broken body. The reset below requires os to be a ByteOutputBuffer. It discards
          // partial output, so the fault is the only content written.
          soapCoder.encode(os,pipe,outputSig,root,nominatedURI);
        } catch(Throwable e){///we need to catch throwable to make sure we send back valid response
          SOAPException se = new SOAPException("Client", SOAPExceptionBundle.ENCODE, SOAP.getSOAPActor(), null, null, e, null,true,envelope.getProtocol());
          ((ByteOutputBuffer)os).reset();//clear the stream
          //send back the response to end user
          Writer stream = new OutputStreamWriter(os, envelope.getContentEncoding());
          stream.write(se.getMessage());
          stream.flush();
        }
        
      }  
      else {//write the string representation of the envelope to the stream
        // With no RPC pipeline, the envelope's own text is written in the envelope's content
        // encoding.
        Writer stream = new OutputStreamWriter(os, envelope.getContentEncoding());
        String s = envelope.toString();
        stream.write(s);
        stream.flush();
      }
    } else if (response instanceof String) {
      // A String response is written as UTF-8, and contentType keeps whatever value it already
      // had.
      Writer stream = new OutputStreamWriter(os, "UTF-8");
      stream.write((String)response);
      stream.flush();
    }
  }

  public String getContentType() {
    return contentType;
  }
  
  /**
   * Has a side effect: on a match, contentType becomes the base type exactly as given. The
   * comparison trims and lowercases, so "Multipart/Related" also matches.
   */
  boolean isMtomProcessingRequired(ContentType cType) {
    if(cType != null) {
      String baseType = cType.getBaseType();
      if(baseType != null && (baseType.trim().toLowerCase()).equals("multipart/related")){
        contentType = baseType;
        return true;
      }
      return false;
    }else{
      return false;
    }
  }
  
  /**
   * Returns the text after the last slash of the request URL; for example, "a/b/c" gives "c".
   * Returns null if there is no slash, no URL, or no ProtocolState.
   */
  String getFullyQualifiedWsdName(InvokeState iState) {
    ProtocolInfoIf protocolInfo = iState.getProtocolInfoIf();
    String wsdQName = null;
    if(protocolInfo instanceof ProtocolState) {
      String reqUrl = ((ProtocolState)protocolInfo).getReqUrl();
      if(reqUrl != null){
        int lastSlash = reqUrl.lastIndexOf("/");
        if(lastSlash != -1){
          wsdQName = reqUrl.substring(lastSlash + 1);
        }
      }
    }
    return wsdQName;
  }
  
  String getSoapAction(InvokeState iState){
    String soapAction = null;
    ProtocolInfoIf protocolInfo = iState.getProtocolInfoIf();
    if(protocolInfo instanceof ProtocolState) {
      HttpHeader reqHdr = ((ProtocolState)protocolInfo).getReqHdr();
      soapAction = reqHdr.getFieldValue("soapAction");
      if(soapAction == null) return null;
      // Strips at most one leading and one trailing double quote, so "\"urn:x\"" becomes urn:x.
      if(soapAction.startsWith("\"")){
        soapAction = soapAction.substring(1);
      }
      if(soapAction.endsWith("\"")){
        soapAction = soapAction.substring(0,soapAction.length()-1);
      }
    }
    return soapAction;
  }
  
  /**
   * Returns false when no descriptor name can be derived from the URL, or when no descriptor is
   * found for it.
   */
  boolean isAttachmentsEnabled(InvokeState iState){
    String wsdQName = getFullyQualifiedWsdName(iState);
    if(wsdQName != null){
        NSWSDescriptor wsd = AttachmentsUtil.getNSWSDescriptor(wsdQName);
        if(wsd != null){
          return wsd.isAttachmentEnabled();
        }
        return false;
    }
    return false;
  }
}
