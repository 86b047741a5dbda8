package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchData;
import com.wm.util.Values;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The top of a flow: a sequence that exits on failure, with the flow service's name and the
 * web service descriptor it was generated for.
 */
public class FlowRoot extends FlowSequence
{
    private String nsName;
    private String parentWSD;

    public FlowRoot(Values v)
    {
        super(v);
        // Set after super(v), so the root always exits on failure, whatever the Values hold.
        exitOn = EXIT_ON_FAILURE;
        if (v != null) {
            String n = v.getString("name");
            // An empty name leaves the name unset.
            if (n != null && n.length() > 0)
                nsName = n;
            parentWSD = v.getString("parentWsd");
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("name") || key.equals("parentWsd");
    }

    public static FlowRoot createRoot(Values v)
    {
        return v == null ? null : new FlowRoot(v);
    }

    public static FlowRoot createRoot(IData d)
    {
        return d == null ? null : new FlowRoot(Values.use(d));
    }

    public String getFlowType()
    {
        return "FLOW";
    }

    protected void writeValues(Values v)
    {
        if (nsName != null)
            v.put("name", nsName);
        if (parentWSD != null)
            v.put("parentWsd", parentWSD);
    }

    public void setNSName(String name)
    {
        nsName = name;
    }

    String getFlowNSName()
    {
        return nsName;
    }

    public String getParentWSD()
    {
        return parentWSD;
    }

    public void setParentWSD(String wsd)
    {
        parentWSD = wsd;
    }

    /**
     * Lets go of what only the editor uses once the flow is loaded for running: the map steps'
     * signature markup is kept, since it is written back with the flow.
     */
    public void compressSchema(Namespace ns)
    {
        compress(this);
    }

    private static void compress(FlowElement e)
    {
        if (e instanceof FlowMap)
            ((FlowMap) e).trimSchema();
        // Maps are not among nodes, so they are walked on their own.
        if (e.getInputMap() != null)
            compress(e.getInputMap());
        if (e.getOutputMap() != null)
            compress(e.getOutputMap());
        for (FlowElement c : e.nodes)
            compress(c);
    }

    /** The step at a path; null when it leads nowhere or not to a step. */
    public FlowElement getNode(String path)
    {
        Object o = FlowPathInfo.current().get(this, path);
        return o instanceof FlowElement ? (FlowElement) o : null;
    }

    public void invoke(FlowState state) throws Exception
    {
        // The flow runs on the state's own pipeline, not on a copy.
        run(state, state.getPipeline());
    }

    /**
     * Adds a hit for each map step whose field path is the search path or lies below it.
     */
    public void exactSearch(SearchData data)
    {
        // Only field names are compared, so types and dimensions in the paths do not matter.
        // "/a/b" matches "/a/b" and "/a/b/c" but not "/a/bc", because a match below the path needs
        // the "/".
        String target = names(WmPathInfo.parsePath(data.getSearchPath()));
        search(this, target, null, data.getResults());
    }

    /** Adds a hit for each map step with a field whose name matches the expression. */
    public void regexSearch(String fieldName, Collection<Item> results)
    {
        // An invalid expression makes Pattern.compile throw before any search.
        search(this, null, Pattern.compile(fieldName), results);
    }

    private static String names(WmPathItem[] items)
    {
        StringBuilder sb = new StringBuilder();
        for (WmPathItem i : items)
            sb.append('/').append(i.getName());
        return sb.toString();
    }

    private static void search(FlowElement e, String target, Pattern p, Collection<Item> results)
    {
        String[][] attrs = e instanceof FlowMapOperation ? ((FlowMapOperation) e).getPathAttributes() : null;
        for (int i = 0; attrs != null && i < attrs.length; i++) {
            String path = attrs[i][1];
            // Unset paths are skipped.
            if (path == null)
                continue;
            WmPathItem[] items = WmPathInfo.parsePath(path);
            boolean hit = false;
            if (target != null) {
                String n = names(items);
                hit = n.equals(target) || n.startsWith(target + "/");
            } else {
                // The expression must match a whole name; any one name in the path is enough, and
                // each attribute adds at most one hit.
                for (WmPathItem it : items)
                    if (p.matcher(it.getName()).matches())
                        hit = true;
            }
            if (hit)
                results.add(new Item(new FlowBody(), FlowPathInfo.current().createPath(e, attrs[i][0], path)));
        }
        // Maps are not among nodes, so they are searched on their own.
        if (e.getInputMap() != null)
            search(e.getInputMap(), target, p, results);
        if (e.getOutputMap() != null)
            search(e.getOutputMap(), target, p, results);
        for (FlowElement c : e.nodes)
            search(c, target, p, results);
    }
}
