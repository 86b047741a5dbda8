/*
 * Sample subscriber that prints the source, timing, server, audit-schema, context-ID and error
 * details of each ISServiceErrorEvent to System.out and counts the calls in gHits. The count is
 * printed before each event is processed and is returned by getHits.
 */
package com.wm.app.b2b.server.mon.event;

/**
 * Sample Usage of ISServiceErrorEvent Subscriber Class.
 * Prints event fields to System.out for all events received
 *
 */
public class SampleServiceErrorEventSubscriber implements ISEventSubscriber {

    /**
     * Incremented after the try/catch, so every call counts, including events that fail the cast
     * or throw partway through.
     */
    int gHits = 0;

    /**
     * Prints event data to System.out
     */
    @Override
    public void processEvent(ISEvent ise) {
    	// Shows the count before this event is added, so the first event prints 0.
    	System.out.println("Processing event for ServiceException " + gHits);
    	try {       
            ISServiceErrorEvent evt = (ISServiceErrorEvent)ise;
            System.out.println("Source of event: " + evt.getSource());
            System.out.println("Time of occurence of event: " + evt.getWhen());
            System.out.println("Time of occurence of audit event: " + evt.getTimestamp());
            System.out.println("Event type: " + evt.getEventType());
            System.out.println("Server ID: " + evt.getServerID());
            System.out.println("Schema type: " + evt.getAuditSchema());
            System.out.println("Schema version: " + evt.getSchemaVersion());
            System.out.println("Root Context ID: " + evt.getRootContextID());
            System.out.println("Parent Context ID: " + evt.getParentContextID());
            System.out.println("Context ID: " + evt.getContextID());
            // A null service throws NullPointerException on toString, which skips the message and
            // stack-trace lines.
            System.out.println("Error Service Name " + evt.getService().toString());
            System.out.println("Error Message " + evt.getExceptionMessage());
            System.out.println("Error Stack Trace " + evt.getErrorDump());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        gHits++;
    }

    public int getHits() {
    	return gHits;
    }

}
