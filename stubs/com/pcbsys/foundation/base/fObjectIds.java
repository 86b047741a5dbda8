package com.pcbsys.foundation.base;

/**
 * Stand-in for the messaging foundation library's fObjectIds; only the character encoding of
 * string bodies is offered.
 */
public class fObjectIds {

    public static final String sc_StringEncoding = "UTF-8";
}
