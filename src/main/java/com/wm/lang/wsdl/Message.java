package com.wm.lang.wsdl;

/**
 * Message.
 */
public class Message {
}
