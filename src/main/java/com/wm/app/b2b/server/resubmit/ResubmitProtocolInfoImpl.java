package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.util.Values;

/**
 * An implementation of ProtocolInfoIf for resubmission of services.
 * This Class will save protocol data associated with the service being
 * resubmitted as required, represented by the ProtocolInfoIf interface.
 * This class is instantiated by AuditSystemData while restoring the
 * invoke state for resubmission of a service; the protocol properties
 * read from the audit system data are kept in a Values member.
 **/
public class ResubmitProtocolInfoImpl implements ProtocolInfoIf
{
        /**
         * Holds the properties copied in by AuditSystemData.setProtocolProperties.
         */
        Values gProp;

        public ResubmitProtocolInfoImpl()
        {
                gProp = new Values();
        }

        public Object getProtocolProperty(String name)
        {
                return gProp.get(name);
        }

        public boolean setProtocolProperty(String name, String value)
        {
                // Forwards to the Object form, so both overloads share one store.
                return setProtocolProperty(name, (Object)value);
        }

        public boolean setProtocolProperty(String name, Object value)
        {
                gProp.put(name, value);
                // Always returns true.
                return true;
        }

        public String[] getProtocolPropertyList()
        {
                // When this object is the invoke state's protocol info, these names drive the
                // property loop in AuditSystemData.createSystemData.
                return gProp.getValueKeys();
        }

        public IData getResponseProtocolProperties()
        {
                // No response properties are ever provided.
                return null;
        }
}
