package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSNode;

/**
 * A filter for gatherNodes.
 */
public interface InterfaceFilter
{
    /**
     * True adds n to the gathered list.
     */
    public boolean  include(NSNode n);

    /**
     * True makes gatherNodes descend into i.
     */
    public boolean  recurse(Interface i);
}
