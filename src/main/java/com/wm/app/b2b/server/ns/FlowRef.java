/*
 * Finds and rewrites namespace references inside a flow service's element tree.
 * getReferencedServices walks the tree depth-first, collecting one NSReference per invoked service
 * and per named path item in map copy, set and delete steps, each keyed by a path string from
 * FlowPathInfo.current(). changeFlowReferences takes such path strings, resolves each back to a
 * node, renames old to new, records an Item per outcome and clears handled entries in the caller's
 * array, then runs changeRecRefs over the whole tree. getInvalidFlowMapPaths checks map paths
 * against a record.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.util.List;

import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;

public class FlowRef
{
	// Get the message bundle
	static final ResourceBundle bundle = ResourceBundle.getBundle("com.wm.lang.ns.resources.RefactorMessageBundle");

	/**
	 * Returns null for a null root, REFERENCE_NONE when nothing is found, and otherwise the
	 * references in visit order.
	 */
	static NSReference[] getReferencedServices(FlowRoot flowSvc)
	{
	    if (flowSvc == null)
		return null;

	    List c = new List();
	    collectServiceRef(flowSvc, c);
	    if (c.size() == 0)
		    return NSReference.REFERENCE_NONE;

	    NSReference[] refs = new NSReference[c.size()];
	    c.copyInto(refs);
	    return refs;
	}

	private static void collectServiceRef(FlowElement fe, List c)
	{
	    if (fe == null)
		return;
	    FlowPathInfo pathProc = FlowPathInfo.current();
	    // Invoke steps add input-map references, then the service itself, then output-map
	    // references; their child nodes are not visited.
	    if (fe instanceof FlowInvoke) 
	    {
		if (fe.getInputMap() != null)
			collectServiceRef(fe.getInputMap(), c);
		
		NSName service = ((FlowInvoke) fe).getService();
		if (service != null)
		{
		    String path = pathProc.createPath(fe);
		    c.addElement(new NSReference(service, path));
		}
		
		if (fe.getOutputMap() != null)
		    collectServiceRef(fe.getOutputMap(), c);
	    } 
	    else if (fe instanceof FlowMapCopy)
	    {
		FlowMapCopy copy = (FlowMapCopy)fe;
		// The labels "from_field" and "to_field" go into the reference key, so the two ends of one
		// copy get distinct keys.
		collectRecordRef(copy.getParsedFrom(), copy, "from_field", c);
		collectRecordRef(copy.getParsedTo(), copy, "to_field", c);
	    } 
	    else if (fe instanceof FlowMapSet)
	    {
		FlowMapSet set = (FlowMapSet)fe;
		collectRecordRef(set.getParsedPath(), set, "field", c);
	    }
       else if (fe instanceof FlowMapDelete)
       {
    	   FlowMapDelete delete = (FlowMapDelete)fe;
    	   collectRecordRef(delete.getParsedPath(), delete, "field", c);
       }
	    else
	    {
		// see if this element has children
		FlowElement[] nodes = fe.getNodes();
		if (nodes == null)
		    return;

		// yep. collect their data refs
		for (int i=0; i<nodes.length; i++)
		    collectServiceRef(nodes[i], c);
	    }
	}
	
	/**
	 * Adds one reference per path item that names a namespace node, keyed by the concatenated text
	 * of items up to and including it; for items x, y, z where only y names a node, the key is
	 * built from x followed by y.
	 */
	private static void collectRecordRef(MapWmPathInfo path, FlowElement fe, String field, List c)
	
	{
	    if  (path == null)
		    return;
	    
	    WmPathItem[] items = path.getPathItems();
	    
	    for (int i=0; i<items.length; i++)
	    {
	    	if (items[i].getNSName() != null)
	    	{
	    		// create path out to this item
	    		StringBuffer wmpath = new StringBuffer();
	    		for (int j=0; j<=i; j++)
	    		{
	    			wmpath.append(items[j].toString());
	    		}    		
	    		
	    		FlowPathInfo pathProc = FlowPathInfo.current();
	    		String key = pathProc.createPath(fe, field, wmpath.toString());
	    		c.addElement(new NSReference(NSName.create(items[i].getNSName()), key));
	    	}
	    }
	}
	
	/**
	 * Needs non-null pathTo, oldName and newName. Returns true if any path was changed; handled
	 * entries of pathTo are set to null so the caller can see which remain.
	 */
	static boolean changeFlowReferences(FlowRoot root, String[] pathTo, NSName oldName, NSName newName,
			Collection<Item> items) 
	{
		boolean changed = false;
		String oldString = oldName.toString();
		String newString = newName.toString();

		for (int i = 0; i < pathTo.length; i++)
		{
			String path = pathTo[i];
			
			if (path == null)
				continue;
			
		    FlowElement parent = root;
		    String attr = null;
			String subPath = null;
			ServicePathInfo.ServicePathItem[] servicePathItems = null;
		    
		    // All but the last parsed item are followed from the root to find the parent element;
		    // the last item supplies the attribute type and sub-path. If parsing fails, parent
		    // stays the root and attr and subPath stay null.
		    try 
		    {
		    	servicePathItems = FlowPathInfo.current().parsePath(path);
		    	for (int j = 0; j < servicePathItems.length-1; j++)
			    {
			    	Object o = FlowPathInfo.current().get(parent, servicePathItems[j]);
			    	if (o instanceof FlowElement)
			    		parent = (FlowElement)o;
			    }
			    
			    attr = servicePathItems[servicePathItems.length - 1].getType();
				subPath = servicePathItems[servicePathItems.length - 1].getSubPath();
			}
		    catch (Exception e) 
		    {
		    	// flow provided is invalid
		    }
		    
			Object node = FlowPathInfo.current().get(root, path);
			
			if (node instanceof FlowInvoke && oldName.equals(((FlowInvoke)node).getService()))
			{
				((FlowInvoke)node).setService(newName);
				changed = true;
				
				Item item = new Item(new FlowBody(), pathTo[i]);
				item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
				items.add(item);
				pathTo[i] = null;
			}
			else if (node instanceof String)
			{
				String field = (String)node;
				int index = field.indexOf(oldString);
				if (index >= 0)
				{
					String updatedString = SearchUtil.replaceStringInExpression(field, oldString, newString);
					FlowPathInfo.current().set(root, updatedString, path,items);
					changed = true;
					pathTo[i] = null;
				}
				else
				{
					// Otherwise only a FlowMapSet whose parent is a FlowMap and whose attribute is
					// "field" is handled, by renaming the field in both its input type and its
					// input data.
					if ((parent.getParent() instanceof FlowMap)) 
					{
						if ((parent instanceof FlowMapSet) && "field".equals(attr)) 
						{
							((FlowMapSet)parent).setField(field);
							WmPathItem[] mapPathItem =  WmPathInfo.parsePath (((FlowMapSet)parent).getParsedPath().getPathString());
							WmPathItem[] subPathItem = WmPathInfo.parsePath(subPath);
							// Drops the items that address the set step itself, leaving the path
							// inside its value; a map path of 2 items and a sub-path of 4 leaves
							// the last 2.
							subPathItem = Arrays.copyOfRange(subPathItem, mapPathItem.length, subPathItem.length);
							NSField inputTypeField = ((FlowMapSet)parent).getInputType();
							if (inputTypeField instanceof NSRecord) {
								NSField fieldFound = NSRecordWmPathProcessor.get((NSRecord) inputTypeField, subPathItem);
								if (fieldFound != null && oldString.equals(fieldFound.getName())) {
									fieldFound.setName(newString);
								}
							}
							Object input = ((FlowMapSet)parent).getInput();  
							if (input instanceof IData) {
								IData data = (IData)input;
								Object res = IDataWmPathProcessor.getNode(data, subPathItem);
								
								IData tmpData = data;
								IDataCursor myDataCursor = null;
								// Steps down one item at a time, entering nested IData values; the
								// loop ends holding the cursor of the last item found, or null if
								// any item is missing.
								for (int pathItemIndex = 0; pathItemIndex < subPathItem.length; pathItemIndex++) {
									myDataCursor = IDataWmPathProcessor.findCursor(tmpData, subPathItem[pathItemIndex]); 
									if (myDataCursor == null) {
										break;
									}
									Object cursorValue = myDataCursor.getValue();
									if (cursorValue instanceof IData) {
										tmpData = (IData)cursorValue;
									}
								}
							
								// The key is renamed only when the full path resolved and the
								// final cursor exists, but an OK Item is recorded whenever the
								// input is IData.
								if (res != null && myDataCursor != null) {
									myDataCursor.setKey(newString);
								}
								Item item = new Item(new FlowBody(), path);
								item.addItemInfo(new Info(Info.InfoCode.REFACTORED_OK));
								items.add(item);
								changed = true;
								pathTo[i] = null;
							}
						}
					}
				}
			}
			else
			{
				Item item = new Item(new FlowBody(), pathTo[i]);
				item.addItemInfo(new Info(Info.InfoCode.NOT_REFACTORED, bundle.getString("160.2")));
				items.add(item);
			}
			// changed accumulates across iterations, so once set it also triggers this for every
			// later path whose parent sits in a FlowMap.
			if ((changed) && (parent.getParent() instanceof FlowMap)) 
			{			
				((FlowMap)parent.getParent()).changeFieldName(oldName, newName, subPath, Namespace.current());
			}
		}
		
		// Record references are renamed across the whole tree whatever the per-path outcome; note
		// the new-then-old argument order.
		changeRecRefs(root, newString, oldString);
		return changed;
	
	}

	
	/**
	 * Visits the tree depth-first, renaming record references in each FlowMap element, in the
	 * input and output maps of invoke steps, and then in all child nodes.
	 */
	static void changeRecRefs(FlowElement fe, String newName, String oldName) 
	{
	    if (fe == null)
		return;

	    FlowMap fm = null;
	    if (fe instanceof FlowMap)
	    {
		fm = (FlowMap) fe;
		fm.changeRecRefs(newName, oldName,
              com.wm.app.b2b.server.ns.Namespace.current());
	    }

	    if (fe instanceof FlowInvoke)
	    {
		FlowMap fmIn = fe.getInputMap();
		FlowMap fmOut = fe.getOutputMap();

		if (fmIn != null)
		    fmIn.changeRecRefs(newName, oldName,
              com.wm.app.b2b.server.ns.Namespace.current());
		if (fmOut != null)
		    fmOut.changeRecRefs(newName, oldName,
              com.wm.app.b2b.server.ns.Namespace.current());
	    }

	    // get all children nodes
	    FlowElement[] nodes = fe.getNodes();
	    if (nodes == null)
		return;

	    for (int i=0; i<nodes.length; i++)
	    {
		changeRecRefs(nodes[i], newName, oldName);
	    }
	}		
	
		/**
		 * Returns an array parallel to paths with null for each valid path, or null when every
		 * path is valid or any argument is null.
		 */
		static String[] getInvalidFlowMapPaths(FlowRoot root, String[] paths, NSRecord record)
		{
			if ((root == null) || (paths == null) || (record == null))
				return null;
			
			String[] invalid = new String[paths.length];
			boolean found = false;
			
			for (int i = 0; i < paths.length; i++)
			{
				invalid[i] = FlowPathInfo.current().validateMapPath(root, paths[i], record);
				if (invalid[i] != null)
					found = true;
			}
		    
			if (!found)
				return null;
			
			return invalid;
	   }		
}
