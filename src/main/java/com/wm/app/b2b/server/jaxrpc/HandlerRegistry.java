/*
 * Keeps handler chains per port QName in one static map that all instances share. Handler chains
 * are read with getHandlerChain and replaced with setHandlerChain.
 */
package com.wm.app.b2b.server.jaxrpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

public class HandlerRegistry
    implements javax.xml.rpc.handler.HandlerRegistry {

   /**
    * Created lazily by the first constructor and kept for later instances; maps a port QName to
    * its List of handler entries.
    */
   private static HashMap _handlerChains = null;
   private static final boolean JAXRPCHandlerTest = false;

   public HandlerRegistry() {

       if (_handlerChains == null)
          _handlerChains = new HashMap();
        
        // Only for Handler Test
        if (JAXRPCHandlerTest == true) {
        HandlerInfo info = null;
        try {
            info = new HandlerInfo();
            info.setHandlerClass(Class.forName("com.wm.app.b2b.server.jaxrpc.TestHandler"));
            info.setHeaders(new QName[] {
                            new QName("http://www.mail-sample.example/inbox", "postmark", "EXP"),
                            new QName("", "tStamp", ""),
                            new QName("http://audit-sample.example/tracker", "keyCode", "AUDIT")
                          });

            HashMap config = new HashMap();
            config.put("initKey", "Some important info");
            info.setHandlerConfig(config);

            QName portname = new QName("soap", "default", "");
            List handlerchain = new ArrayList();
            handlerchain.add(info);

            setHandlerChain(portname, handlerchain);
        }
        catch (Exception ex) {
            System.out.println("Exception occurred while seeding Handler Info objects" +
                               " for JAX-RPC Handler test.");
            ex.printStackTrace();
        }
        }
        // Test code ends here
    }

    public List getHandlerChain(QName portname) {
        // Only the constructor assigns the map, so it is null only while no instance has been
        // built.
        if (null == _handlerChains) {
            return null;
        }

        List l = (List)_handlerChains.get(portname);
        // An unknown port gives a new empty list that is stored, so adding to it configures
        // the registry.
        if (l == null) {
            l = new ArrayList();
            _handlerChains.put(portname, l);
        }

        return l;
    }


    /**
     * Replaces any stored list, including one already returned by getHandlerChain, so changes to
     * that old list no longer reach the registry. Before any instance exists, the call is silently
     * ignored.
     */
    public void setHandlerChain(QName portname, List handlerchain) {
        if (null != _handlerChains) {
            _handlerChains.put(portname, handlerchain);
        }
    }

}//end of class
