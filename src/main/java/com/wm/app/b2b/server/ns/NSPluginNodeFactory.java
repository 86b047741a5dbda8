package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.NodeFactory;

import java.util.Locale;

/**
 * NSPluginNodeFactory extends NodeFactory to provide additional namespace
 * node information.
 */
public interface NSPluginNodeFactory extends NodeFactory {
    /**
     * String identifying the NodeType.
     */
    public String getNSType();
    
    /**
     * Gets the localized display name of the node.
     * 
     * @param locale  locale to use
     * @return locale-specific name of node type (e.g., "Document Type")
     */
    public String getDisplayName(Locale locale);

    /**
     * Gets the localized display info of the node.
     * 
     * @param locale  locale to use
     * @return locale-specific info about node type
     */
    public String getDisplayInfo(Locale locale);

}
