/*
 * Rewrites a renamed node's name inside the filter expressions of a broker-local trigger's
 * conditions. Each path is parsed into typed items that give a condition index, a filter index and
 * the filter text. The rewritten text goes back to that message-type filter pair, either as its
 * local filter source or as its UM filter. The trigger's own nodeChanged then handles its other
 * references.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.TriggerPathInfo;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.lang.ns.search.TriggerBody;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.text.Strings;

import java.util.Collection;
import java.util.List;

/**
 * Rewrites references to a renamed node inside trigger condition filters.
 */
public class TriggerRef {

	/**
	 * Paths are consumed: each path whose filter is rewritten gets a REFACTORED_OK item in items
	 * and is set to null in the caller's array, so a later pass skips it. The result is true if
	 * any filter changed or nodeChanged reports a change.
	 */
	public static boolean changeReferences(
			NSBrokerLocalTrigger trigger, String[] paths,
			NSName oldName, NSName newName, Collection<Item> items) {
		boolean ret = false;
		String oldString = oldName.toString();
		String newString = newName.toString();
		String path = null;
		String newFilter = null;
		for (int i = 0; i < paths.length; i++) {
			path = paths[i];
			if (path == null) {
				continue;
			}
			ServicePathInfo.ServicePathItem[] triggerPathItems = null;
			try {
				// A path that fails to parse leaves triggerPathItems null, so that path is skipped
				// after the stack trace is printed.
				triggerPathItems = TriggerPathInfo.current().parsePath(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (triggerPathItems != null) {
				String attr = null;
				int conditionIndex = -1;
				int filterIndex = -1;
				boolean isLocalFilter = false;
				String filterString = null;
				// A later item of the same type overwrites an earlier value; only "filter" marks
				// the rewrite as local, while "umFilter" leaves isLocalFilter false.
				for( ServicePathInfo.ServicePathItem triggerPathItem : triggerPathItems) {
					attr = triggerPathItem.getType();
					if ("conditions".equals(attr)) {
						conditionIndex = triggerPathItem.getIndex();
					}
					else if ("Filter".equals(attr)) {
						filterIndex = triggerPathItem.getIndex();
					}
					else if ("filter".equals(attr)) {
						isLocalFilter = true;
						filterString = triggerPathItem.getSubPath();
					}
					else if ("umFilter".equals(attr)) {
						filterString = triggerPathItem.getSubPath();
					}
				}
				// The indexes are used directly on the conditions array and the pair list, so they
				// must point at an existing condition and pair.
				if (conditionIndex >= 0 && filterIndex >= 0
						&& !Strings.isEmpty(filterString)) {
					List<MessageTypeFilterPair> messageTypeFilterPairList = trigger
							.getConditions()[conditionIndex]
							.getMessageTypeFilterPairs();
					MessageTypeFilterPair filterPair = messageTypeFilterPairList
							.get(filterIndex);
					newFilter = SearchUtil.replaceStringInExpression(
							filterString, oldString, newString);
					// Only a non-empty replacement is written back and reported.
					if (!Strings.isEmpty(newFilter)) {
						if (isLocalFilter) {
							filterPair.getFilter().setSource(newFilter);
						} else {
							filterPair.setUMFilter(newFilter);
						}
						Item item = new Item(new TriggerBody(), paths[i]);
						item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
						items.add(item);
						paths[i] = null;
						ret = true;
					}
				}
			}
		}
		// This call runs even when no path was rewritten, and the cast requires the trigger to be
		// a Trigger instance.
		boolean retForOthers = ((Trigger)trigger).nodeChanged(oldName, newName);
		return ret || retForOthers;
	}
	
	private static String replaceStringInExpression(String expression, String oldString, String newString) {
		String field = expression;
		int index = field.indexOf(oldString);
		if (index >= 0) {
			StringBuffer newPath = new StringBuffer();
	    	int start = 0;
	    	for ( ; index >= start; index = field.indexOf(oldString, start)) {
	    	    newPath.append(field.substring (start, index));
	    	    newPath.append(newString);
	    	    start = index + oldString.length();
	    	    if (start >= field.length()) {
	    	    	break;
	    	    }
	    	}
	    	if (start < field.length())
	    		newPath.append(field.substring(start));
	    	return newPath.toString();
		}
		return null;
	}

	
}
