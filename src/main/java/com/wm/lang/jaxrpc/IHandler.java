package com.wm.lang.jaxrpc;

/**
 * IHandler.
 */
public interface IHandler {
}
