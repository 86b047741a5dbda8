/*
 * Represents an FTP listener as a monitored port. The static factory fills in the description,
 * contact and vendor text from the message bundle and takes the status from the supplied
 * properties. It stamps the current time as the last status change, then passes everything to the
 * ISPort constructor. The class adds no behaviour of its own beyond what ISPort provides.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;

public class FTPPort extends ISPort
{
    public static FTPPort create(String systemName, String packageName, IData portProps, String vendorMajorMinor) throws ISMException
    {
        ListenerAdmin.getListener(systemName);
        MessageKey displayName=new MessageKey(systemName);
        MessageKey objectDescription=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_FTP_LISTENER),ISMExceptionBundle.IS_FTP_LISTENER);
        MessageKey contactInfo=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),ISMExceptionBundle.CONTACT_LOCATION);
        getPortLocation(portProps);
        MessageKey implementationVendor=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),ISMExceptionBundle.IMPL_VENDOR);
        MessageKey implementationVersion=new MessageKey(vendorMajorMinor);
        MessageKey objectStatus=ISPort.getPortStatus(portProps);
        long lastStatusChange=System.currentTimeMillis();
        return new FTPPort(systemName, displayName, objectDescription, contactInfo, implementationVendor, implementationVersion, objectStatus, lastStatusChange,packageName);
    }

    /**
     * Package-private, so code outside this package goes through create, where the system name is
     * also used as the display name.
     */
    FTPPort(String systemName, MessageKey displayName,
            MessageKey objectDescription, MessageKey contactInfo,
            MessageKey implementationVendor,MessageKey implementationVersion,
            MessageKey objectStatus, long lastStatusChange, String packageName)
    {
        super(systemName, displayName, objectDescription, contactInfo, 
              implementationVendor,implementationVersion,objectStatus,lastStatusChange,packageName);
    }
    
    
}
