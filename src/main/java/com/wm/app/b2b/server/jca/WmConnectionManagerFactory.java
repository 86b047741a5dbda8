/*
 * Builds and configures a connection manager in one call, then points its extra log output at
 * either a given writer or a named file. Both public overloads share the private create. When
 * supportTx is true it picks the XA manager with its own transaction manager, otherwise a plain
 * manager. In both cases setConfiguration runs before the log destination is set.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.jca.transactions.TransactionManagerProperties;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;

import java.io.PrintWriter;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class WmConnectionManagerFactory
	{
	public static ConnectionManager create(PrintWriter log,
										   boolean supportTx, 
										   ConnectionManagerProperties cmProperties, 
										   TransactionManagerProperties tmProperties, 
										   ManagedConnectionFactory factory,
										   Subject subject,
										   ConnectionRequestInfo cxRequestInfo)
		throws ResourceException
		{
		WmConnectionManager wcm = 
		  create(supportTx, 
				 cmProperties, 
				 tmProperties,
				 factory,
				 subject,
				 cxRequestInfo);
		
		// A null writer leaves the manager with no secondary log output.
		wcm.setLogWriter(log);
		
		return wcm;
		}
	
	public static ConnectionManager create(String logFile,
										   boolean supportTx, 
										   ConnectionManagerProperties cmProperties, 
										   TransactionManagerProperties tmProperties, 
										   ManagedConnectionFactory factory,
										   Subject subject,
										   ConnectionRequestInfo cxRequestInfo)
		throws ResourceException
		{
		WmConnectionManager wcm = 
		  create(supportTx, 
				 cmProperties, 
				 tmProperties,
				 factory,
				 subject,
				 cxRequestInfo);
		
		// The file is opened only after the pool is configured. If it cannot be opened, a
		// ResourceException is thrown and the configured manager is not returned.
		wcm.setLogFile(logFile);
		
		return wcm;
		}
	
	/**
	 * supportTx selects the XA manager, which gets a transaction manager with the given transaction
	 * properties; both kinds are configured the same way before being returned.
	 */
	private static WmConnectionManager create(boolean supportTx, 
											  ConnectionManagerProperties cmProperties, 
											  TransactionManagerProperties tmProperties, 
											  ManagedConnectionFactory factory,
											  Subject subject,
											  ConnectionRequestInfo cxRequestInfo)
		throws ResourceException
		{
		WmConnectionManager wcm = null;
		
		if (supportTx)
			{
			// The transaction manager is built from tmProperties and set before setConfiguration
			// creates the pool.
			wcm = new WmXAConnectionManager();
			((WmXAConnectionManager) wcm).setTransactionManager(new WmTransactionManager(tmProperties));
			}
		else
			{
			wcm = new WmConnectionManager();
			}
		
		// A configuration failure propagates as a ResourceException, so no partly configured
		// manager is returned.
		wcm.setConfiguration(cmProperties, factory, subject, cxRequestInfo);
		
		return wcm;
		}
	}
