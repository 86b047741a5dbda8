/*
 * Builds SOAP values for the server: the actor URI kept in the current thread's invoke state, a
 * default actor URL, namespace prefix tables for SOAP 1.1 and 1.2, the SOAP version of a parsed
 * node, and empty envelope text with a chosen encoding. getSOAPActor returns what setSOAPActor
 * stored on the same thread, or the standard "next" actor URI. resolveSOAPActorInfo builds the URL
 * from the live HTTP request when the thread has a socket, otherwise from the primary listener
 * plus getSOAPdirective.
 */
package com.wm.app.b2b.server;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.lang.xml.Node;
import com.wm.util.Config;
import com.wm.util.Name;
import com.wm.util.Values;

import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class provides basic SOAP utilities
 */
public class SOAP implements SOAPConstants
{
  /**
   * Method to set a SOAP Actor.
   *
   * The actor is stored in the invoke state of the current thread.
   *
   * @param actorURI The name of the actor
   */
  public synchronized static void setSOAPActor (String actorURI)
  {
    // The value lives only in this thread's invoke state, so getSOAPActor on another thread will
    // not see it.
    InvokeState.getCurrentState ().setPrivateData ("SOAPActor", actorURI);
  }

  /**
   * Method to retrieve the actor associated with this node or return the default actor.
   */
  public static String getSOAPActor()
  {
    if (InvokeState.getCurrentState () != null) {
      Object ret = InvokeState.getCurrentState ().getPrivateData ("SOAPActor");
      if (ret != null)
        return (String) ret;
    }
    
    // Returned when there is no invoke state or no actor was set for it.
    return "http://schemas.xmlsoap.org/soap/actor/next";
    
  }
  
  /**
   * This routine constructs the proper SOAP Actor 
   * for use as a "default" if the SOAP Actor is not
   * set as per setSOAPActor().
   */
  
  public static String resolveSOAPActorInfo ()
  {
    StringBuffer sb = new StringBuffer(64);
    
    // check if we are in server thread
    InvokeState is = InvokeState.getCurrentState ();
    // A socket is needed as well as the state; a server thread without a connection falls through
    // to the listener branch.
    Socket conn = is != null ? is.getSocket() : null;
    if (is != null && conn != null) {
      HTTPState httpState = (HTTPState)is.getProtocolInfoIf ();
      String protocol = httpState.getProtocol ().toLowerCase ();
      String subProtocol = httpState.getSubProtocol();
        
      // Prefix with https when the protocol is http and the subprotocol is HTTPS
      if ("http".equals(protocol) && "HTTPS".equals(subProtocol)) {
          sb.append ("https");
      } else {
          sb.append (protocol);
      }
          
      sb.append ("://");

      Values v = (Values)  httpState.getProtocolProperty ("transport");
      // Transport properties are keyed by protocol name; the lowercase key is tried first, then
      // the uppercase one, e.g. "http" then "HTTP".
      Values httpProtocolInfo = (Values) v.get (protocol);

      if (httpProtocolInfo == null)
        httpProtocolInfo = (Values) v.get (protocol.toUpperCase ());
    
      // check if Host header specified
      Values hdrs = (Values) httpProtocolInfo.get ("requestHdrs");
      // The Host header is appended unchanged, so any port the client sent is kept.
      if (hdrs.containsKey ("Host")) {
        sb.append (hdrs.get ("Host"));
      } else {
        String host = conn.getLocalAddress ().getHostName ();
        int port = conn.getLocalPort ();
        
        // Omit the default port: 443 for SSL, 80 otherwise
        if(httpState.isSSL()){
            if (port != 443) {
                host = IPAddressUtil.concatHostAndPortString (host, port);
            } 
        } else {
        	if (port != 80) {
        		host = IPAddressUtil.concatHostAndPortString (host, port);
        	}            	
        }
        sb.append (host);
      }
        
      String reqUrl = (String) httpProtocolInfo.get ("requestUrl");
          
      // A missing or empty request URL becomes a single "/".
      if (reqUrl == null || reqUrl.length () == 0)
        sb.append ("/");
      else
        sb.append (reqUrl);
          
      return (sb.toString ());
          
    }
    else { // no HTTPState, so use information from the primary listener

        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();

        // default values
        String protocol = "http";
        // Used only when there is no primary listener.
        int port = 5555;

        // check for overrides from listener
        if (primary != null) {
            port = primary.getPort ();
            protocol = primary.getProtocol ().toLowerCase ();
        }

        sb.append (protocol);
        sb.append ("://");
        try {
            sb.append (IPAddressUtil.concatHostAndPortString (Config.getLocalHost ().getHostName (), port));
            sb.append ("/");
            sb.append (getSOAPdirective ());
        } 
        catch (UnknownHostException uhe) {
            sb.append ("localhost:5555/");
            sb.append (getSOAPdirective ());
        }
        return sb.toString ();      
    }
  }

  /** 
   * This gets the watt.server.SOAP.directive from Config
   */

  private static String SOAPdirective ;

  public static String getSOAPdirective()
  {
    // The directive is cached in the static field once non-empty; a null or empty result is looked
    // up again on the next call.
    if (SOAPdirective == null || SOAPdirective.equals(""))
    {
        SOAPdirective = Config.getProperty("soap", "watt.server.SOAP.directive");
    }
    return SOAPdirective;
  }
  
  private static Values nsDecls_1_2 = null;
  private static Values nsDecls_1_1 = null; 
    
  /**
   * Synchronized so the table is built once; every caller gets the same Values instance.
   */
  public static synchronized Values getNSDecls()
  {
    if (nsDecls_1_1 == null)
    {
      nsDecls_1_1 = new Values();
      nsDecls_1_1.put("SOAP-ENV", Name.create("http://schemas.xmlsoap.org/soap/envelope/"));
      nsDecls_1_1.put("SOAP-ENC", Name.create("http://schemas.xmlsoap.org/soap/encoding/"));
      nsDecls_1_1.put("XSI", Name.create("http://www.w3.org/2001/XMLSchema-instance"));
      nsDecls_1_1.put("XSD", Name.create("http://www.w3.org/2001/XMLSchema"));
    }
    return nsDecls_1_1;
  }
  
  /**
   * Same lazy, shared pattern as getNSDecls, but with the SOAP 1.2 envelope and encoding URIs and
   * an extra XML prefix.
   */
  public static synchronized Values getSOAP12NSDecls()
  {
    if (nsDecls_1_2 == null)
    {
      nsDecls_1_2 = new Values();
      nsDecls_1_2.put("SOAP-ENV", Name.create("http://www.w3.org/2003/05/soap-envelope"));
      nsDecls_1_2.put("SOAP-ENC", Name.create("http://www.w3.org/2003/05/soap-encoding"));
      nsDecls_1_2.put("XML", Name.create("http://www.w3.org/XML/1998/namespace"));
      nsDecls_1_2.put("XSI", Name.create("http://www.w3.org/2001/XMLSchema-instance"));
      nsDecls_1_2.put("XSD", Name.create("http://www.w3.org/2001/XMLSchema"));
    }
    return nsDecls_1_2;
  }
  
  /**
   * Gives the same table as getNSDecls.
   */
  public static synchronized Values getSOAP11NSDecls()
  {
    return getNSDecls();
  }

  public static String getProtocol(Node node) throws SOAPException {
      String primary = null;
      // The version comes from the parent's namespace, so the node passed must be a child of the
      // envelope element.
      if ((node == null) || (node.getParent() == null)) {
          throw new SOAPException("Server", SOAPExceptionBundle.UNABLE_TO_DETERMINE_SOAP_VERSION, null, null, null, null, null);
      }
      
      primary = node.getParent().getNamespaceURI();

      // The comparison ignores case.
      if ("http://www.w3.org/2003/05/soap-envelope".equalsIgnoreCase(primary)) {
          return "SOAP 1.2 Protocol";
      }
      if ("http://schemas.xmlsoap.org/soap/envelope/".equalsIgnoreCase(primary)) {
          return "SOAP 1.1 Protocol";
      }
      
      // Any other namespace, including a null one, is rejected, and its URI is passed as the
      // message argument.
      throw new SOAPException("Server", SOAPExceptionBundle.UNKNOWN_NAMESPACE, null, null, new String[] { primary }, null, null);
  }
  
      
  /**
   * The envelope is split so the encoding can be placed inside the XML declaration, between part1
   * and part2.
   */
  private final static String defaultEnvelope_part1 = "<?xml version=\"1.0\" encoding=\"";  // encoding goes here
  private final static String defaultEnvelope_part2 = 
      "\"?>\n"
    + "<SOAP-ENV:Envelope \n"
    + "  xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" \n"
    + "  xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" \n"
    + "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n"
    + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
    + "<SOAP-ENV:Body>\n"
    + "</SOAP-ENV:Body>\n"
    + "</SOAP-ENV:Envelope>\n";
  
  /**
   * The SOAP 1.2 skeleton declares the xml prefix and has no SOAP-ENC declaration, unlike the 1.1
   * one.
   */
  private final static String defaultEnvelope12_part2 = 
      "\"?>\n"
    + "<SOAP-ENV:Envelope \n"
    + "  xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\" \n"
    + "  xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" \n"
    + "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n"
    + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
    + "<SOAP-ENV:Body>\n"
    + "</SOAP-ENV:Body>\n"
    + "</SOAP-ENV:Envelope>\n";    
    
  public static String getDefaultEnvelope() {
      return getDefaultEnvelope("UTF-8");
  }

  public static String getDefaultEnvelope(String encoding) {
      // A null or empty encoding falls back to UTF-8, so getDefaultEnvelope("") yields
      // encoding="UTF-8" in the declaration.
      if (encoding == null || encoding.length() < 1) {
          encoding = "UTF-8";
      }
      return (new StringBuffer(defaultEnvelope_part1)
          .append(encoding)
          .append(defaultEnvelope_part2)).toString();
  }
    
  public static String getDefaultEnvelope12(String encoding) {
      // Same fallback as getDefaultEnvelope; only the envelope namespaces differ.
      if (encoding == null || encoding.length() < 1) {
          encoding = "UTF-8";
      }
      return (new StringBuffer(defaultEnvelope_part1)
          .append(encoding)
          .append(defaultEnvelope12_part2)).toString();
  }

}
