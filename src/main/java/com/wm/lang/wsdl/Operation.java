package com.wm.lang.wsdl;

/**
 * Operation.
 */
public class Operation {
}
