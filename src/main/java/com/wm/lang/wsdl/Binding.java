package com.wm.lang.wsdl;

import com.wm.util.QName;

/**
 * A WSDL binding: its name, style and transport, and its operations' binding information.
 */
public class Binding
{
    private final QName qname;
    private String style;
    private String transport;
    /**
     * Set separately from the transport; it stays null until a setter gives it a value.
     */
    private String soapProtocolVersion;
    /**
     * Never null, so callers can iterate without a check.
     */
    private OperationBindingInfo[] operationInfos = new OperationBindingInfo[0];

    public Binding(QName qname)
    {
        this.qname = qname;
    }

    public QName getQName() { return qname; }
    public String getStyle() { return style; }
    public void setStyle(String s) { style = s; }
    public String getTransport() { return transport; }
    public void setTransport(String t) { transport = t; }
    /** The namespace of the binding's SOAP extension (wsdl/soap/ or wsdl/soap12/); null when unknown. */
    public String getSOAPProtocolVersion() { return soapProtocolVersion; }
    public void setSOAPProtocolVersion(String v) { soapProtocolVersion = v; }
    public OperationBindingInfo[] getOperationInfos() { return operationInfos; }
    /**
     * Null is stored as an empty array to keep the field non-null.
     */
    public void setOperationInfos(OperationBindingInfo[] o) { operationInfos = o == null ? new OperationBindingInfo[0] : o; }
}
