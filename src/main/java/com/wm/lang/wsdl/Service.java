package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * A WSDL service: its ports.
 */
public class Service
{
    private final QName qname;
    private Port[] ports = new Port[0];

    public Service(QName qname)
    {
        this.qname = qname;
    }

    public QName getQName() { return qname; }
    public Port[] getPorts() { return ports; }
    /**
     * Null becomes an empty array, so getPorts never returns null.
     */
    public void setPorts(Port[] p) { ports = p == null ? new Port[0] : p; }
}
