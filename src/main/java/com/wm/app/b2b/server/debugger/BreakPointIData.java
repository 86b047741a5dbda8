package com.wm.app.b2b.server.debugger;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * An entry of a debugged flow's call stack: the step it stopped at (as a breakpoint) with the
 * pipeline ("pipeline") it had there.
 */
public class BreakPointIData {

    public static final String PIPELINE = "pipeline";

    private final BreakPoint breakPoint;
    private final IData pipeline;

    public BreakPointIData(BreakPoint breakPoint, IData pipeline) {
        this.breakPoint = breakPoint;
        this.pipeline = pipeline;
    }

    public BreakPoint getBreakPoint() { return breakPoint; }
    public IData getPipeline() { return pipeline; }

    /** The call stack entries of a "$callStack" list, in order. */
    public static List<BreakPointIData> getBreakPointsIData(Values v) {
        List<BreakPointIData> l = new ArrayList<BreakPointIData>();
        // Elements that are not documents are skipped, so the result can be shorter than the list.
        // Entries keep the list's order.
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (!(o instanceof IData))
                continue;
            IData d = (IData) o;
            IDataCursor c = d.getCursor();
            // Null when the entry has no "pipeline" document. The breakpoint is still read from
            // the whole entry.
            IData pipe = IDataUtil.getIData(c, PIPELINE);
            c.destroy();
            l.add(new BreakPointIData(BreakPoint.fromIData(d), pipe));
        }
        return l;
    }
}
