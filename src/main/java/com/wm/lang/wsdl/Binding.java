package com.wm.lang.wsdl;

/**
 * Binding.
 */
public class Binding {
}
