/*
 * Exposes an email listener's settings as a monitored port object. The static factory gathers
 * display text from the message bundle, takes the port status from the given properties and uses
 * the current time, then hands these to the ISPort constructor. Each getter reads one named entry
 * from the port's current properties through getEMailListenerProps. It casts that entry to String
 * and converts it to the needed type, so values reflect the properties at call time, not at
 * creation.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

public class EMailPort extends ISPort
{
    /**
     * Builds the port from its system name, owning package, property set and version text. The
     * system name also serves as the display name, and lastStatusChange is set to the creation
     * time.
     */
    public static EMailPort create(String systemName, String packageName, IData portProps, String vendorMajorMinor) throws ISMException
    {
        ListenerAdmin.getListener(systemName);
        MessageKey displayName=new MessageKey(systemName);
        MessageKey objectDescription=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_EMAIL_LISTENER),ISMExceptionBundle.IS_EMAIL_LISTENER);
        MessageKey contactInfo=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),ISMExceptionBundle.CONTACT_LOCATION);
        getPortLocation(portProps);
        MessageKey implementationVendor=new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),ISMExceptionBundle.IMPL_VENDOR);
        MessageKey implementationVersion=new MessageKey(vendorMajorMinor);
        MessageKey objectStatus=ISPort.getPortStatus(portProps);
        long lastStatusChange=System.currentTimeMillis();
        return new EMailPort(systemName, displayName, objectDescription, contactInfo, implementationVendor, implementationVersion, objectStatus, lastStatusChange,packageName);
    }

    EMailPort(String systemName, MessageKey displayName, 
            MessageKey objectDescription, MessageKey contactInfo,
            MessageKey implementationVendor, 
            MessageKey implementationVersion,
            MessageKey objectStatus, 
            long lastStatusChange,
            String packageName)
    {
        super(systemName, displayName, objectDescription, contactInfo, implementationVendor,implementationVersion,objectStatus,lastStatusChange,packageName);
    }

    /**
     * Looks up one property by key in the port's property set and returns its raw value. The lock
     * is on this object, so concurrent getters on the same port take turns. An absent key raises
     * InexistentPortException carrying the system name, so every public getter below fails the
     * same way when its entry is missing.
     */
    synchronized Object getEMailListenerProps(String propName) throws InexistentPortException, ResourceAccessException, ISMException
    {
        Values v = getPort().getProperties();
        IDataCursor idc = v.getIData().getCursor();
        // first positions the cursor on the first entry with this key; if the key is repeated,
        // only that first value is returned.
        boolean found = idc.first(propName);
        if (found)
        {
            Object ret = idc.getValue();
            idc.destroy();
            return ret;
        }
        throw new InexistentPortException(gSystemName);
    }
    public String getEMailServerHost() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return (String)getEMailListenerProps("host");
    }

    public int getEMailServerPort() throws InexistentPortException, ResourceAccessException, ISMException
    {
        // A stored value that is not a number makes Integer.parseInt throw NumberFormatException.
        // The value -1 stands for the default port, chosen by server type: port "-1" with type
        // "imap" gives 143, while type "pop3" or any other type gives 110.
        int port = Integer.parseInt((String)getEMailListenerProps("port"));
        if (port == -1)
        {
            if ("IMAP".equalsIgnoreCase(getEMailServerType()))
                return 143;
            else
                return 110;
        }
        return port;
    }

    public String getEMailServerType() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return (String)getEMailListenerProps("type");
    }

    public String getEMailServerUser() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return (String)getEMailListenerProps("user");
    }

    public int getCheckInterval() throws InexistentPortException, ResourceAccessException, ISMException
    {
        // As with the port number, a non-numeric value throws NumberFormatException; the interval
        // is returned as stored, with no unit conversion.
        return Integer.parseInt((String)getEMailListenerProps("interval"));
    }

    public boolean getLogoutAfterEachCheck()
            throws InexistentPortException, ResourceAccessException, ISMException
    {
        // Boolean.parseBoolean is true only for text equal to "true" ignoring case, so "yes", "1"
        // or a null value all give false; the other boolean getters follow the same rule.
        return Boolean.parseBoolean((String) getEMailListenerProps("logout"));
    }

    public String getRunAs() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return (String)getEMailListenerProps("runuser");
    }
    
    public boolean getRequiresAuth() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return Boolean.parseBoolean((String)getEMailListenerProps("authorize"));
    }
    
    public LString getGlobalService() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return new LString((String)getEMailListenerProps("gservice"));
    }
    
    public LString getDefaultService() throws InexistentPortException, ResourceAccessException, ISMException
    {
        String dService = ((String)getEMailListenerProps("dservice"));
        return new LString(dService);
    }
    
    public int getNumThreads() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return Integer.parseInt((String)getEMailListenerProps("num_threads"));
    }
    
    public boolean getDeleteValidMsg() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return Boolean.parseBoolean((String) getEMailListenerProps("remove"));
    }
    
    public boolean getDeleteInvalidMsg() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return Boolean.parseBoolean((String) getEMailListenerProps("bad_remove"));
    }
    
    public boolean getSendReplyEmailOnError() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return Boolean.parseBoolean((String) getEMailListenerProps("replyonerr"));
    }
    
    public boolean getSendReplyEmailWithOutput() throws InexistentPortException, ResourceAccessException, ISMException
    {
        return Boolean.parseBoolean((String) getEMailListenerProps("reply"));
    }
    
}
