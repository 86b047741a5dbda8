package com.wm.app.b2b.ws.wsdl.resources;

/**
 * WSD error messages.
 */
public class WSDTranslatorMessageBundle_en extends WSDTranslatorMessageBundle {
}
