package com.wm.app.b2b.server.saaj;

import javax.xml.namespace.QName;

/**
 * Contains the constants used in SOAP.
 */
public interface SOAPConstants
  extends javax.xml.soap.SOAPConstants
{
  /**
   * Vendor XMLNS used in SOAP.
   **/
  public final static String XMLNS_WEBM =
    "http://www.vendor.example/2001/10/soap/"; //$NON-NLS-1$

  /**
   * XMLNS used for XML schema instance.
   **/
  public final static String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$

  /**
   * XMLNS used for XML schema.
   **/
  public final static String XMLNS_XSD = "http://www.w3.org/2001/XMLSchema"; //$NON-NLS-1$

  /**
   * Actor constant.
   **/
  public final static String ACTOR = "actor"; //$NON-NLS-1$

  /**
   * Role constant.
   **/
  static final String ROLE = "role"; //$NON-NLS-1$

  /**
   * Relay constant.
   **/
  static final String RELAY = "relay"; //$NON-NLS-1$

  static final String REASON = "Reason"; //$NON-NLS-1$

  static final String CODE = "Code"; //$NON-NLS-1$

  static final String SUBCODE = "Subcode"; //$NON-NLS-1$

  /**
   * Mustunderstand constant.
   **/
  public final static String MUST_UNDERSTAND = "mustUnderstand"; //$NON-NLS-1$

  /**
   * Qualified names for the header attributes: SOAP 1.1 uses actor, SOAP 1.2 uses role, each in
   * its own envelope namespace.
   */
  public final static QName SOAP11_MUST_UNDERSTAND = new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE,
                                                    SOAPConstants.MUST_UNDERSTAND);

  public final static QName SOAP12_MUST_UNDERSTAND = new QName(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE,
                                                    SOAPConstants.MUST_UNDERSTAND);

  public final static QName SOAP11_ACTOR = new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE,
                                                    SOAPConstants.ACTOR);

  public final static QName SOAP12_ROLE = new QName(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE,
                                                    SOAPConstants.ROLE);
  /**
   * Content type multipart/related.
   **/
  public final static String CONTENT_TYPE_MULTIPARTRELATED = "multipart/related"; //$NON-NLS-1$

  /**
   * NotUnderstood constant.
   **/
  static final String NOT_UNDERSTOOD = "NotUnderstood"; //$NON-NLS-1$

  /**
   * Upgrade constant.
   **/
  static final String UPGRADE = "Upgrade"; //$NON-NLS-1$

  /**
   * Envelope constant.
   **/
  static final String SUPPORTED_ENVELOPE = "SupportedEnvelope"; //$NON-NLS-1$

  /**
   * XML namespace used with SOAP 1.2.
   **/
  public final static String XMLNS_SOAP_1_2_XML =
    "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$

  /**
   * Empty header markup parsed when a message has no header; the 1.2 form also declares the
   * SOAP-ENC prefix for the 1.2 encoding namespace.
   */
  public final static String DEFAULT_HEADER_NODE =
    "<SOAP-ENV:Header xmlns:SOAP-ENV=\"" + URI_NS_SOAP_1_1_ENVELOPE + "\"></SOAP-ENV:Header>"; //$NON-NLS-1$ //$NON-NLS-2$
  public final static String SOAP_1_2_DEFAULT_HEADER_NODE =
    "<SOAP-ENV:Header xmlns:SOAP-ENV=\"" + URI_NS_SOAP_1_2_ENVELOPE + "\" xmlns:SOAP-ENC=\"" + URI_NS_SOAP_1_2_ENCODING + "\"></SOAP-ENV:Header>"; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Interned wm Names of the envelope namespaces, for comparing namespace URIs on parsed nodes
   * without building new names.
   */
  public final static com.wm.util.Name NAME_SOAP_ENV =  com.wm.util.Name.create(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE);
  public final static com.wm.util.Name NAME_SOAP_1_2_ENV =  com.wm.util.Name.create(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE);
  public final static com.wm.util.Name NAME_ACTOR = com.wm.util.Name.create(ACTOR);
  public final static com.wm.util.Name NAME_ROLE = com.wm.util.Name.create(ROLE);

  public final static com.wm.util.Name NAME_MUST_UNDERSTAND = com.wm.util.Name.create(MUST_UNDERSTAND);

  /**
   * The prefix must match SOAP_ENV and the prefix used in the default header markup.
   */
  public final static com.wm.util.Name NAME_SOAP_ENV_PREFIX =  com.wm.util.Name.create("SOAP-ENV");

  /**
   * MIME charset UTF-8.
   */
  public final static String MIME_CHARSET_UTF8 = "UTF-8"; //$NON-NLS-1$

  /**
   * soapRequestData constant
   **/
  public static final String SOAP_REQUEST_MESSAGE = "soapRequestData";//$NON-NLS-1$

  /**
   * soapResponseData constant
   **/
  public static final String SOAP_RESPONSE_MESSAGE = "soapResponseData"; //$NON-NLS-1$

  /**
   * Received xml node constant.
   **/
  public static final String XML_NODE = "XMLNode"; //$NON-NLS-1$

  /** soapHeaders */
  public static final String SOAP_HEADERS = "soapHeaders"; //$NON-NLS-1$

  // request directive names
  public static final String SOAP_RPC_DIRECTIVE = "rpc"; //$NON-NLS-1$

  /**
   * Request directive names; rpc selects RPC-style processing, and default is used otherwise.
   */
  public static final String SOAP_DEFAULT_DIRECTIVE = "default"; //$NON-NLS-1$

  public static final String SOAP_STREAM_FOR_HNDLR = "stream"; //$NON-NLS-1$


  // SOAP specific Strings that will NOT be translated
  public static final String SOAP_ENV = "SOAP-ENV"; //$NON-NLS-1$

  /**
   * Local name of the Fault element, which lives in the envelope namespace, unlike faultcode and
   * faultstring below.
   */
  public static final String FAULT = "Fault"; //$NON-NLS-1$

  // fault elements (not namespace qualified)
  public static final String FAULTCODE = "faultcode"; //$NON-NLS-1$

  public static final String FAULTSTRING = "faultstring"; //$NON-NLS-1$

  // SOAP 1.1 Fault codes
  public static final String FAULT_CODE_CLIENT = "Client"; //$NON-NLS-1$

  /**
   * Local parts of the SOAP 1.1 fault code names; they are qualified with the envelope namespace
   * when used.
   */
  public static final String FAULT_CODE_SERVER = "Server"; //$NON-NLS-1$

  public static final String FAULT_CODE_VERSIONMISMATCH = "VersionMismatch"; //$NON-NLS-1$

  public static final String FAULT_CODE_MUSTUNDERSTAND = "MustUnderstand"; //$NON-NLS-1$

  /**
   * Server property name that switches SOAP with attachments handling on or off.
   */
  public final static String WATT_SERVER_SOAP_ENABLE_SWA = "watt.server.SOAP.SwA.enabled";
}
