package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Values;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * A loop step: runs its children once for each element of the input list, with the list's
 * field holding the element during the run; the output field's value after each run is
 * collected into the output list. The input list is put back afterwards.
 */
public class FlowLoop extends FlowSequence
{
    protected String inArray;
    protected String outArray;

    public FlowLoop(Values v)
    {
        super(v);
        if (v != null) {
            inArray = v.getString("in-array");
            outArray = v.getString("out-array");
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("in-array") || key.equals("out-array");
    }

    public String getFlowType()
    {
        return "LOOP";
    }

    protected void writeValues(Values v)
    {
        if (inArray != null)
            v.put("in-array", inArray);
        if (outArray != null)
            v.put("out-array", outArray);
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        if (inArray == null || inArray.length() == 0)
            throw new FlowException("Loop step has no input list");
        // The same parsed path is used to put each element in and to put the list back.
        WmPathItem[] in = WmPathInfo.parsePath(inArray);
        Object list = IDataWmPathProcessor.getNode(pipeline, in);
        // A missing list runs nothing and leaves the output list unset.
        if (list == null)
            return;
        // Only a java.util.List or a Java array can be looped over.
        if (!(list instanceof List) && !list.getClass().isArray())
            throw new FlowException(FlowExceptionBundle.class, FlowExceptionBundle.NOT_AN_ARRAY, "", new Object[] { inArray });
        WmPathItem[] out = (outArray == null || outArray.length() == 0) ? null : WmPathInfo.parsePath(outArray);
        // An exit aimed at this loop (by label or $loop) ends it after the current element, whose
        // output is still collected. A failure exit throws instead. Exits aimed elsewhere pass up.
        forEach(list, pipeline, in, pipeline, out, () -> {
            try {
                runChildren(state, pipeline);
                return true;
            } catch (FlowExitException e) {
                endExit(e);
                return false;
            }
        });
    }

    /** One run of a loop's body; false ends the loop after this element. */
    interface Body
    {
        boolean run() throws Exception;
    }

    /**
     * Runs the body once for each element of the list, with the element at the input path of
     * source; when out is set, its value in target after each run is collected and put there as
     * an array at the end. The list is put back afterwards.
     */
    static void forEach(Object list, IData source, WmPathItem[] in, IData target, WmPathItem[] out, Body body) throws Exception
    {
        List<Object> results = out == null ? null : new ArrayList<Object>();
        // A List is copied to an array first, so changes the body makes to it do not change the
        // count.
        Object items = list instanceof List ? ((List<?>) list).toArray() : list;
        int n = Array.getLength(items);
        try {
            for (int i = 0; i < n; i++) {
                IDataWmPathProcessor.putNode(source, Array.get(items, i), in);
                boolean go = body.run();
                // The output is collected before the break, so the element that ends the loop
                // still adds its value.
                if (results != null)
                    results.add(IDataWmPathProcessor.getNode(target, out));
                if (!go)
                    break;
            }
        } finally {
            // The original list is put back even when the body throws. The output list is then not
            // written, because the exception skips that step.
            IDataWmPathProcessor.putNode(source, list, in);
        }
        if (results != null)
            IDataWmPathProcessor.putNode(target, toArray(results), out);
    }

    /** A list as an array of the most specific type its elements share. */
    static Object toArray(List<Object> l)
    {
        // Examples: [String, String] gives String[], and [Integer, Long] gives Object[] (no common
        // supertype is sought). Any IData element counts as IData. Nulls are ignored, and an empty
        // or all-null list gives Object[].
        Class<?> type = null;
        for (Object o : l) {
            if (o == null)
                continue;
            Class<?> c = o instanceof IData ? IData.class : o.getClass();
            if (type == null)
                type = c;
            else if (!type.isAssignableFrom(c))
                type = Object.class;
        }
        if (type == null)
            type = Object.class;
        Object a = Array.newInstance(type, l.size());
        for (int i = 0; i < l.size(); i++)
            Array.set(a, i, l.get(i));
        return a;
    }
}
