package com.wm.app.b2b.ws.wsdl.resources;

/**
 * WSDL comment messages.
 */
public class WSDLBundle_en extends WSDLBundle {
}
