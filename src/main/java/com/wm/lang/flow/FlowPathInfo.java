package com.wm.lang.flow;

import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Info;
import com.wm.lang.ns.search.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Paths to steps of a flow and to the field paths and service names in them. A step is
 * <code>type(index)</code> (its flow type in lower case and its place among its parent's
 * children), an invoke's maps are <code>inputmap(0)</code> and <code>outputmap(0)</code>,
 * and the last step may name an attribute (<code>service</code>, <code>field</code>,
 * <code>from_field</code>, <code>to_field</code>) with a field path after <code>=</code>.
 */
public class FlowPathInfo extends ServicePathInfo
{
    public static final String INPUT_MAP = "inputmap";
    public static final String OUTPUT_MAP = "outputmap";

    /**
     * The class keeps no fields of its own, so every caller shares this one instance.
     */
    private static final FlowPathInfo current = new FlowPathInfo();

    protected FlowPathInfo()
    {
    }

    public static FlowPathInfo current()
    {
        return current;
    }

    /** The path of a step, from the flow's root. */
    public String createPath(FlowElement fe)
    {
        List<String> steps = new ArrayList<String>();
        FlowElement e = fe;
        // Walks up to the root, which has no parent and adds no step; the root's own path is the
        // empty string.
        while (e != null && e.getParent() != null) {
            FlowElement p = e.getParent();
            // Maps are checked by identity first, since a map is reached through getInputMap or
            // getOutputMap and not through nodes, and its index is always 0. The input map of the
            // second child of the root gives invoke(1), then inputmap(0).
            if (p.getInputMap() == e)
                steps.add(0, createPath(INPUT_MAP, 0, null));
            else if (p.getOutputMap() == e)
                steps.add(0, createPath(OUTPUT_MAP, 0, null));
            else
                steps.add(0, createPath(e.getFlowType().toLowerCase(), p.nodes.indexOf(e), null));
            e = p;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : steps) {
            if (sb.length() > 0)
                sb.append(SEPARATOR);
            sb.append(s);
        }
        return sb.toString();
    }

    /** The path of a field path attribute of a step. */
    public String createPath(FlowElement fe, String attribute, String wmPath)
    {
        // The -1 index marks the last step as an attribute; get treats any negative index that
        // way.
        return appendPath(createPath(fe), attribute, -1, wmPath);
    }

    /** The child a step of a path names under a step; or the attribute's value. */
    public Object get(FlowElement parent, ServicePathItem item)
    {
        if (parent == null || item == null)
            return null;
        String t = item.getType();
        // Map names are checked before the index, so inputmap and outputmap never look at nodes.
        if (INPUT_MAP.equals(t))
            return parent.getInputMap();
        if (OUTPUT_MAP.equals(t))
            return parent.getOutputMap();
        if (item.getIndex() >= 0) {
            if (item.getIndex() >= parent.nodes.size())
                return null;
            FlowElement c = parent.nodes.get(item.getIndex());
            // The type must match the step at that index, so a path leads nowhere once steps are
            // moved or replaced by another kind.
            return c.getFlowType().equalsIgnoreCase(t) ? c : null;
        }
        // With no index, the item names an attribute of the parent, and its String value ends the
        // path.
        return attribute(parent, t);
    }

    private static Object attribute(FlowElement e, String attr)
    {
        if ("service".equals(attr) && e instanceof FlowInvoke)
            return ((FlowInvoke) e).getService() == null ? null : ((FlowInvoke) e).getService().getFullName();
        if (e instanceof FlowMapOperation) {
            String[][] a = ((FlowMapOperation) e).getPathAttributes();
            for (int i = 0; i < a.length; i++)
                if (a[i][0].equals(attr))
                    return a[i][1];
        }
        return null;
    }

    /** What a path leads to in a flow: a step, or an attribute's value. */
    public Object get(FlowRoot root, String path)
    {
        Object[] nodes = getPathNodes(root, path);
        return nodes == null || nodes.length == 0 ? (path == null || path.length() == 0 ? root : null) : nodes[nodes.length - 1];
    }

    /** What each step of a path leads to; null when the path is not well formed. */
    public Object[] getPathNodes(FlowRoot root, String path)
    {
        if (root == null || path == null)
            return null;
        ServicePathItem[] items;
        try {
            items = parsePath(path);
        } catch (NSException e) {
            return null;
        }
        Object[] nodes = new Object[items.length];
        Object cur = root;
        for (int i = 0; i < items.length; i++) {
            // Once a step gives null or an attribute value, every later step gives null.
            cur = cur instanceof FlowElement ? get((FlowElement) cur, items[i]) : null;
            nodes[i] = cur;
        }
        return nodes;
    }

    /**
     * Sets the attribute a path ends in to a new value (a renamed service or field path), and
     * records the change.
     */
    public void set(FlowRoot root, String value, String path, Collection<Item> items)
    {
        ServicePathItem[] steps;
        try {
            steps = parsePath(path);
        } catch (NSException e) {
            return;
        }
        if (steps.length == 0)
            return;
        Object[] nodes = getPathNodes(root, path);
        // The attribute belongs to the step before the last; in a one-step path it belongs to the
        // root.
        FlowElement owner = steps.length > 1 && nodes[steps.length - 2] instanceof FlowElement
            ? (FlowElement) nodes[steps.length - 2] : root;
        String attr = steps[steps.length - 1].getType();
        boolean ok = false;
        // Only an invoke's service and a map operation's field paths can be set; anything else is
        // recorded NOT_REFACTORED.
        if ("service".equals(attr) && owner instanceof FlowInvoke) {
            ((FlowInvoke) owner).setService(com.wm.lang.ns.NSName.create(value));
            ok = true;
        } else if (owner instanceof FlowMapOperation) {
            ((FlowMapOperation) owner).setPathAttribute(attr, value);
            ok = true;
        }
        // With no collection the change is made but not recorded.
        if (items != null) {
            Item it = new Item(new FlowBody(), path);
            it.addItemInfo(new Info(ok ? Info.InfoCode.REFACTORED_OK : Info.InfoCode.NOT_REFACTORED));
            items.add(it);
        }
    }

    /**
     * Checks that the field path a path ends in is a field of the record; returns null when it
     * is, otherwise the path.
     */
    public String validateMapPath(FlowRoot root, String path, NSRecord record)
    {
        ServicePathItem[] steps;
        try {
            steps = parsePath(path);
        } catch (NSException e) {
            return path;
        }
        if (steps.length == 0)
            return path;
        // The field path may come after "=" in the last step; otherwise the attribute's current
        // value is checked.
        String sub = steps[steps.length - 1].getSubPath();
        if (sub == null || sub.length() == 0) {
            Object v = get(root, path);
            sub = v instanceof String ? (String) v : null;
        }
        if (sub == null)
            return path;
        // Null means the field exists in the record; callers must read a non-null result as the
        // failing path.
        return NSRecordWmPathProcessor.get(record, sub) != null ? null : path;
    }
}
