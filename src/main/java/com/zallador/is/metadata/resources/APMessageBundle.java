/*
 * Holds the log and status messages as a standard ListResourceBundle. Each static Message field
 * registers an id and its text in the shared MESSAGES list during class initialization.
 * getContents turns that list into the key/value table that ResourceBundle lookups read.
 * Placeholders such as {0} and {1} are MessageFormat slots, filled in index order when the message
 * is formatted. Registration happens in static initializers, so the list is complete once the
 * class has loaded, before any instance is asked for its contents.
 */
package com.zallador.is.metadata.resources;

import com.zallador.is.log.Message;
import com.zallador.is.log.MessageList;

import java.util.ListResourceBundle;

public class APMessageBundle extends ListResourceBundle
{
    
    /**
     * Must be declared before the Message fields, because static initializers run top to bottom
     * and addMessage would otherwise find MESSAGES still null.
     */
    private static MessageList MESSAGES = new MessageList();

    /**
     * Ids are grouped by topic in blocks, for example 0150 to 0153 for adapter data and 0500 to
     * 0512 for the API Portal. A new message should take an unused id within its block.
     */
    public static final Message ERROR_MSG = addMessage("ISS.0138.0001", "ERROR: {0}");
    public static final Message GENERAL_MSG = addMessage("ISS.0138.0002", "{0}");

    public static final Message PACKAGE_INIT = addMessage("ISS.0138.0050", "Asset Publisher package initializing");
    public static final Message PACKAGE_SHUTDOWN = addMessage("ISS.0138.0051", "Asset Publisher package shutting down");

    public static final Message NO_RECENT_EVENT = addMessage("ISS.0138.0100", "no recent event");
    
    public static final Message ADAPTER_DATA_ERROR = addMessage("ISS.0138.0150", "error retrieving adapter connection data: {0}");
    public static final Message DEFAULTING_TO_BASE_SERVICE = addMessage("ISS.0138.0151", "defaulting to base service");
    public static final Message DEFAULTING_TO_NS_SERVICE = addMessage("ISS.0138.0152", "defaulting to NS service");
    public static final Message UNKNOWN_NODE_TYPE = addMessage("ISS.0138.0153", "unknown node type {0}");
    
    public static final Message CONFIGURATION = addMessage("ISS.0138.0200", "Configuration");
    
    public static final Message ASSETS_RETRACTED = addMessage("ISS.0138.0250", "Assets retracted");
    public static final Message SETTINGS_CHANGED = addMessage("ISS.0138.0300", "Settings changed successfully.");
    public static final Message CONNECTION_TEST_FAILED = addMessage("ISS.0138.0350", "Test of CentraSite connection failed.");
    public static final Message CONNECTION_TEST_SUCCESS = addMessage("ISS.0138.0351", "Test of CentraSite connection was successful.");
    public static final Message PACKAGES_PUBLISHED = addMessage("ISS.0138.0400", "Packages published");
    
    public static final Message PUBLISH_INITIATED = addMessage("ISS.0138.0450", "Publish initiated for packages");

	/**
	 * Takes two arguments: {0} is the user and {1} the list of namespaces.
	 */
	public static final Message API_PORTAL_PUBLISH_INITIATED = addMessage("ISS.0138.0500", "REST Descriptor publish request initiated to API Portal with user {0} and following rest descriptor namespaces {1}");
	public static final Message API_PORTAL_SUCCESS = addMessage("ISS.0138.0501", "REST Descriptor with namespace {0} published successfully with Unique Identifier: {1}");
	public static final Message API_PORTAL_UDPATE_SUCCESS = addMessage("ISS.0138.0502", "REST Descriptor with namespace {0} updated successfully. This action overrode the previously published REST Descriptor");
	/**
	 * Uses three arguments in order: the namespace, the API identifier and the host.
	 */
	public static final Message API_PORTAL_UDPATE_ERROR = addMessage("ISS.0138.0503", "Unable to update the REST descriptor with namespace {0} because the API identifier {1} is invalid on host {2}. Integration Server will attempt to publish the specified REST descriptor again.");
	public static final Message API_PORTAL_UNKNOWN_HOST = addMessage("ISS.0138.0504", "Unable to publish REST descriptor(s) because the host {0} cannot be accessed");
	/**
	 * Three arguments: host, user and tenant, in that order.
	 */
	public static final Message API_PORTAL_INVALID_AUTH = addMessage("ISS.0138.0505", "The host {0} returned a 401 HTTP response code for user {1} and tenant {2}");
	public static final Message API_PORTAL_INVALID_SWAGGER = addMessage("ISS.0138.0506", "The host {0} failed to publish the REST API descriptor {1}.");
	/**
	 * Like the message above but with a third argument, {2}, for the returned status code.
	 */
	public static final Message API_PORTAL_PUBLISH_ERROR = addMessage("ISS.0138.0507", "The host {0} failed to publish the REST API descriptor {1} and returned the status code {2}.");
	public static final Message API_PORTAL_INVALID_NAMESPACE = addMessage("ISS.0138.0508", "The REST descriptor with namespace {0} is invalid");
	public static final Message API_PORTAL_INTERNAL_ERROR = addMessage("ISS.0138.0509", "Exception occured while publishing REST Descriptor - {0} with message {1}");
	public static final Message API_PORTAL_CONNECTION_ERROR = addMessage("ISS.0138.0510", "Unable to publish REST descriptor(s) because the host {0} cannot be accessed through SSL");
	public static final Message API_PORTAL_CNF_READ_ERROR = addMessage("ISS.0138.0511", "Exception occured during APIPortal Identifier read operation for REST API descriptor {0}");
	public static final Message API_PORTAL_CNF_WRITE_ERROR = addMessage("ISS.0138.0512", "Exception occured during APIPortal Identifier write operation for REST API descriptor {0}");
    
    /**
     * Delegates to the shared list and returns the created Message for the field initializers.
     */
    public static Message addMessage(final String id, final String text) {
        return MESSAGES.addMessage(id, text);
    }

    @Override
    public Object[][] getContents()
    {
        // ListResourceBundle reads this table lazily on first lookup and keeps it. Messages
        // registered after that may not be visible through a bundle instance that is already
        // loaded.
        return MESSAGES.toMessageContents();
    }
}
