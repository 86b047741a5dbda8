package com.wm.lang.websvc;

import javax.xml.namespace.QName;

/**
 * What is known of a request when its binder and operation are looked for: the descriptor
 * name, the SOAP action, the SOAP protocol, and what may be matched. The name of the first
 * element of the body is given by the caller, which reads it from the message only when it is
 * asked for.
 */
public abstract class BinderLookupInfo
{
    private final WSDServiceName wsdServiceName;
    private final String soapAction;
    private final String soapProtocol;
    private final boolean inboundTransport;
    private final boolean transportOrAddressing;
    private final boolean checkValue;
    private final boolean consumer;

    /**
     * All values are fixed here and the getters return them as given. Only the first element name
     * is left to the subclass, so the message body is read only when asked for.
     */
    public BinderLookupInfo(WSDServiceName wsdServiceName, String soapAction, String soapProtocol,
                            boolean inboundTransport, boolean transportOrAddressing, boolean checkValue, boolean consumer)
    {
        this.wsdServiceName = wsdServiceName;
        this.soapAction = soapAction;
        this.soapProtocol = soapProtocol;
        this.inboundTransport = inboundTransport;
        this.transportOrAddressing = transportOrAddressing;
        this.checkValue = checkValue;
        this.consumer = consumer;
    }

    /** The qualified name of the first element in the SOAP body; null when there is none. */
    public abstract QName getFirstElementName();

    public WSDServiceName getWSDServiceName()
    {
        return wsdServiceName;
    }

    public String getSoapAction()
    {
        return soapAction;
    }

    public String getSoapProtocol()
    {
        return soapProtocol;
    }

    public boolean isInboundTransport()
    {
        return inboundTransport;
    }

    public boolean isTransportOrAddressing()
    {
        return transportOrAddressing;
    }

    public boolean isCheckValue()
    {
        return checkValue;
    }

    public boolean isConsumer()
    {
        return consumer;
    }
}
