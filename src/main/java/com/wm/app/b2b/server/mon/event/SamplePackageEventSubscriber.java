package com.wm.app.b2b.server.mon.event;

/**
 * Sample Usage of ISPackageEvent Subscriber Class. 
 * Prints event fields to System.out for all events received and accumulates the number of
 * events received.
 *
 */
public class SamplePackageEventSubscriber implements ISEventSubscriber {
	
	
    int gHits = 0;
    
    /**
     * Called whenever an IS event was generated and this
     * subscriber's filter matches the event.
     * 
     * @param ise IS Event
     */
    @Override
    public void processEvent(ISEvent ise) {
        try {
			// The checks run in order and print at most one line; an event that matches none
			// prints nothing but is still counted.
			ISPackageEvent ipe = (ISPackageEvent)ise;
 			if (ipe.isStarting()){
 				System.out.println("Package " + ipe.getName() + " is starting");
			}
			else if (ipe.isStopping()){
 				System.out.println("Package " + ipe.getName() + " is stopping");
			}
			else if (ipe.isOperational()){
 				System.out.println("Package " + ipe.getName() + " is operational");
			}
			else if (ipe.isReloaded()){
 				System.out.println("Package " + ipe.getName() + " has been reloaded");
			}
			else if (ipe.isFailed()){
 				System.out.println("Package " + ipe.getName() + " has failed");
			}
			else if (ipe.isRemoved()){
 				System.out.println("Package " + ipe.getName() + " was removed");
			}
            // This line is skipped when the cast or a getter throws, so such events are not
            // counted.
            gHits++;
        }
        catch (Exception e) {
           e.printStackTrace();
        }
    }
    
    public int getHits() {
        return gHits;
    }
}
