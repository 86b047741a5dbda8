package com.wm.lang.wsdl;

/**
 * MEPType.
 */
public class MEPType {
}
