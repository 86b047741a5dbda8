/*
 * A SAAJ body entry, built from a document and token or from a `Name` whose local name is also set
 * on the node.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.token.Token;

public class SOAPBodyElement
  extends SOAPElement
  implements javax.xml.soap.SOAPBodyElement
{

  public SOAPBodyElement(Document parent, Token elementType)
  {
    super(parent, elementType);
  }

public SOAPBodyElement(Name name)
  throws com.wm.app.b2b.server.SOAPException
{
  super(name);
  this.setLocalName( com.wm.util.Name.create(name.getLocalName()));
}
}
