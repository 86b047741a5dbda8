package com.wm.lang.wsdl;

/**
 * JavaxWSDLUtils.
 */
public class JavaxWSDLUtils {
}
