/*
 * Forwards namespace node create, update, delete, fetch and unlock requests to the server's
 * wm.server.ns services through Service.doInvoke, packing each request into a Values pipeline.
 * Saves and updates make the same encoding choice. Flow services are flattened by
 * valuesEncodeFlowSvcImpl into one Values holding the node fields, the flow tree under "flow" and
 * the signature under "svc_sig". Other nodes send their own getValues(). Delete and unlock address
 * a node by name only, and fetch reads the node back from the "node" output key.
 */
package com.wm.app.b2b.ws.ns;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class NSFacade {
    
    //namespace svc    
    static final String NS_IFC = "wm.server.ns";
    
    static final String NS_DELETE_NODE_SVC = "deleteNode";
    
    static final String NS_PUT_NODE_SVC = "putNode";
    
    static final String NS_MAKE_NODE_SVC = "makeNode";
     
    static final String NS_GET_NODE_SVC = "getNode";
    
    static final String NS_UNLOCK_NODE_SVC = "unLockNode";
    
    
    public static void saveNewNSNode(NSNode node) throws Exception{
        
        Values val = null;
               
        // makeNode receives the flattened flow form here, and updateNSNode makes the same choice
        // before calling putNode.
        if (node instanceof FlowSvcImpl){
            val = valuesEncodeFlowSvcImpl((FlowSvcImpl)node);
            
        } else{
            val = node.getValues();                        
            
        }        
        
        Service.doInvoke(NSFacade.NS_IFC,NSFacade.NS_MAKE_NODE_SVC,val);
        
    }
    
    public static void updateNSNode(NSNode node) throws Exception{
       
        Values val = null;
               
        if (node instanceof FlowSvcImpl){
            val = valuesEncodeFlowSvcImpl((FlowSvcImpl)node);
            
        } else{
            val = node.getValues();                       
            
        }        
        
        Service.doInvoke(NSFacade.NS_IFC,NSFacade.NS_PUT_NODE_SVC,val);
        
    }
         
    public static void deleteNSNode(NSNode node)throws Exception{
       
        Values val = new Values();
        
        // Delete identifies the node by package name plus namespace name, so getPackage() must not
        // return null or this line throws NullPointerException.
        val.put("node_pkg",node.getPackage().getName());
        val.put("node_nsName",node.getNSName().toString());
        
        Service.doInvoke(NSFacade.NS_IFC,NSFacade.NS_DELETE_NODE_SVC,val);
        
    }
    
    
    public static NSNode getNSNode(String nodeName) throws Exception{
        
        Values val = new Values();
        
        val.put("name",nodeName);
        
        val = Service.doInvoke(NSFacade.NS_IFC,NSFacade.NS_GET_NODE_SVC,val);
        
        Object nodeObj = val.get("node");
        
        // Throws ClassCastException if the service returns something other than an NSNode under
        // "node".
        return (NSNode)nodeObj;
    }
    
    public static void unlockNSNode(String nodeName) throws Exception{
        
         Values val = new Values();
         
         val.put("node_nsName",nodeName);
         
         val = Service.doInvoke(NSFacade.NS_IFC,NSFacade.NS_UNLOCK_NODE_SVC,val);
        
    }
    
    public static Values valuesEncodeFlowSvcImpl(FlowSvcImpl fsi) throws Exception{
        
        Values vals = fsi.getValues();
        Values nodeVals = fsi.getNodeValues();
        
        // Node-level fields are merged into the service's own Values first, so the "flow" and
        // "svc_sig" entries are written after them.
        vals.copyFrom(nodeVals);
        
        Values frVal = fsi.getFlowRoot().getValues();
        
        vals.put("flow",frVal);
        
        // A node without a signature gets no "svc_sig" key at all, rather than a null entry.
        if (fsi.getSignature() != null) {
            Values sigVal = fsi.getSignature().getValues();
            vals.put("svc_sig",sigVal);
        }
        
        return vals;
    }
    
      public static Values valuesEncodeNSRecord(Values vals) throws Exception{
              return vals;
              
      }
    
}
