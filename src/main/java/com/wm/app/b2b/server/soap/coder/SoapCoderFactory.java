package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.app.b2b.server.wss.coder.AxiomDocLitCoder;
import com.wm.app.b2b.server.wss.coder.AxiomRpcEncCoder;
import com.wm.app.b2b.server.wss.coder.AxiomRpcLitCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;

public class SoapCoderFactory implements SOAPConstants {
  // The values of VERSION_1_1 and VERSION_1_2 are 0 and 1, respectively.
  public static final int VERSION_1_1 = 0;
  public static final int VERSION_1_2 = 1;

  /**
   * Creates and returns an instance that implements {@link ISoapCoder} specific
   * to the given SOAP protocol version and RPC Encoded (default) style.
   * 
   * @param soapProtocolVersion version of SOAP protocol
   * @return Object implementer of {@link ISoapCoder}
   */
  public static final ISoapCoder create(int soapProtocolVersion) {
    return create(soapProtocolVersion, CoderConstants.STYLE_USE.rpc_encoded);
  }
  /**
   * Creates and returns an instance that implements {@link ISoapCoder},
   * specific to SOAP 1.1 protocol and specified style and use.
   *
   */
  public static final ISoapCoder create(CoderConstants.STYLE_USE styleAndUse) {
    return create(VERSION_1_1, styleAndUse);
  }
  
  /**
   * Creates and returns an instance that implements {@link ISoapCoder}.
   * Null is returned for invalid combinations, for example SOAP 1.2 w/ RPC/Encoded,
   * and for unknown protocol versions.
   * 
   * @param soapProtocolVersion version of SOAP protocol
   * @param styleAndUse style/use of the WS
   * @return the ISoapCoder implementation 
   */
  public static final ISoapCoder create(int soapProtocolVersion, CoderConstants.STYLE_USE styleAndUse) { 
    ISoapCoder sc = null;
    
    // Any version other than 0 or 1 falls through both branches and the method returns null.
    if(soapProtocolVersion == VERSION_1_1) {
      switch (styleAndUse) {
        case rpc_encoded:
          sc = new SoapCoder();
          break;
          
        case rpc_literal:
          // The protocol string is passed through to the coder as given, so the 1.1 and 1.2
          // branches differ only in this label.
          sc = new RpcLitCoder("SOAP 1.1 Protocol");
          break;
          
        case document_literal:
          sc = new DocLitCoder("SOAP 1.1 Protocol");
          break;
      }
    } else if(soapProtocolVersion == VERSION_1_2) {
      // SOAP 1.2 has no encoded coder here, so rpc_encoded deliberately yields null, matching the
      // contract in the Javadoc.
      switch (styleAndUse) {
        case rpc_encoded:
          sc = null;
          break;
          
        case rpc_literal:
          sc = new RpcLitCoder("SOAP 1.2 Protocol");
          break;
          
        case document_literal:
          sc = new DocLitCoder("SOAP 1.2 Protocol");
          break;
      }
    }

    return sc;
  }

  /**
   * Create an CoderImpl based on axis2's OMElement for the requested style and use. 
   */
  public static final AxiomSoapCoder createAxiomSoapCoder(CoderConstants.STYLE_USE style_use) {
    AxiomSoapCoder asc = null;
    
    // Unlike create, this ignores the SOAP version; a null style_use throws NullPointerException
    // from the switch.
    switch (style_use) {
      case rpc_encoded:
        asc = new AxiomRpcEncCoder();
        break;
        
      case rpc_literal:
        asc = new AxiomRpcLitCoder();
        break;
        
      case document_literal:
        asc = new AxiomDocLitCoder();
        break;
    }
    
    return asc;
  }
}
