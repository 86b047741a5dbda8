package com.wm.app.b2b.server.jaxrpc;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * HandlerInfo provides information on a handler. An instance of
 * this class is passed to the init method of the handler. The
 * information contained in this class is sufficient for a handler
 * to process messages but not enough to model the handler itself.
 * For example, this class does not include the endpoints for
 * which this handler is deployed.
 *
 * @see Handler
 */
public class HandlerInfo extends javax.xml.rpc.handler.HandlerInfo {

	/**
	 * Default constructor.
	 */
	public HandlerInfo() {
    }
    
    
    /**
     * Constructor.
     * @param handlerClass <code>Class</code> object representing the
     *		  JAX-RPC handler class.
     * @param config <code>Map</code> object containing the initialization 
     *        parameters for the JAX-RPC handler.
     * @param headers <code>QName</code> array representing the SOAP headers
     *        as defined by individual JAX-RPC handlers<br> 	
     */
    public HandlerInfo(Class handlerClass, Map config, QName[] headers) {
        super(handlerClass, config, headers);
    }    
}
