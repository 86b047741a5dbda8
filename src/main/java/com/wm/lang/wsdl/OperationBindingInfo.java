package com.wm.lang.wsdl;

/**
 * OperationBindingInfo.
 */
public class OperationBindingInfo {
}
