package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.token.EntityTable;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.Config;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.coder.StringCodable;

/**
 * The SOAPBlock class provides a wrapper for individual SOAP blocks
 * (Header and Body blocks specifically).
 */

public class SOAPBlock implements StringCodable
{
  /* private flag to indicate whether to complete the load of the document */
  private static boolean flagCompleteLoad = true;
  /* private flag to reflect whether the config has been read */
  private static boolean flagGetConfig    = true;

  /**
   * The config property is read only on the first call. Later changes to it have no effect until
   * the class is reloaded.
   */
  private static void completeLoad(Document d) throws SOAPException {
      if (flagGetConfig) {
          flagGetConfig = false;
          // Per Boolean(String), any value other than "true" (in any case) turns complete loading
          // off.
          String s = Config.getProperty("true", "watt.server.SOAP.completeLoad");
          Boolean bool = new Boolean(s);
          flagCompleteLoad = bool.booleanValue();
      }

      if (flagCompleteLoad) {
          try {
              d.completeLoad();
          } catch (Exception e) {
              throw new SOAPException("Server", SOAPExceptionBundle.INVALID_XML,
                  SOAP.getSOAPActor(), null, null, e, null);
          }
      }
  }
  
  /** The node */
  private Node   data;
  
  /** The default encoding to be used */
  private String encoding;
  
  /** 
   * This constructor stores the first element of the node passed:
   * the document's first element for a document, otherwise the
   * first element node among the node and its following siblings.
   * The stored node is then validated.
   */
  public SOAPBlock(Node data) throws SOAPException
  {
    // Firstly, see if data is a document
    if (data instanceof Document) 
    {
      Document doc = (Document)data;
      // The block keeps the document's encoding, which setValue later uses for reparsing.
      this.encoding = doc.getAssignedEncoding();
      completeLoad(doc);
      try {
        this.data = doc.getFirstElement();
      } catch (Exception e)
      {
        throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
          SOAP.getSOAPActor(), null, null, e, null);
      }
    }
    else {
      // try the first element node
      encoding = "UTF-8";
      Node n = data;
      
      // 1 = element node
      while (n != null && n.getNodeType() != 1)
      {
        try {
          n = n.getNextSiblingWm();
        } catch (Exception e)
        {
          IData id = formatSOAPBlockError();
          throw new SOAPException("Server", SOAPExceptionBundle.NOT_ELEMENT_NODE,
            SOAP.getSOAPActor(), null, null, e, id);
        }
      }
      this.data = n;
    }
    
    validate();
  }
  
  /**
   * This constructor assumes that the string contains a SOAP Block
   * section -- typically either the Header or Body block of the 
   * message.
   */
  public SOAPBlock(String msg, String encoding) throws SOAPException
  {
    this.encoding = encoding;
    Document doc = null;
    
    try {
      // The document is parsed first and fully loaded afterwards. A parse failure is reported as
      // INVALID_XML before completeLoad runs.
      doc = new Document(msg, null, this.encoding, false, true);
      this.data = doc.getFirstElement();
    }
    catch (Exception e)
    {
      throw new SOAPException("Server", SOAPExceptionBundle.INVALID_XML,
        SOAP.getSOAPActor(), null, null, e, null);
    }

    completeLoad(doc);
    validate();
  }
  
  /**
   * Same as SOAPBlock(msg, "UTF-8")
   */
  public SOAPBlock(String msg) throws SOAPException {
      this(msg, "UTF-8");
  }
  
  /**
   * Wraps the block's markup, entity-escaped, in an invalidXML element with the default prefix,
   * stored under "validationError". If the markup cannot be produced, fixed placeholder text is
   * used in its place.
   */
  private IData formatSOAPBlockError()
  {
    IData id = IDataFactory.create();
    IDataCursor idc = id.getCursor();
    StringBuffer markup = new StringBuffer();
    try {
      data.appendGeneratedMarkup(markup);
    } catch (Exception e) 
    {
      markup.append("Error retrieving XML string");
    }
    
    StringBuffer sb = new StringBuffer();
    
    sb.append("        <");
    sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
    sb.append(":invalidXML>");
    sb.append(EntityTable.getXmlString(markup.toString(), false));
    sb.append("</");
    sb.append(SoapConstants.WEBM_DEFAULT_PREFIX_STRING);
    sb.append(":invalidXML>\n"); 
    idc.insertAfter("validationError", sb.toString());
    return id;
  }
    
  /**
   * A block is valid only if it holds a non-null element node.
   */
  private void validate() throws SOAPException
  {
    Node n = data;
    if (n == null) {
      IData id = formatSOAPBlockError();
      throw new SOAPException("Server", SOAPExceptionBundle.NOT_ELEMENT_NODE,
        SOAP.getSOAPActor(), null, null, null, id);
    }
    
    // 1 = element node
    if (n.getNodeType() != 1)
    {
      IData id = formatSOAPBlockError();
      throw new SOAPException("Server", SOAPExceptionBundle.NOT_ELEMENT_NODE,
        SOAP.getSOAPActor(), null, null, null, id);
    }
  }
  
  public boolean equals(String localName, String URI)
  {
      // Anything that is not an ElementNode never matches. Both the local name and the namespace
      // URI must match exactly.
      if (data instanceof ElementNode)
      {
        ElementNode en = (ElementNode) data;
        if (en.getLocalNameWm ().toString ().equals(localName))
        {
          String uri = en.getNamespaceUri().toString();
          if (uri.equals(URI)) return true;
        }
      }
      
      return false;
    }

  /** Returns the underlying Node (really an ElementNode) being held
    * onto by this SOAPBlock.
    */
  public Node getNode () {
      return data;
  }

  /**
   * Clones this block's node along with its namespace declarations
   * when the node has a parent that is not a document node.
   */
  public void maybeClone () {
      // if our element has a parent, clone it along with the decls
      Node parent =  data.getParent();
      // A top-level node, or one directly under the document, is kept as is.
      if (parent == null) {
	  return;
      }

      // 9 = document node
      if (parent.getNodeType() == 9) {
	  return;
      }

      // Namespace declarations found on the node are assigned again on the clone, and the block
      // then holds the clone.
      Node newdata = (Node) data.getClone();
      for (NamespaceDecl decl = data.getNextNamespaceDecl((NamespaceDecl)null); 
	   decl != null; decl = data.getNextNamespaceDecl(decl))
      {
          newdata.assignNamespaceDecl(decl.getPrefixWm(), decl.getUri());
      }
      data = newdata;
  }

      
  /**
   * Method to assign an attribute.
   */
  public void assignAttribute(Name attr, String value) throws SOAPException {
      Node n = getNode();

      try {
          // The SOAP-ENV prefix is declared first so that the attribute's namespace is bound on
          // this node.
          n.assignNamespaceDecl(SOAP.NAME_SOAP_ENV_PREFIX, SOAP.NAME_SOAP_ENV);
          n.assignAttribute(SOAP.NAME_SOAP_ENV,attr,value);
      } catch (Exception e) {
	  throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
				  SOAP.getSOAPActor(), null, null, e, null);
      }
  }
  
  public void removeAttribute(Name attr) {
	  
      Node n = getNode();
      n.removeAttribute(SOAP.NAME_SOAP_ENV, attr);
  }
  
  public String getAttributeValue(Name attr) {

      Node n = getNode();
      return n.getAttributeValue(SOAP.NAME_SOAP_ENV,attr);
  }
  
  /**
   * Method to return the QName of this node.
   * This routine determines the namespace and localname of the node 
   * and returns it to the caller.
   */

  public QName getQName() throws SOAPException
  {
    ElementNode qnameNode = null;
    Node n = getNode();

    try {
      // Finds the first element among the node and its following siblings.
      for (; n != null; n = n.getNextSiblingWm())
      {
        // 1 = element node
        if (n.getNodeType() == 1) {
          ElementNode en = (ElementNode) n;
          qnameNode = en;
          break;
        }
      }
    }
    catch (Exception e) {
        throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
            SOAP.getSOAPActor(), null, null, e, null);
    }

    if (qnameNode == null) {
        throw new SOAPException("Client", SOAPExceptionBundle.VALIDATE_FAILED,
            SOAP.getSOAPActor(), SOAPExceptionBundle.FIRST_NODE_MISSING_QNAME,
            null, null, null);
    }

    return QName.create(qnameNode.getNamespaceUri(), qnameNode.getLocalNameWm ());
  }

  public NSName getNSName() throws SOAPException
  {
      QName qName = getQName();
      // Maps the element's QName to a namespace name through the UID registry.
      return UIDRegistry.resolve(qName);
  }

  /**
   * Method to put the current SOAP block into the pipeline
   * indexed by the current QName
   */
  public void putIntoPipeline(IData pipeline) throws SOAPException
  {
    ElementNode qnameNode = null;
    Node n = getNode();

    try {
      for (; n != null; n = n.getNextSiblingWm())
      {
        // 1 = element node
        if (n.getNodeType() == 1) {
          ElementNode en = (ElementNode) n;
          qnameNode = en;
          break;
        }
      }
    }
    catch (Exception e) {
        throw new SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
            SOAP.getSOAPActor(), SOAPExceptionBundle.FIRST_NODE_MISSING_QNAME,
            null, e, null);
    }

    // this was already validated so qnameNode should never be null, but in case it is
    if (qnameNode == null) {
        throw new SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
            SOAP.getSOAPActor(), SOAPExceptionBundle.FIRST_NODE_MISSING_QNAME,
            null, null, null);
    }

    // The value is the children's markup joined together, without the element's own tags. If
    // markup fails, the exception message is stored instead.
    String value = "";
    try {
        Node child = qnameNode.getFirstChildWm();
        StringBuffer sb = new StringBuffer();

        for (; child != null; child = child.getNextSiblingWm())
        {
                child.appendGeneratedMarkup(sb);
        }

        value = sb.toString();
    } catch (Exception e)
    {
        value = e.getMessage();
    }

    IDataCursor pipelineCursor = pipeline.getCursor();
    // The key is the local name only. The namespace is dropped, so two blocks with the same local
    // name overwrite each other.
    IDataUtil.put(pipelineCursor,qnameNode.getLocalNameWm ().toString(), value);
  }
  
  public String toString()
  {
    try {
      StringBuffer sb = new StringBuffer();
      data.appendGeneratedMarkup(sb);
      return sb.toString();
    }
    catch (Exception e)
    {
      return e.getMessage();
    }
  }
  
  public void setIData(IData i)
  {
    // not implemented
  }
  
  public IData getIData()
  {
    return null;
  }
  
  public void setValue(String value)
  {
  try {
    // Reparses with this block's encoding. On failure, data becomes null and the error is logged,
    // not thrown.
    Document doc = new Document(
      value, null, encoding, false, true);
    // The first child is stored without the checks the constructors run through validate().
    data = doc.getFirstChildWm();
  }
  catch (Exception e)
    {
    data = null;
        Server.logError(e);
  }
  }
  
  public String getValue()
  {
    return this.toString();
  }

    /**
     * Determines if the first node contained in the SOAPBlock is NS Qualified
     * @return boolean
     */
    public boolean isNSQualified() {
        // A missing or empty namespace URI counts as unqualified.
        if (data == null) return false;
        
        Name nsName = data.getNamespaceUri();
        if (nsName==null) return false;
        
        String nsStr = nsName.toString();
        if (nsStr==null || nsStr.length() <= 0)
            return false;
        
        return true;
    }
}
