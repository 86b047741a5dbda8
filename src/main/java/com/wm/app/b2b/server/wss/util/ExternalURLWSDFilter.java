package com.wm.app.b2b.server.wss.util;

import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.InterfaceFilter;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * This filter locates a WS descriptor thats' external URL name matches
 * the targetURL.
 */
public class ExternalURLWSDFilter implements InterfaceFilter
{
	/** the externalEndPoint to look for */
	protected String urlToFind;

	/** if found all of them or stop recursing as soon as we find one */
	protected boolean findAll;

	/**
	 * Set by the first match; once true, include and recurse stop matching unless findAll is set.
	 */
	protected boolean found;

	public ExternalURLWSDFilter(String toFind, boolean findAll)
	{
		this.urlToFind = toFind;
		this.findAll = findAll;

		// seems like a good idea to check for this ...
		if (this.urlToFind == null)
		   throw new NullPointerException();
	}

	public boolean include(NSNode node)
	{
	    boolean retval = false;
	    
		// After one match with findAll false, every later node is rejected without inspection.
		if ( !found || findAll)
	    {
	        if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE))
	        {
	            NSWSDescriptor desc = (NSWSDescriptor) node;
	            
	            // only outbound qualifies (all internal are inbound)
	            // and see if URL matches
                if (!desc.isInbound() && urlToFind.equals(desc.getExternalWSDLURL()))
	            {
                	found = true;
	                retval = true;
	            }
	        }
	    }
		return retval;
	}
	
	public boolean recurse(Interface inf)
	{
		// Returning false after a match prunes the remaining interfaces from the search.
		return findAll || !found;
	}
}
