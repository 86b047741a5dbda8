package com.wm.app.b2b.server.util.tspace;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationException;

import java.util.Vector;

/** T-Space management provides a way to temporarily
 *  store large amounts of information to memory and/or disk.  
 *  It provides a transparent interface to data, which may be stored in 
 *  either server memory or on disk, depending on the size of 
 *  the content object.  T-Space management handles the decision 
 *  as to where to store a given piece of content.  All services,
 *  regardless of their configuration, use the same interface for T-Space management.
 *  
 *  ReservationAgent_ServiceImpl provides an implementation for the package core. This 
 *  agent should be used only by the wM server.
 * @see ReservationAgent
 * @see ReservationProcessor
 */
public class ReservationAgent_ServiceImpl extends ReservationAgent
{
	/** Use ReservationAgent_ServiceImpl.register() to create an instance
	 * of ReservationAgent_ServiceImpl that registers itself with
	 * ReservationAgent.
	 *
	 */
    public static boolean register()
    {
	    // The returned flag is whatever ReservationAgent.register reports for this new instance.
	    return (ReservationAgent.register((ReservationAgent) 
		  new ReservationAgent_ServiceImpl()));
    }

    /** ReservationAgent_ServiceImpl no-op constructor
     */
    protected ReservationAgent_ServiceImpl()
    {
    }
    
    /**
     * Overrides method from ReservationAgent.
     * This method prepares the server to process instances of Reservation
     * by registering a new ReservationProcessor, adds the new processor to
     * the invoke chain.
     * @throws ReservationException
     */
    protected synchronized void init() throws ReservationException 
    {
		// init is synchronized and guarded so a second call cannot register a second
		// ReservationProcessor in the invoke chain.
		if ( initialized )
		{
			return;
		}
		
		// The base agent must be initialized before the processor is built, since the processor's
		// constructor looks up the current agent.
		super.init();

		// register a reservation processor
		InvokeManager invokeManager = InvokeManager.getDefault();
		invokeManager.registerProcessor(new ReservationProcessor());

    }
    
    // javadoc inherited
    public Reservation createReservation(long size) 
      throws ReservationException
    {
      	// A reservation made with no service on the call stack starts with no reference; inside a
      	// service it starts with one, which ReservationProcessor removes when the top service
      	// ends.
      	int refCount = 0;
      	
    	// get the invoke state
    	InvokeState state = InvokeState.getCurrentState();
		
		// determine if we are running as a standalone T-Space user or
		// in the context of a service
		int callStackSize = state.getCallStack().size();

		// if callStackSize is 0, there is no service on the call stack, so
		// the ref count is 0 for the new reservation;
		// else we add a reference now, we remove it via the 
		// ReservationProcessor
		refCount = callStackSize == 0 ? 0 : 1;
		Reservation reservation = super.createReservation(size, refCount);

		// The per-invoke list of soft references is kept in the invoke state under this key, which
		// ReservationProcessor reads back.
		Object obj = state.getPrivateData("tspaceResList");
		Vector list = null;
			
		// if we have a vector already, then we are creating another reservation
		if ( obj != null )
		{
			list = (Vector) obj;
		}
		else
		{
			// this is our first reservation, so create a new vector
			list = new Vector(1);
		}
			
		// Every reservation is recorded, even at ref count 0, so the processor can add and remove
		// references for it.
		list.add(reservation.getSoftReference());
		// Stored again on every call so the first call's new Vector becomes visible to later calls
		// and to the processor.
		state.setPrivateData("tspaceResList", list); 
				   	
		return reservation;
    }

  
}
