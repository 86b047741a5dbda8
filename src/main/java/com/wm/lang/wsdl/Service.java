package com.wm.lang.wsdl;

/**
 * Service.
 */
public class Service {
}
