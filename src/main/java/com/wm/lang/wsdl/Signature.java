package com.wm.lang.wsdl;

/**
 * Signature.
 */
public class Signature {
}
