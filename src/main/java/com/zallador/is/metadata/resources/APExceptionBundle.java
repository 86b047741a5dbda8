/*
 * Defines the messages used by APException and its subclasses. Each static Message field registers
 * an id and text in the shared MESSAGES list while the class initializes. getMessages hands that
 * list to the ExceptionBundle base.
 */
package com.zallador.is.metadata.resources;

import com.zallador.is.log.Message;
import com.zallador.is.log.MessageList;
import com.zallador.is.resources.ExceptionBundle;

public class APExceptionBundle extends ExceptionBundle
{
    
    /**
     * Must stay above the Message fields: static initializers run in textual order, so a later
     * declaration would leave MESSAGES null when addMessage first runs.
     */
    private static MessageList MESSAGES = new MessageList();
    
    public static final Message CANNOT_PUBLISH_DURING_LOAD = addMessage("ISS.0138.9113", "Cannot publish packages during load or unload");
    public static final Message OPERATION_ALREADY_IN_PROGRESS = addMessage("ISS.0138.9114", "Operation already in progress");
    public static final Message INSUFFICIENT_CONFIGURATION = addMessage("ISS.0138.9115", "Insufficient connection parameters set in configuration");
    public static final Message NO_STORE = addMessage("ISS.0138.9116", "No connection to metadata store");
    public static final Message CANT_CREATE_CTX = addMessage("ISS.0138.9117", "Could not create Session Context");
    public static final Message CANT_CLOSE_CONN = addMessage("ISS.0138.9118", "Could not close connection to registry");
    public static final Message CANT_CREATE_CFG = addMessage("ISS.0138.9119", "Could not create Configuration");
    public static final Message ASSET_LOCKED = addMessage("ISS.0138.9120", "Asset is locked: {0}");

    /**
     * Delegates to the shared list and returns the resulting Message, which the field initializers
     * store.
     */
    public static Message addMessage(String id, String text)
    {
        return MESSAGES.addMessage(id, text);
    }

    public MessageList getMessages()
    {
        return MESSAGES;
    }

}
