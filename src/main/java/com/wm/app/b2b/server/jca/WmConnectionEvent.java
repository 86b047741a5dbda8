/*
 * Carries a connection event that can also ask the pool's listener to reset the whole pool instead
 * of dropping one connection. A reset request holds only when the event carries an exception.
 */
package com.wm.app.b2b.server.jca;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;

public class WmConnectionEvent extends ConnectionEvent
{
    private boolean _resetPool;

    public WmConnectionEvent(ManagedConnection mc, int eventType)
    {
    	super(mc, eventType);
    	
    	setIsPoolReset(false);
    }
    
    public WmConnectionEvent(ManagedConnection mc, int eventType, 
    						 Exception e, boolean resetPool)
    {
    	super(mc, eventType, e);
    	
    	setIsPoolReset(resetPool);
    }

    public void setIsPoolReset(boolean resetPool)
    {
    	// A reset flag without an exception is forced to false, so the two-argument constructor
    	// never produces a pool-reset event.
    	if (getException() == null)
    	{
    		resetPool = false;
    	}
		_resetPool = resetPool;
    }
    
    public boolean isPoolReset()
    {
    	return _resetPool;
    }
}
