package com.wm.app.b2b.server.lic;

/************************************************************************
 * Thrown whenever an operation that an object does not support
 * is attempted on it
 */
public class OperationNotSupportedException extends Exception {}
