/*
 * Sample subscriber that reports cluster membership changes on System.out. processEvent casts each
 * event to ISClusterEvent, prints one message for the first state check that matches, and counts
 * handled events in gHits, which getHits returns.
 */
package com.wm.app.b2b.server.mon.event;

/**
 * Sample Usage of Cluster Event Subscriber Class. 
 *
 */
public class SampleClusterEventSubscriber implements ISEventSubscriber {
    
    /**
     * Incremented only after a message prints without an exception, so an event that fails the
     * cast or a getter is not counted.
     */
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
            // An event that is not an ISClusterEvent throws ClassCastException here; the catch
            // prints its stack trace and the event goes uncounted.
            ISClusterEvent ice = (ISClusterEvent)ise;
            
            if (ice.isCreated()) {
                System.out.println("*** Cluster was created, this server was the first to join");
            }
            else if (ice.isJoined()) {
                System.out.println("*** This server just joined a cluster");                
            }
            else if (ice.hasJoined() != null) {
                System.out.println("*** Server " + ice.hasJoined() + " has joined the cluster");
            }   
            else if (ice.hasLeft() != null) {
                System.out.println("*** Server " + ice.hasLeft() + " has left the cluster");
            }
            else if (ice.isFailed()) {
                System.out.println("*** The cluster is now not operational");
            }
            else {
                System.out.println("*** Unknown IS Cluster Event: " + ice.gMajor + '.'
                                   + ice.gMinor + ": " + ice.getName() + ": " + ice.getEventCode());
            }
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
