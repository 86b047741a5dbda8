package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A step of a flow: sequence, branch, loop, repeat, map, invoke or exit, or an operation of a
 * map (copy, set, drop, transformer). A step is read from and written to Values (as loaded
 * from flow.xml), holds its child steps, and runs against the pipeline.
 */
public abstract class FlowElement
{
    /**
     * Keys that fill this class's own fields. Every other key goes to extra so that writing back
     * loses nothing. Subclasses add their keys by overriding isOwnKey.
     */
    static final Set<String> OWN_KEYS = new HashSet<String>();
    static {
        String[] k = { "type", "label", "comment", "scope", "disabled", "timeout", "nodes" };
        for (String s : k)
            OWN_KEYS.add(s);
    }

    protected FlowElement parent;
    protected final List<FlowElement> nodes = new ArrayList<FlowElement>();
    protected String label;
    protected String comment;
    protected String scope;
    protected String timeout;
    protected boolean disabled;
    /** Attributes the interpreter does not use (editor positions...), kept for writing back. */
    protected Values extra = new Values();

    /**
     * read runs here, before a subclass's field initializers and constructor body. Overrides of
     * isOwnKey and addChildFromValues are called from it, so they must not depend on subclass
     * fields that are set later.
     */
    protected FlowElement(Values v)
    {
        if (v != null)
            read(v);
    }

    /** The keys this step reads itself; others are kept as they are. */
    protected boolean isOwnKey(String key)
    {
        return OWN_KEYS.contains(key);
    }

    protected void read(Values v)
    {
        label = v.getString("label");
        comment = v.getString("comment");
        scope = v.getString("scope");
        timeout = v.getString("timeout");
        // Only "true", in any case, disables the step. A missing or other value leaves it enabled.
        disabled = "true".equalsIgnoreCase(v.getString("disabled"));
        IDataCursor c = v.getCursor();
        while (c.next()) {
            String k = c.getKey();
            // Keys with null values are not kept.
            if (!isOwnKey(k) && c.getValue() != null)
                extra.put(k, c.getValue());
        }
        c.destroy();
        // Null entries are skipped. Children of an unknown type are dropped, because create gives
        // null for them.
        Values[] children = v.getValuesArray("nodes");
        if (children != null)
            for (int i = 0; i < children.length; i++)
                if (children[i] != null)
                    addChildFromValues(children[i]);
    }

    /** Makes a child step from its Values; subclasses may place some children elsewhere. */
    protected void addChildFromValues(Values v)
    {
        FlowElement e = create(v);
        if (e != null)
            addNode(e);
    }

    /** The step its Values describe, by their <code>type</code>; null for an unknown type. */
    public static FlowElement create(Values v)
    {
        String t = v.getString("type");
        if (t == null)
            return null;
        // The type is matched without regard to case, and RETRY and REPEAT make the same step.
        t = t.toUpperCase();
        if (t.equals("INVOKE")) return new FlowInvoke(v);
        if (t.equals("SEQUENCE")) return new FlowSequence(v);
        if (t.equals("MAP")) return new FlowMap(v);
        if (t.equals("BRANCH")) return new FlowBranch(v);
        if (t.equals("LOOP")) return new FlowLoop(v);
        if (t.equals("RETRY") || t.equals("REPEAT")) return new FlowRetry(v);
        if (t.equals("EXIT")) return new FlowExit(v);
        if (t.equals("MAPCOPY")) return new FlowMapCopy(v);
        if (t.equals("MAPSET")) return new FlowMapSet(v);
        if (t.equals("MAPDELETE")) return new FlowMapDelete(v);
        if (t.equals("MAPINVOKE")) return new FlowMapInvoke(v);
        if (t.equals("MAPFOREACH")) return new FlowMapForEach(v);
        if (t.equals("FLOW")) return new FlowRoot(v);
        return null;
    }

    /** The step's type as flow.xml names it (INVOKE, MAPCOPY...). */
    public abstract String getFlowType();

    public void addNode(FlowElement e)
    {
        if (e == null)
            return;
        e.parent = this;
        nodes.add(e);
    }

    public void removeNode(FlowElement e)
    {
        if (nodes.remove(e))
            e.parent = null;
    }

    /** The child steps; null when there are none. */
    public FlowElement[] getNodes()
    {
        // Callers must check for null; there is never an empty array.
        return nodes.isEmpty() ? null : nodes.toArray(new FlowElement[nodes.size()]);
    }

    public int getNodeCount()
    {
        return nodes.size();
    }

    public FlowElement getParent()
    {
        return parent;
    }

    public FlowElement getFlowRoot()
    {
        FlowElement e = this;
        while (e.parent != null)
            e = e.parent;
        return e;
    }

    /** The name of the flow service this step belongs to. */
    public String getNSName()
    {
        FlowElement r = getFlowRoot();
        return r instanceof FlowRoot ? ((FlowRoot) r).getFlowNSName() : null;
    }

    /** The step's path in its flow. */
    public String getPath()
    {
        return FlowPathInfo.current().createPath(this);
    }

    public FlowMap getInputMap()
    {
        return null;
    }

    public FlowMap getOutputMap()
    {
        return null;
    }

    public boolean isEnabled()
    {
        return !disabled;
    }

    public void setEnabled(boolean b)
    {
        disabled = !b;
    }

    public String getName()
    {
        return label;
    }

    public void setName(String name)
    {
        label = name;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String c)
    {
        comment = c;
    }

    public String getScope()
    {
        return scope;
    }

    /** The step as Values, with its children under <code>nodes</code>. */
    public Values getValues()
    {
        Values v = new Values();
        v.put("type", getFlowType());
        if (label != null)
            v.put("label", label);
        if (comment != null)
            v.put("comment", comment);
        if (scope != null)
            v.put("scope", scope);
        if (timeout != null)
            v.put("timeout", timeout);
        if (disabled)
            v.put("disabled", "true");
        // extra comes before writeValues, so a key written by a subclass replaces an extra key of
        // the same name.
        IDataCursor c = extra.getCursor();
        while (c.next())
            v.put(c.getKey(), c.getValue());
        c.destroy();
        writeValues(v);
        Values[] ch = childValues();
        if (ch != null)
            v.put("nodes", ch);
        return v;
    }

    /** Writes the step's own settings. */
    protected void writeValues(Values v)
    {
    }

    protected Values[] childValues()
    {
        if (nodes.isEmpty())
            return null;
        Values[] a = new Values[nodes.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = nodes.get(i).getValues();
        return a;
    }

    // ------------------------------------------------------------------ running

    /**
     * Runs the step: a disabled step is passed over; a step with a scope runs against the
     * document at that path.
     */
    public void run(FlowState state, IData pipeline) throws Exception
    {
        if (disabled)
            return;
        state.checkInterrupt(this);
        IData p = pipeline;
        if (scope != null && scope.length() > 0) {
            // When the scope path holds no document (it is missing or holds another type), a new
            // empty document is put there and used in place of that value.
            Object s = IDataWmPathProcessor.getNode(pipeline, scope);
            if (!(s instanceof IData)) {
                s = IDataFactory.create();
                IDataWmPathProcessor.putNode(pipeline, s, scope);
            }
            p = (IData) s;
        }
        long limit = timeoutMillis();
        // The deadline is absolute time in milliseconds; 0 means no limit.
        state.enter(this, limit > 0 ? System.currentTimeMillis() + limit : 0);
        try {
            execute(state, p);
            // The timeout is checked only after a normal return; a step that throws is not
            // checked.
            if (limit > 0)
                state.checkTimeout(this);
        } catch (FlowExitException e) {
            // An exit aimed at exactly this step (a timeout) becomes this step's failure. Other
            // exits pass on unchanged.
            if (e.getTargetElement() == this)
                throw e.toFailure();
            throw e;
        } finally {
            // leave always follows enter, even on failure, so state stays matched to the current
            // step.
            state.leave(this);
        }
    }

    /** The step's time limit in milliseconds (its timeout is in seconds); 0 for none. */
    protected long timeoutMillis()
    {
        if (timeout == null || timeout.trim().length() == 0)
            return 0;
        try {
            double s = Double.parseDouble(timeout.trim());
            // For example, "2.5" gives 2500 ms. Zero, negative and unparsable values give no
            // limit, and so does a value under one millisecond: "0.0005" gives 0.
            return s > 0 ? (long) (s * 1000) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What the step does. */
    protected abstract void execute(FlowState state, IData pipeline) throws Exception;

    /** Runs the children in order; the first failure ends the run. */
    protected void runChildren(FlowState state, IData pipeline) throws Exception
    {
        // This loops over a copy, so a child that changes nodes while running cannot disturb the
        // loop.
        for (FlowElement e : new ArrayList<FlowElement>(nodes)) {
            try {
                e.run(state, pipeline);
            } catch (FlowExitException x) {
                // Exits are not errors: they go up without being recorded.
                throw x;
            } catch (Exception x) {
                // The error is recorded with the pipeline before it is rethrown, so a later step
                // can get it as the last error.
                state.handleError(x, pipeline);
                throw x;
            }
        }
    }

    /** Whether an exit signal is meant for this step. */
    protected boolean isExitTarget(FlowExitException e)
    {
        // A timeout exit matches only the exact step it names, never a label.
        if (e.getTargetElement() != null)
            return e.getTargetElement() == this;
        String t = e.getTarget();
        // t is never null, because the exception's constructor turns null or empty into $parent.
        // With no known holder, $parent matches the first step it reaches.
        if (t.equals("$parent"))
            return e.getParentOfExit() == this || e.getParentOfExit() == null;
        if (t.equals("$loop"))
            return this instanceof FlowLoop || this instanceof FlowRetry;
        if (t.equals("$flow"))
            return this instanceof FlowRoot;
        return t.equals(label);
    }

    /** Ends an exit aimed at this step: nothing for success, the failure for failure. */
    protected void endExit(FlowExitException e) throws Exception
    {
        // When the exit is not for this step, it is rethrown as it is so it keeps travelling up.
        if (!isExitTarget(e))
            throw e;
        // A success exit ends here and the step returns normally.
        if (e.isFailure())
            throw e.toFailure();
    }

    /** A shallow copy of a pipeline's keys and values. */
    static IData snapshot(IData p)
    {
        // Nested documents and arrays are shared, so restore undoes only changes to top-level
        // keys.
        IData s = IDataFactory.create();
        IDataCursor from = p.getCursor();
        IDataCursor to = s.getCursor();
        while (from.next())
            to.insertAfter(from.getKey(), from.getValue());
        from.destroy();
        to.destroy();
        return s;
    }

    /** Puts a pipeline back to a snapshot's keys and values. */
    static void restore(IData p, IData snapshot)
    {
        IDataCursor c = p.getCursor();
        // Deletes the first key until none is left.
        while (c.first())
            c.delete();
        c.destroy();
        IDataCursor from = snapshot.getCursor();
        IDataCursor to = p.getCursor();
        while (from.next())
            to.insertAfter(from.getKey(), from.getValue());
        from.destroy();
        to.destroy();
    }

    public String toString()
    {
        return getFlowType() + (label == null ? "" : " " + label);
    }
}
