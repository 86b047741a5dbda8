/*
 * Sample subscriber that prints the fields of each ISServiceExceptionEvent it receives to
 * System.out, one line per field, and keeps no state. Any exception, including a
 * ClassCastException when the event is of another type, is caught and its stack trace printed;
 * lines printed before the failure stay on the output.
 */
package com.wm.app.b2b.server.mon.event;

/**
 * Sample Usage of ISServiceExceptionEvent Subscriber Class. 
 * Prints event fields to System.out for all events received.
 *
 */
public class SampleExceptionEventSubscriber implements ISEventSubscriber {

    /**
     * Prints event data to System.out
     */
    @Override
    public void processEvent(ISEvent ise) {
        try {
            ISServiceExceptionEvent sse = (ISServiceExceptionEvent)ise;
            System.out.println("Source of ISServiceExceptionEvent: " + sse.getSource());
            System.out.println("Time of occurence of event: " + sse.getWhen());
            System.out.println("Event type: " + sse.getEventType());
            System.out.println("Exception message: " + sse.getExceptionMessage());
            System.out.println("Exception in service: " + sse.getService());
            System.out.println("Exception dump: " + sse.getErrorDump());
            System.out.println("Occurred in session: " + sse.getSessionID());            
            System.out.println("Exception type: " + sse.getErrorType());            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
