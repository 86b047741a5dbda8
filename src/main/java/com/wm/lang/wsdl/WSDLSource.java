package com.wm.lang.wsdl;

/**
 * WSDLSource.
 */
public class WSDLSource {
}
