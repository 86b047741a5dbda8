package com.wm.app.b2b.server.mon.event;

/**
 * Sample Usage of ISShutdownEvent Subscriber Class.
 * Prints event fields to System.out for all events received. 
 *
 */
public class SampleShutdownEventSubscriber implements ISEventSubscriber {
  
    
    /**
	 * Called whenever an IS event was generated and this
	 * subscriber's filter matches the event.
	 * 
	 * @param ise IS Event
	 */
	@Override
	public void processEvent(ISEvent ise) {
	    try {
            ISShutdownEvent sse = (ISShutdownEvent)ise;
            System.out.println("Source of ISShutdownEvent: " + sse.getSource());
            // The label gives this value in minutes.
            System.out.println("Time (min) until shutdown of server: " + sse.getTimeToShutdown());
            System.out.println("Time of occurence of event: " + sse.getWhen());
            System.out.println("Event type: " + sse.getEventType());
        	}
        	catch (Exception e) {
            e.printStackTrace();
        	}
	}

}
