/*
 * Keeps the child nodes of one namespace interface in a Vector and registers each inserted child
 * with the current Namespace. It also keeps the inherited REST-resource flag in step with whether
 * a REST service is among the children. Inserting or deleting a REST or OData service either sets
 * that flag or rescans the children for it. Callers can read children as array snapshots, filter
 * them by type or by a recursive InterfaceFilter, find or create a child interface by name, or
 * turn the children of one package into IData summaries with type-specific keys.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.util.Name;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An NSInterface is an NSNode that can contain other NSNodes.
 * XXX This class does NOT look up any nodes; they must all be present
 * XXX in this instance.
 */
public class Interface extends NSInterface
{
    /**
     * Both constructors bind the new interface to whatever Namespace.current() returns at
     * construction time.
     */
    public Interface(NSName nm)
    {
        super(Namespace.current(), nm);
    }

    public Interface(NSName nm, NSType nt)
    {
        super(Namespace.current(), nm, nt);
    }

    /**
     * Children in insertion order; a child inserted under an NSName object already held replaces
     * that entry in place, so the position is kept.
     */
    Vector      nodes = new Vector(1);

    /**
     * Walks depth first, appending matches to li in child order. Inclusion and recursion are
     * decided separately, so a sub-interface can be skipped yet still searched, or included
     * without being searched. The lock of each nested interface is taken while this one's is held.
     */
    public synchronized void gatherNodes(InterfaceFilter filter, List<NSNode> li)
    {
        // Add all child nodes
        Iterator it = nodes.iterator();
        while (it.hasNext())
        {
            NSNode n = (NSNode) it.next();

            // Check for inclusion
            if (filter.include(n))
            {
                li.add(n);
            }

            // Check for recursion into sub-interfaces
            if (n.getNodeTypeObj().equals(TYPE))
            {
                Interface i = (Interface) n;

                if (filter.recurse(i))
                {
                    i.gatherNodes(filter, li);
                }
            }
        }
    }

    /**
     * Returns a new array, so later inserts or deletes do not change it, though the node objects
     * themselves are shared.
     */
    public synchronized NSNode[] getNodes()
    {
        NSNode[]    x = new NSNode[nodes.size()];
        nodes.copyInto(x);
        return x;
    }

	/**
	 * A null or empty type array selects every child. Otherwise a child is kept if its type equals
	 * any listed type, in child order; e.g. types {service, record} over children [interface,
	 * service, record] gives [service, record].
	 */
	public synchronized NSNode[] getNodesByType(NSType[] nodeType)
	{
        boolean include = false;
        Vector  newList = new Vector();
        for(int i = 0; i < nodes.size(); i++) {
            include = false;
            if (nodeType == null || nodeType.length == 0) {
                include = true;
            } else {
                for (int j = 0; j < nodeType.length; j++) {
                    if (((NSNode)nodes.elementAt(i)).getNodeTypeObj().equals(nodeType[j])) {
                        include = true;
                        break;
                    }
                }
            }
            if (include) {
                newList.addElement(nodes.elementAt(i));
            }
        }
        NSNode[]    x = new NSNode[newList.size()];
        newList.copyInto(x);
        return x;
	}

    /**
     * Stops at the first REST service child and calls setRESTResource only when the result differs
     * from the current isRESTResource value; with no children the flag ends up false.
     */
    public void updateRESTResource() {
    	NSNode node = null;
        boolean foundRESTService = false;
        if ( nodes.size() > 0) {
        	for (int i=0;i < nodes.size(); i++) {
        		node = ((NSNode)nodes.elementAt(i));
        		if (isRESTService(node)) {
        			foundRESTService = true;
        			break;
        		}
        	}
        }
        if (foundRESTService != isRESTResource) {
        	setRESTResource(foundRESTService);
        }
    }

    /**
     * True as soon as one child is an OData service; false for an empty interface.
     */
    protected boolean hasODataServices() {
    	NSNode node = null;
        boolean foundODataService = false;
        if ( nodes.size() > 0) {
        	for (int i=0;i < nodes.size(); i++) {
        		node = ((NSNode)nodes.elementAt(i));
        		if (isODataService(node)) {
        			foundODataService = true;
        			break;
        		}
        	}
        }
        return foundODataService;
    }

    /**
     * Names are compared with ==, so a child is replaced only when it carries the same NSName
     * object; otherwise the node is appended. The node is registered with the Namespace in both
     * cases.
     */
    public synchronized void insertNode(NSNode node)
    {
        NSName  nm = node.getNSName();
        for (int i=0;i<nodes.size();i++)
        {
            if (((NSNode) nodes.elementAt(i)).getNSName()==nm)
            {
                // Replace the existing element
                nodes.setElementAt(node, i);
                Namespace.current().registerNode(node);

				// A REST service sets the flag directly; an OData service instead triggers a full
				// rescan of the children through updateRESTResource.
				if (isRESTService(node))
					setRESTResource(true);
				else
				    if (isODataService(node)) {
				        updateRESTResource();
				    }
                return;
            }
        }
        // If we get here, the node wasn't found
        nodes.addElement(node);

        Namespace.current().registerNode(node);

        if (isRESTService(node))
        	setRESTResource(true);
        else
            if (isODataService(node)) {
                updateRESTResource();
            }
    }

    /**
     * Removes only the first child holding the same NSName object. The REST/OData checks that
     * follow look at the node passed in, not at the removed element, and rescan the remaining
     * children when either matches.
     */
    public synchronized void deleteNode(NSNode node)
    {
        // Don't bother if no entries
        if (nodes.size()==0)
            return;

        NSName  nm = node.getNSName();
        // Delete from nodes vector
        for (int i=0;i<nodes.size();i++)
        {
            if (((NSNode) nodes.elementAt(i)).getNSName()==nm)
            {
                // Remove from the vector
                nodes.removeElementAt(i);
				if (isRESTService(node))
					updateRESTResource();
				else
					if (isODataService(node)) {
				        updateRESTResource();
				    }
                return;
            }
        }
    }

    /**
     * Look up the child interface with the given name.
     * @param nm The Node name or partial name; consists of one or more ids.
     * @return The appropriate Node, creating any necessary Interface objects.
     */
    public synchronized Interface getInterfaceNode(Name nm)
    {
        // A match needs a child of interface type whose node name is the very same Name object as
        // nm.
        Enumeration e = nodes.elements();
        while (e.hasMoreElements())
        {
            NSNode next = (NSNode) e.nextElement();
            if (next.getNodeTypeObj().equals(TYPE))
            {
                if (next.getNSName().getNodeName()==nm)
                    return (Interface) next;
            }
        }
        // If we got here the node did not exist, so we had better create it.
		NSName nm2 = getNSName();
		NSNode next;
		// With a parent name, the new child's name is this interface's getInterfaceNSName() text
		// plus "." plus nm; without one, nm alone is used. insertNode then adds and registers it.
		if (nm2!=null)
			next = new Interface(NSName.create(nm2.getInterfaceNSName()+"."+nm));
		else
			next = new Interface(NSName.create(nm.toString()));
        insertNode(next);

        return (Interface) next;
    }

    /**
     * Get the list of nodes.  May return null.
     */
    public IData[] getNodeList(NSPackage pkg)
    {
        // Uses the physical (store-based) rule for deciding whether a child interface belongs to
        // the package.
        return getNodeList(pkg, false);
    }

    /**
     * Get the list of nodes.  May return null.
     */
    public IData[] getNodeList(NSPackage pkg, boolean isLogical){

        // When pkg is not a server Package, pkg2 stays null. Non-interface children then match
        // only if they have no package, and child interfaces match only in logical mode.
        com.wm.app.b2b.server.Package   pkg2 = null;
        if (pkg instanceof com.wm.app.b2b.server.Package)
            pkg2 = (com.wm.app.b2b.server.Package) pkg;

        // Summaries are collected here; if none pass the package check the method returns null,
        // not an empty array.
        Vector          li = new Vector();
        Enumeration     enumvar = nodes.elements();
        while (enumvar.hasMoreElements())
        {

            NSNode  node = (NSNode) enumvar.nextElement();
			if (!isPkgNode(node, pkg2, isLogical)){
				continue;
			}

            // Make a new IData
            IData       item = IDataFactory.create();
            IDataCursor c = item.getCursor();

            // Add the details
            c.insertAfter("node_nsName", node.getNSName().toString());
            if (node.getPackage()!=null)
                c.insertAfter("node_pkg", node.getPackage().getName());
            // Add the key details
            c.insertAfter("node_type", node.getNodeTypeObj());
            // Services additionally report their service type and subtype strings.
            if (node.getNodeTypeObj().equals(NSService.TYPE))
            {
                NSService   svc = (NSService) node;
                c.insertAfter("svc_type", svc.getServiceType().getType());
                c.insertAfter("svc_subtype", svc.getServiceType().getSubtype());
            }
            // Add the additional elements
            if (node.getNodeTypeObj().equals(NSRecord.TYPE))
            {
                NSRecord        r = (NSRecord) node;
                c.insertAfter("eventDescription", r.getEventDescription());                
                c.insertAfter("field_is_xml_content", new Boolean(r.isXml())); 
                c.insertAfter("role", new Byte(r.role()));
                IData hints = r.getHints();
                // A record counts as a notification document when its hints carry a non-null
                // string under "NotificationDocument"; records without hints report false.
                Boolean isNotificationRecord = Boolean.FALSE;
                if(hints != null) {
	                String hint = ValuesEmulator.getString(hints, "NotificationDocument");
	                if(hint != null){	                	
	                	isNotificationRecord = Boolean.TRUE; 	
	                }
                }
                c.insertAfter("NotificationDocument", isNotificationRecord);
            } else {
            	if (node.getNodeTypeObj().equals(NSField.TYPE)) {
                    c.insertAfter("role", new Byte(((NSField) node).role()));
                }            	
            }
            // JMS triggers report a single "enabled" flag; other triggers report separate
            // "deliverEnabled" and "executeEnabled" flags.
            if (node.getNodeTypeObj().equals(NSTrigger.TYPE_2))
            {
                NSTrigger       t = (NSTrigger) node;
                c.insertAfter("trigger_type", t.getTriggerType().getType());
                
                if (t.getTriggerType().isJMSTrigger())
                {
                    NSJMSTrigger  j = (NSJMSTrigger) node;
                    boolean     enabled = j.isEnabled();
                    c.insertAfter("enabled", new Boolean(enabled));
                }
                else
                {
                    boolean     deliveryEnabled = t.getDeliveryEnabled();
                    c.insertAfter("deliverEnabled", new Boolean(deliveryEnabled));
                    boolean     executeEnabled = t.getExecuteEnabled();
                    c.insertAfter("executeEnabled", new Boolean(executeEnabled));
                }
            }

            // Close down the IData  
            c.destroy();

            // Add to list
            li.addElement(item);
        }

        // Check list
        if (li.size() == 0)
            return null;

        // Make the array
        IData[]     l = new IData[li.size()];
        li.copyInto(l);

        return l;
    }

	/**
	 * A null node never matches. In logical mode, a child interface matches when it has no package
	 * or exactly the given package. Otherwise it matches only if the package's store has a
	 * description path for its name. Every other node type matches by identity of its package with
	 * pkg.
	 */
	private static boolean isPkgNode(NSNode node, com.wm.app.b2b.server.Package pkg, boolean isLogical) {
		if (node == null) {
			return false;
		}
		else if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
			if (isLogical) {
				if (node.getPackage() == null) {
					return true;
				}
				else {
					return (pkg == node.getPackage());
				}
			}
			else {
				return (pkg != null && pkg.getStore().descriptionPathExists(node.getNSName()));
			}
		}
		else {
			return (pkg == node.getPackage());
		}
	}
	
	/**
	 * Wraps the integer type code in a one-element NSType array via intToNSType and delegates to
	 * the array-based filter.
	 */
	public NSNode[] getNodesByType(int nodeType)
	{
		NSType[]	nodeTypeObj = new NSType[1];
		nodeTypeObj[0] = intToNSType(nodeType);
		return getNodesByType(nodeTypeObj);
	}
}
