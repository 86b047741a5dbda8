/*
 * Wraps a live HTTP server listener as a monitored port. create reads the key, package and status
 * directly from the listener object rather than from a property set, fills the descriptive text
 * from the message bundle, and builds the port. getType later classifies the listener from its
 * current properties.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.util.Values;

/**
 * Title:        HTTPPort
 * Description:  This isn't an operation or a service, it's a proxy class for an HTTP Port
 */
public class HTTPPort extends ISPort
{

    /**
     * The listener key becomes both the system name and the display name, and smVM is stored as
     * the implementation version.
     */
    static HTTPPort create(ServerListenerIf port, String smVM) 
    {
        String systemName=port.getKey();
        MessageKey displayName=new MessageKey(systemName);
        MessageKey objectDescription=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_HTTP_LISTENER),ISMExceptionBundle.IS_HTTP_LISTENER);
        MessageKey contactInfo=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),ISMExceptionBundle.CONTACT_LOCATION);
        getPortLocation(port);
        MessageKey implementationVendor=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),ISMExceptionBundle.IMPL_VENDOR);
        MessageKey implementationVersion=new MessageKey(smVM);
        MessageKey objectStatus=getPortStatus(port);
        long lastStatusChange=System.currentTimeMillis();
        String packageName=port.getPackage();
        return new HTTPPort(systemName, displayName, objectDescription, contactInfo, implementationVendor, implementationVersion, objectStatus, lastStatusChange,packageName );
    }
    
    HTTPPort(String systemName, MessageKey displayName, 
             MessageKey objectDescription, MessageKey contactInfo, 
             MessageKey implementationVendor, MessageKey implementationVersion, 
             MessageKey objectStatus, long lastStatusChange,
             String packageName)
    {
        super(systemName, displayName, objectDescription, contactInfo, 
              implementationVendor,implementationVersion,objectStatus,lastStatusChange,packageName);
    }
    
    
    /**
     * Maps the listenerType property to a localized label: "proxy" in any case gives the proxy
     * label, and "loadbal" gives the load-balancing label. Any other value, a missing key or
     * missing properties falls through to the regular HTTP label. Comparing with the literal first
     * keeps a null type on that path.
     */
    public LString getType() throws ISMException
    {
        	 
        Values portProps=this.getPort().getProperties();
        if(portProps!=null)
        {
            String isType=portProps.getString("listenerType");
            if("proxy".equalsIgnoreCase(isType))
                return new LString(Util.getStringFromBundle(ISMExceptionBundle.PROXY_HTTP));
            else if("loadbal".equalsIgnoreCase(isType))
                return new LString(Util.getStringFromBundle(ISMExceptionBundle.LOADBAL_HTTP));
        }
        
        // default case
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.REGULAR_HTTP));
    }
    
}
