package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

/**
 * A transformer in a map: its input map fills a fresh input document from the pipeline, the
 * service runs on that document, and its output map copies the results into the pipeline.
 */
public class FlowMapInvoke extends FlowInvoke implements FlowMapOperation
{
    public FlowMapInvoke(Values v)
    {
        super(v);
    }

    public String getFlowType()
    {
        return "MAPINVOKE";
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        map(state, pipeline, pipeline);
    }

    public void map(FlowState state, IData source, IData target) throws Exception
    {
        if (disabled)
            return;
        if (service == null)
            throw new FlowException("Transformer has no service");
        // The service gets a fresh document, never the pipeline; only what the input map puts
        // there reaches it.
        IData in = IDataFactory.create();
        if (inputMap != null)
            inputMap.apply(state, source, in);
        state.enter(this);
        IData out;
        try {
            out = state.invokeService(service, in);
        } finally {
            state.leave(this);
        }
        // A null result is taken as the input document, so the output map can still read what the
        // input map set.
        if (out == null)
            out = in;
        if (outputMap != null)
            outputMap.apply(state, out, target);
    }

    /** The output map's operation whose label (or target field name) is the given name. */
    public FlowElement getOutputNode(String name)
    {
        if (outputMap == null || name == null)
            return null;
        for (FlowElement e : outputMap.nodes) {
            if (name.equals(e.getName()))
                return e;
            // The target match is by prefix: name "a" also matches a copy to "/ab".
            if (e instanceof FlowMapCopy && ((FlowMapCopy) e).getMapTo() != null
                    && ((FlowMapCopy) e).getMapTo().startsWith("/" + name))
                return e;
        }
        // A name matches a label or target before it is tried as an index, so a step labelled "0"
        // wins over the first step. A non-numeric name or an index out of range gives null.
        try {
            int i = Integer.parseInt(name);
            return i >= 0 && i < outputMap.nodes.size() ? outputMap.nodes.get(i) : null;
        } catch (NumberFormatException x) {
            return null;
        }
    }

    public String[][] getPathAttributes()
    {
        // A transformer has no field paths of its own; the operations in its maps carry them.
        return new String[0][];
    }

    public void setPathAttribute(String attribute, String path)
    {
    }
}
