package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Factory for flow services
 */


public class FlowServiceFactory implements NodeFactory
{
	/**
	 * Instantiate the node given the node definition values.
	 */

	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
	{
	  // A missing definition or a constructor failure gives null; the exception is only logged.
	  if (nodeDef == null) return null;

      try { 
        return new FlowSvcImpl(pkg, name, nodeDef);
      } catch (Exception e) {
        Server.logError(e);
        return null;
      }
	}


}
