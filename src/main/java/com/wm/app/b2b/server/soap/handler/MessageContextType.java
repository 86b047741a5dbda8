/*
 * Kinds of message context used to pick a SOAP services implementation.
 */
package com.wm.app.b2b.server.soap.handler;

public enum MessageContextType {
    IS_MESSAGE_CONTEXT,AXIS2_MESSAGE_CONTEXT;
}
