/*
 * Holds the recovery state of one XA transaction: its xid, an append-only history of global status
 * codes, a list of resource names, one status history per resource name, and an optional
 * resolution error. Status setters append each code as a decimal string, and status getters parse
 * the newest entry back, returning -1 when there is none. getAsData and setFromData convert the
 * record to and from an IData under the KEY_ constants, and the IData constructor rebuilds a
 * record that way. addXAResource creates no status log, and setResourceTXStatus adds no name to
 * the resource list.
 */
package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Vector;

public class XATransactionRecord implements IDataPortable
{
    public static final String KEY_XID                   = "XID";
    public static final String KEY_GBL_TX_STATUS         = "GBL_TX_STATUS";
    public static final String KEY_RESOURCE_TX_STATUS    = "RES_TX_STATUS";
    public static final String KEY_XARESOURCES           = "XARESOURCES";
    public static final String KEY_XARESOLUTION_ERROR    = "XARESERROR";
    public static final String KEY_XARESOURCES_LOG       = "XARESLOG";
    
    private String _xid;
    private Vector _glbTxLog; 
    private Vector _resourceList;  // list of names XAResources registered for this transaction
    /**
     * Maps a resource name to a Vector of status strings. It starts non-null, unlike the other
     * collections, but setFromData replaces it with whatever map the IData holds.
     */
    private HashMap _resourceTxLogs = new HashMap(3); // status of transaction for each registered resource
    private String _xaResolutionError;

    public XATransactionRecord () 
    {
    	
    }
    
    XATransactionRecord (String xid)
    {
    	this._xid = xid;
    }
    
    public XATransactionRecord (IData record)
    {
        setFromData (record);
    }

    public String getXid ()
    {
        return _xid;
    }

    public int getGlobalTXStatus ()
    {
        // -1 means no usable status: a null log, an empty log (lastElement throws, caught below),
        // or an empty or non-numeric newest entry. Example: after setGlobalTXStatus(3) then
        // setGlobalTXStatus(5), the log is ["3","5"] and this returns 5.
        int lastTxStatus = -1;
        if (_glbTxLog != null)
        {
            try 
            {
                String status = (String) _glbTxLog.lastElement();
                if (status != null && status.length() > 0) lastTxStatus = Integer.parseInt(status);
            }
            catch (Throwable e) { /* status stays -1 */ }
        }
        return lastTxStatus;
    }

    public void setGlobalTXStatus (int status)
    {
    	// The log is created on the first status, so getGlobalTXLog returns null until then.
    	if (_glbTxLog == null) _glbTxLog = new Vector();
    	String statStr = String.valueOf(status);
    	_glbTxLog.add(statStr);
    }  

    public Vector getGlobalTXLog ()
    {
        return _glbTxLog;
    }

    public int getResourceTXStatus (String xaresource)
    {
    	int lastTxStatus = -1; // uninitialized
        // Follows the same rule as getGlobalTXStatus, but on the named resource's log. A name
        // never given a status has a null log, so it yields -1.
        Vector resourceTxLog = getResourceTXLog (xaresource);
        if (resourceTxLog != null)
        {
            try 
            {
                String status = (String) resourceTxLog.lastElement();
                if (status != null && status.length() > 0) lastTxStatus = Integer.parseInt(status);
            }
            catch (Throwable e) { /* status stays -1 */ }
        }
        return lastTxStatus;
    }

    public void setResourceTXStatus (String xaresource, int status)
    {
    	Vector resourceTxLog = getResourceTXLog (xaresource);
    	if (resourceTxLog == null) resourceTxLog = new Vector();
    	String statStr = String.valueOf(status);
    	resourceTxLog.add(statStr);
    	// The put only matters when the log was just created. An existing Vector was already
    	// changed in place through the map.
    	setResourceTXLog(xaresource, resourceTxLog);
    }

    protected Vector getResourceTXLog (String xaresource)
    {
        return (Vector)_resourceTxLogs.get(xaresource);
    }

    protected void setResourceTXLog (String xaresource, Vector log)
    {
        _resourceTxLogs.put (xaresource, log);
    }

    public void setResolutionError(String error)
    {
        this._xaResolutionError = error;
    }
    
    public String getResolutionError()
    {
        return this._xaResolutionError;
    }
    
    public HashMap getParticipatingResources ()
    {
    	// Returns the live map, so a caller's changes alter this record and what getAsData emits.
    	return _resourceTxLogs;
    }

    public Vector getXAResourceList ()
    {
    	return _resourceList;
    }
    
    public void addXAResource (String resource)
    {
    	if (_resourceList == null) _resourceList = new Vector();
    	_resourceList.add(resource);
    }
    
	public IData getAsData() 
	{
		// The field objects themselves go to IDataFactory.create, keyed by the same constants that
		// setFromData reads back.
		Object[][] o = {
			{KEY_XID, _xid}, 
			{KEY_XARESOURCES, _resourceList},
			{KEY_GBL_TX_STATUS, _glbTxLog},
			{KEY_XARESOURCES_LOG, _resourceTxLogs},
			{KEY_XARESOLUTION_ERROR, this._xaResolutionError}
		};
		return IDataFactory.create(o);
	}

	public void setFromData(IData data) 
	{
        if (data == null) return;
        IDataCursor cr = data.getCursor();
        // Each key is applied only if present, so absent keys leave the current field unchanged.
        // The casts throw ClassCastException if a stored value has another type.
        if (cr.first(KEY_XID))
        {
        	_xid = IDataUtil.getString(cr, KEY_XID);
        }
        if (cr.first(KEY_XARESOURCES))
        {
        	_resourceList = (Vector) cr.getValue();
        }
        if (cr.first(KEY_XARESOURCES_LOG))
        {
        	_resourceTxLogs = (HashMap) cr.getValue();
        }
        if (cr.first(KEY_GBL_TX_STATUS))
        {
        	_glbTxLog = (Vector) cr.getValue();
        }
        if (cr.first(KEY_XARESOLUTION_ERROR))
        {
            _xaResolutionError = IDataUtil.getString(cr, KEY_XARESOLUTION_ERROR);
        }
        // Releases the cursor once all keys have been read.
        cr.destroy();
	}
}
