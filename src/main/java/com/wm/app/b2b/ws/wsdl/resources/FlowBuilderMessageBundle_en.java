package com.wm.app.b2b.ws.wsdl.resources;

/**
 * FlowBuilder error messages.
 */
public class FlowBuilderMessageBundle_en extends FlowBuilderMessageBundle {
}
