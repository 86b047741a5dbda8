/*
 * Models a socket-transport listener port as a managed ISPort. The static create method assembles
 * localized attributes from the bundle, derives the status from the listener properties, and
 * passes the package name through to ISPort.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;

/**
 * Represents a port managed by the socket transport
 */
public class SocketPort extends ISPort
{
    public static SocketPort create(String key, String pkg, IData props, String version) throws ISMException
    {    
        ListenerAdmin.getListener(key);

        // The listener key serves as both the system name and the key-less display name, so the
        // displayed text is the key itself in every locale.
        String systemname = key;
        MessageKey displayName = new MessageKey(systemname);

        MessageKey objectDescription = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_SOCKET_LISTENER),
                                                      ISMExceptionBundle.IS_SOCKET_LISTENER);

        MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
                                                ISMExceptionBundle.CONTACT_LOCATION);

        getPortLocation(props);

        MessageKey implementationVendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
                                                         ISMExceptionBundle.IMPL_VENDOR);

        // The version string is shown verbatim, with no bundle lookup.
        MessageKey implementationVersion = new MessageKey(version);

        // Status is taken from the listener props once, at creation.
        MessageKey objectStatus = getPortStatus(props);

        // Creation time is recorded as the last status change.
        long lastStatusChange = System.currentTimeMillis();

        return new SocketPort(systemname, displayName, objectDescription, contactInfo, implementationVendor,
                              implementationVersion, objectStatus, lastStatusChange, pkg);
    }

    SocketPort(String systemName, MessageKey displayName, MessageKey objectDescription, MessageKey contactInfo,
               MessageKey implementationVendor, MessageKey implementationVersion, MessageKey objectStatus,
                long lastStatusChange, String packageName)
    {
        super(systemName, displayName, objectDescription, contactInfo, implementationVendor,
                implementationVersion, objectStatus, lastStatusChange, packageName);
    }
}
