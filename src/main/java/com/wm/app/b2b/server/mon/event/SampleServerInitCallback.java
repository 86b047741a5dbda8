package com.wm.app.b2b.server.mon.event;

/**
 * Sample Usage of Server Initialization Callback Hook. 
 *
 */
public class SampleServerInitCallback implements IServInit {
    
    
    
    /**
     * Called whenever the IS Server Initialization 
     * is complete.  
     * 
     */
    @Override
    public void ISisInitialized() {
        // This only prints a message; it runs once startup is done, so monitoring can begin after
        // it.
        System.out.println("The IS has started, and can be monitored starting now");
    }
    
}
