package com.wm.app.b2b.server.debugger;

import java.util.List;
import java.util.Stack;

/**
 * The state of one debugging session: the client, the breakpoints it set and the stack of steps
 * the debugged flow is in (the innermost on top).
 */
public class BreakPointSession {

    private final BreakPointClientData client;
    private final List<BreakPoint> breakPoints;
    /**
     * Starts empty for each session. The getter returns this same stack, so callers push and pop
     * on it directly.
     */
    private final Stack<BreakPoint> callStack = new Stack<BreakPoint>();

    public BreakPointSession(BreakPointClientData client, List<BreakPoint> breakPoints) {
        this.client = client;
        this.breakPoints = breakPoints;
    }

    public BreakPointClientData getClient() { return client; }
    public List<BreakPoint> getBreakPoints() { return breakPoints; }
    public Stack<BreakPoint> getCallStack() { return callStack; }

    /** True when a breakpoint is set on the step. */
    public boolean isBreakPoint(String serviceName, String path) {
        // A null breakpoint list means no breakpoints are set, so this returns false. It stops at
        // the first breakpoint that matches.
        for (int i = 0; breakPoints != null && i < breakPoints.size(); i++)
            if (breakPoints.get(i).matches(serviceName, path))
                return true;
        return false;
    }
}
