package com.wm.app.b2b.server.audit.um;

import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSession;
import com.wm.util.JournalLogger;

/**
 * Implementation of the Universal Messaging nReconnectHandler interface.
 * <BR><BR>
 * <LI>When a connection is lost, "fail fast" mode is entered on the
 * associated handler; when it is re-established, "fail fast" mode is exited.
 * <BR><BR>
 * <LI>Reconnection attempts are always allowed.
 */
public class AuditUMReconnectHandler implements nReconnectHandler
{
    /**
     * The alias name is used only in log messages. State changes go through failFastHandler.
     */
    private String aliasName;
    private IQueueFailFastHandler failFastHandler;
    
    /**
     * Constructor for the reconnect handler. 
     *<BR><BR>
     * @param name The Audit Universal Messaging connection alias
     * @param failFastHandler The implementation of the "fail fast" 
     * interface notified when a session is disconnected and
     * when the session is reconnected.
     */
    public AuditUMReconnectHandler(String name, IQueueFailFastHandler failFastHandler)
    {
	aliasName = name;
	this.failFastHandler = failFastHandler;
    }
    
    
    /**
     * Method called to notify a session has disconnected from UM.
     *<BR><BR>
     * @param s The disconnected Universal Messaging session.
     */
    public void disconnected(nSession s) 
    {
	// A disconnect on any session of the alias switches the shared handler into fail-fast mode.
	// Repeated disconnects are ignored by its compareAndSet.
	JournalLogger.logDebugPlus(32, 95, new Object[] {aliasName});
	// This should put in into "fail fast" mode
	failFastHandler.enterFailFastMode();
    }

    /**
     * Method called to notify a session has re-connected from UM.
     *<BR><BR>
     * @param s The re-connected Universal Messaging session.
     */
    public void reconnected(nSession s) 
    {
	// A reconnect exits fail-fast mode. This can happen before or after the monitor thread does
	// so.
	JournalLogger.logDebugPlus(33, 95, new Object[] {aliasName});	
	// This should exit "fail fast" mode
	failFastHandler.exitFailFastMode();
    }


    /**
     * Returning true always lets the client library keep retrying the connection.
     */
    public boolean tryAgain(nSession s) {
	JournalLogger.logDebugPlus(36, 95, new Object[] {aliasName});
	return true;
    }
}
