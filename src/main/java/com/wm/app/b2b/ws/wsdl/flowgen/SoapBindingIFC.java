package com.wm.app.b2b.ws.wsdl.flowgen;

public interface SoapBindingIFC {
}
