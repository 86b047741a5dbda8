/*
 * Helpers for database-backed reliable-messaging beans: objects become Java-serialised byte
 * streams for storing, are read back from result set columns, and statements, result sets and
 * connections are released to the ISInternal pool. Connections come from the
 * PersistentStorageManager given at construction.
 */
package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.util.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.axis2.AxisFault;

public class PersistentBeanMgr {

	PersistentStorageManager pmgr=null;
	
	public PersistentBeanMgr(PersistentStorageManager pmgr) {
		this.pmgr=pmgr;
	}
	
	public Connection getDbConnection()
	{
		return pmgr.getDbConnection();
	}
	
	protected Object getObject(ResultSet rs, String field) throws Exception{
		
		// A null stream, as for an SQL NULL column, yields null rather than an error; otherwise
		// the column bytes are read as one serialised object.
		InputStream bs = rs.getBinaryStream(field);
		if(bs==null)
			return null;

		ObjectInputStream objInStream = new ObjectInputStream(bs);
        return objInStream.readObject();
	}
	
	protected ByteArrayInputStream serialize(Object obj) throws Exception{
		
		// Store a copy of the fault built only from its basic properties
		if(obj instanceof AxisFault) {
			AxisFault fault = (AxisFault)obj;
			// The copy keeps message, reason, action, code, node URI and stack trace; anything
			// else on the original fault, such as its cause, is not stored.
			AxisFault safeFault = new AxisFault(fault.getMessage());
			safeFault.addReason(fault.getReason());
			safeFault.setFaultAction(fault.getFaultAction());
			safeFault.setFaultCode(fault.getFaultCode());
			safeFault.setNodeURI(fault.getNodeURI());
			safeFault.setStackTrace(fault.getStackTrace());
	        obj = safeFault;			
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos=new ObjectOutputStream(baos);
		oos.writeObject(obj);
		// Closing flushes the object stream, so the byte array taken next holds the whole object.
		oos.close();
		
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	public static void close(Statement stmt)
	{
	    DBUtil.close(stmt);
	}
	
	public static void removeConnection(Statement stmt,Connection con)
	{
	    removeConnection(null, stmt, con);
	}
	
	public static void close(ResultSet rs)
	{
	    DBUtil.close(rs);
	}
	
	/**
	 * releases the Database resources
	 * @param rs 
	 * @param stmt
	 * @param con
	 */
	public static void removeConnection(ResultSet rs, Statement stmt,Connection con){
		
		close(rs);
		close(stmt);
		try {
            // The connection goes back to the pool only when a pool manager exists; errors are
            // logged, not thrown, so cleanup never fails the caller.
            if(JDBCConnectionManager.getConnPoolMgr() != null) {
                DBUtil.removeConnection(JDBCConnectionManager.getConnPool("ISInternal"), con);
            }
        } catch (Exception e) {
            Server.logError(e);
        }
	}
	
	protected void releaseConnection(Connection con){
        try {
            if(JDBCConnectionManager.getConnPoolMgr() != null) {
                DBUtil.removeConnection(JDBCConnectionManager.getConnPool("ISInternal"), con);
            }
        } catch (Exception e) {
            // Unlike removeConnection, this closes no statement or result set and only prints a
            // failure instead of logging it.
            e.printStackTrace();
        }
	}

}
