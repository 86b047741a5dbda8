package com.wm.lang.wsdl;

/**
 * ISImportsResolver.
 */
public class ISImportsResolver {
}
