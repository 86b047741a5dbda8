package com.wm.lang.wsdl;

/**
 * Port.
 */
public class Port {
}
