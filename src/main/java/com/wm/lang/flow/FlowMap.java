package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A map step: copies, sets, drops and transformers applied to the pipeline. As an invoke
 * step's input or output map (mode INPUT or OUTPUT) it runs before or after the service; on
 * its own (STANDALONE) it is a step of the flow. Drops run after the other operations.
 */
public class FlowMap extends FlowElement
{
    public static final String MODE_INPUT = "INPUT";
    public static final String MODE_OUTPUT = "OUTPUT";
    public static final String MODE_STANDALONE = "STANDALONE";

    /**
     * The mode is upper-cased wherever it is set; a missing mode means STANDALONE.
     */
    protected String mode = MODE_STANDALONE;
    /** The signatures the editor shows on either side, as markup; kept for writing back. */
    protected String source;
    protected String target;

    public FlowMap(Values v)
    {
        super(v);
        if (v != null) {
            String m = v.getString("mode");
            if (m != null && m.length() > 0)
                mode = m.toUpperCase();
            source = v.getString("source");
            target = v.getString("target");
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("mode") || key.equals("source") || key.equals("target");
    }

    public String getFlowType()
    {
        return "MAP";
    }

    public String getMode()
    {
        return mode;
    }

    public void setMode(String m)
    {
        mode = m == null ? MODE_STANDALONE : m.toUpperCase();
    }

    protected void writeValues(Values v)
    {
        v.put("mode", mode);
        if (source != null)
            v.put("source", source);
        if (target != null)
            v.put("target", target);
    }

    void trimSchema()
    {
        // Maps with equal signature text share one string.
        if (source != null)
            source = source.intern();
        if (target != null)
            target = target.intern();
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        apply(state, pipeline, pipeline);
    }

    /** Applies the map's operations, reading the source and changing the target. */
    public void apply(FlowState state, IData source, IData target) throws Exception
    {
        // The check is repeated here because FlowInvoke calls apply directly, without run.
        if (disabled)
            return;
        List<FlowElement> drops = new ArrayList<FlowElement>();
        // Only enabled FlowMapOperation children run; other children are passed over.
        for (FlowElement e : new ArrayList<FlowElement>(nodes)) {
            if (!e.isEnabled() || !(e instanceof FlowMapOperation))
                continue;
            // Drops are deferred, so a copy still reads a field even when a drop of that field
            // comes earlier in the list.
            if (e instanceof FlowMapDelete) {
                drops.add(e);
                continue;
            }
            // The interrupt is checked before each copy, set or transformer, but not before drops.
            state.checkInterrupt(e);
            ((FlowMapOperation) e).map(state, source, target);
        }
        for (FlowElement e : drops)
            ((FlowMapOperation) e).map(state, source, target);
    }

    /**
     * A field of a document type was renamed: every field path of this map that runs through
     * a reference to that document type gets the new field name.
     */
    public void changeFieldName(NSName oldName, NSName newName, String subPath, Namespace ns)
    {
        if (oldName == null || newName == null)
            return;
        String from = String.valueOf(oldName.getNodeName());
        String to = String.valueOf(newName.getNodeName());
        for (FlowElement e : allOperations()) {
            FlowMapOperation op = (FlowMapOperation) e;
            // Each row is {attribute name, path}; the name is what setPathAttribute takes.
            String[][] attrs = op.getPathAttributes();
            for (int i = 0; i < attrs.length; i++) {
                String p = attrs[i][1];
                // Only paths under subPath's parent are changed. For example, "/a/b/c" limits the
                // change to paths starting "/a/b". A subPath with no '/' after its first character
                // gives "", which matches every path.
                if (p == null || subPath == null || !p.startsWith(stripLast(subPath)))
                    continue;
                String np = renameStep(p, from, to);
                if (!np.equals(p))
                    op.setPathAttribute(attrs[i][0], np);
            }
        }
    }

    /** A document type was renamed: field paths that refer to it name the new one. */
    public void changeRecRefs(String newName, String oldName, Namespace ns)
    {
        if (oldName == null || newName == null)
            return;
        for (FlowElement e : allOperations()) {
            FlowMapOperation op = (FlowMapOperation) e;
            String[][] attrs = op.getPathAttributes();
            for (int i = 0; i < attrs.length; i++) {
                String p = attrs[i][1];
                if (p == null || p.indexOf(oldName) < 0)
                    continue;
                // A reference is ";name" followed by '/' or the end of the path. For example,
                // "doc;old/x" becomes "doc;new/x". The indexOf test above only filters.
                String np = p.replace(";" + oldName + "/", ";" + newName + "/");
                if (np.endsWith(";" + oldName))
                    np = np.substring(0, np.length() - oldName.length()) + newName;
                if (!np.equals(p))
                    op.setPathAttribute(attrs[i][0], np);
            }
        }
    }

    private static String stripLast(String path)
    {
        int i = path.lastIndexOf('/');
        return i > 0 ? path.substring(0, i) : "";
    }

    private static String renameStep(String path, String from, String to)
    {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty steps, so leading and trailing '/' survive the rebuild.
        String[] steps = path.split("/", -1);
        for (int i = 0; i < steps.length; i++) {
            if (i > 0)
                sb.append('/');
            String s = steps[i];
            int semi = s.indexOf(';');
            String name = semi < 0 ? s : s.substring(0, semi);
            // Only the bare name is compared. An index or reference suffix is kept, so "old[0];r"
            // becomes "new[0];r". A '[' at position 0 is not treated as an index.
            String bare = name.indexOf('[') > 0 ? name.substring(0, name.indexOf('[')) : name;
            if (bare.equals(from))
                s = to + s.substring(bare.length());
            sb.append(s);
        }
        return sb.toString();
    }

    private List<FlowElement> allOperations()
    {
        List<FlowElement> l = new ArrayList<FlowElement>();
        collect(this, l);
        return l;
    }

    private static void collect(FlowElement e, List<FlowElement> l)
    {
        for (FlowElement c : e.nodes) {
            if (c instanceof FlowMapOperation)
                l.add(c);
            collect(c, l);
            // Input and output maps of invoke steps are not in nodes, so they are walked
            // separately.
            if (c.getInputMap() != null)
                collect(c.getInputMap(), l);
            if (c.getOutputMap() != null)
                collect(c.getOutputMap(), l);
        }
    }
}
