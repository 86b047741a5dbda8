package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * A WSDL message, by its qualified name.
 */
public class Message
{
    private final QName qname;

    /**
     * The name is kept as given; null is not rejected.
     */
    public Message(QName qname)
    {
        this.qname = qname;
    }

    public QName getQName()
    {
        return qname;
    }
}
