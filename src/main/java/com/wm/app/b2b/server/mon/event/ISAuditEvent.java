/*
 * Base for audit events built from an IData payload, copying its context IDs, timestamp, schema
 * name and version, and server ID into fields read by getters.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

public abstract class ISAuditEvent extends ISEvent
{
	String gRootContextID;
	String gParentContextID;
	String gContextID;
	long   gTimestamp;
	String gAuditSchema;
	String gServerID;
	String gSchemaVersion;

	/**
	 * The implicit ISEvent() call stamps the current time and leaves the event ID null. A null
	 * payload, or any key missing from it, leaves that field null and the timestamp 0.
	 */
	public ISAuditEvent (IData payload)
	{
		if (payload != null) {
			IDataCursor idc = payload.getCursor ();
			if (idc.first("RootContextID"))
				gRootContextID = (String) idc.getValue();
			if (idc.first("ParentContextID"))
				gParentContextID = (String) idc.getValue();
			if (idc.first("ContextID"))
				gContextID = (String) idc.getValue();
			// AuditTimestamp must hold a Long and AuditSchemaVersion an Integer, or the casts
			// throw ClassCastException; the version is kept as text, e.g. 3 becomes "3".
			if (idc.first("AuditTimestamp"))
				gTimestamp = ((Long) idc.getValue()).longValue();
			if (idc.first("AuditSchemaName"))
				gAuditSchema = (String) idc.getValue();
			if (idc.first("AuditSchemaVersion"))
				gSchemaVersion = ((Integer) idc.getValue()).toString();
			if (idc.first("ServerID"))
				gServerID = (String) idc.getValue();
			
			
		}
	} 

	public String getRootContextID()
	{
		return gRootContextID;
	}

	public String getParentContextID()
	{
		return gParentContextID;
	}

	public String getContextID()
	{
		return gContextID;
	}
	public long getTimestamp()
	{
		return gTimestamp;
	}

	public String getAuditSchema()
	{
		return gAuditSchema;
	}

	public String getSchemaVersion()
	{
		return gSchemaVersion;
	}

	public String getServerID()
	{
		return gServerID;
	}
}
