/*
 * Sample subscriber that prints the common audit fields and the WSDL-specific fields (service
 * name, interface definition and schema with their URLs, invocation protocol and URL) of each
 * ISWsdlEvent to System.out. It keeps no state and counts nothing.
 */
package com.wm.app.b2b.server.mon.event;

public class SampleWSDLEventSubscriber implements ISEventSubscriber {
	 @Override
	 public void processEvent(ISEvent ise) {
	        try {
	            // An event of another type throws ClassCastException here and nothing is printed
	            // for it; the catch below prints the stack trace.
	            ISWsdlEvent evt = (ISWsdlEvent)ise;
	            System.out.println("Source of WSDL event: " + evt.getSource());
	            System.out.println("Time of occurence of event: " + evt.getWhen());
	            System.out.println("Time of occurence of audit event: " + evt.getTimestamp());
	            System.out.println("Event type: " + evt.getEventType());
	            System.out.println("Server ID: " + evt.getServerID());
	            System.out.println("Schema type: " + evt.getAuditSchema());
	            System.out.println("Schema version: " + evt.getSchemaVersion());
	            System.out.println("Root Context ID: " + evt.getRootContextID());
	            System.out.println("Parent Context ID: " + evt.getParentContextID());
	            System.out.println("Context ID: " + evt.getContextID());
	            System.out.println("WSDL Service Name " + evt.getServiceName());
	            System.out.println("WSDL Interface Def " + evt.getInterfaceDefinition());
	            System.out.println("WSDL Interface Def URL " + evt.getInterfaceDefinitionUrl());
	            System.out.println("WSDL Interface Schm " + evt.getInterfaceSchema());
	            System.out.println("WSDL Interface Schm URL " + evt.getInterfaceSchemaUrl());
	            System.out.println("WSDL Invocation Protocol " + evt.getInvocationProtocol());
	            System.out.println("WSDL Invocation URL " + evt.getInvocationUrl());
	        }
	        catch (Exception e) {
	            // An exception from any getter ends the output at that line; earlier lines have
	            // already printed.
	            e.printStackTrace();
	        }
	    }
}
