package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSTriggerType;
import com.wm.util.Values;

/**
 * Factory for trigger nodes: the "trigger_type" of the node's trigger record picks a JMS trigger
 * or a messaging trigger.
 */
public class TriggerFactory implements NodeFactory
{
	/**
	 * Returns the trigger for the node definition, or null without one; a trigger that cannot be
	 * built is logged and gives null.
	 */
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
	{
		if (nodeDef == null)
			return null;
		Values t = nodeDef.getValues("trigger");
		// A missing trigger record or type takes the messaging-trigger path. Only an exact JMS
		// type match builds a JMSTrigger.
		String type = t == null ? null : t.getString("trigger_type");
		try {
			NSNode node;
			if (NSTriggerType.JMS_TRIGGER.equals(type))
				node = new JMSTrigger(Namespace.current(), nodeDef);
			else {
				// registered with the trigger manager once pub/sub runs (see Namespace.registerNode)
				node = Trigger.getInstance(Namespace.current(), nodeDef);
				((Trigger) node).setManager(TriggerManager.getDefault());
			}
			// Package and name are set after construction, for both kinds of trigger.
			node.setPackage(pkg);
			node.setNSName(name);
			return node;
		} catch (Exception e) {
			// Any build failure is logged and turned into null, so it does not propagate to the
			// caller.
			Server.logError(e);
			return null;
		}
	}
}
