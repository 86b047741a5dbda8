package com.wm.app.b2b.server.jaxrpc;

import javax.xml.namespace.QName;

/**
 * Wrapper class for <code>javax.xml.rpc.handler.GenericHandler</code>.
 * 
 */ 
public class GenericHandler extends javax.xml.rpc.handler.GenericHandler {

        /**
           Names of the headers processed by handler
        */
        private QName[] _headernames = new QName[0];

        /**
           HandlerInfo object
        */
        private HandlerInfo _info = null;

        /*
         * Initializes the handler.
         *
         * @see javax.xml.rpc.handler.Handler#init(javax.xml.rpc.handler.HandlerInfo)
         */
        public void init(javax.xml.rpc.handler.HandlerInfo info) {
                // The cast assumes init receives this package's HandlerInfo; any other HandlerInfo
                // throws ClassCastException.
                _info = (HandlerInfo) info;
                // Stores the header names reported by the handler info; getHeaders returns them as
                // is.
                _headernames = _info.getHeaders();
        }

        /*
         * Get the header blocks processed by this handler.
         *
         * @see javax.xml.rpc.handler.GenericHandler#getHeaders()
         */        
        public QName[] getHeaders() {
                return _headernames;    // Return _header QNames
        }

        /*
         * Handle inbound JAX-RPC request message.
         *
         * @return Default - true
         */
        public boolean handleRequest(javax.xml.rpc.handler.MessageContext context) {
                // Always returning true lets processing move on to the next handler in the chain.
                return true;
        }        
        
        
        /*
         * Handle inbound JAX-RPC response message.
         *
         * @return Default - true
         */
        public boolean handleResponse(javax.xml.rpc.handler.MessageContext context) {
                return true;
        }

        
        /*
         * Handle inbound JAX-RPC fault message.
         *
         * @return Default - true
         */        
        public boolean handleFault(javax.xml.rpc.handler.MessageContext context) {
                // Always returning true lets fault processing move on to the next handler.
                return true;
        }


}
