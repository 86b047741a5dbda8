package com.wm.lang.jaxrpc;

/**
 * JAXHandlerRegistry.
 */
public class JAXHandlerRegistry {
}
