package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.ArrayList;

/**
 * A sequence of steps. It exits on the first failure (<code>FAILURE</code>, the default), on
 * the first success (<code>SUCCESS</code>, where a failed step's pipeline changes are undone
 * before the next one runs), or runs every step whatever happens (<code>DONE</code>).
 */
public class FlowSequence extends FlowElement
{
    public static final String EXIT_ON_FAILURE = "FAILURE";
    public static final String EXIT_ON_SUCCESS = "SUCCESS";
    public static final String EXIT_ON_DONE = "DONE";

    protected String exitOn = EXIT_ON_FAILURE;

    public FlowSequence(Values v)
    {
        super(v);
        if (v != null) {
            String e = v.getString("exit-on");
            // An empty value keeps the FAILURE default. The value is upper-cased, so "success"
            // matches SUCCESS.
            if (e != null && e.length() > 0)
                exitOn = e.toUpperCase();
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("exit-on");
    }

    public String getFlowType()
    {
        return "SEQUENCE";
    }

    public String getExitOn()
    {
        return exitOn;
    }

    public void setExitOn(String e)
    {
        exitOn = e == null ? EXIT_ON_FAILURE : e.toUpperCase();
    }

    protected void writeValues(Values v)
    {
        v.put("exit-on", exitOn);
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        try {
            runSequence(state, pipeline);
        } catch (FlowExitException e) {
            endExit(e);
        }
    }

    protected void runSequence(FlowState state, IData pipeline) throws Exception
    {
        Exception last = null;
        boolean ranAny = false;
        // The loop runs over a copy of the steps, so steps added or removed while the sequence
        // runs do not disturb it.
        for (FlowElement e : new ArrayList<FlowElement>(nodes)) {
            if (!e.isEnabled())
                continue;
            ranAny = true;
            // A snapshot is taken only for SUCCESS, the one mode that undoes a failed step's
            // pipeline changes.
            IData before = EXIT_ON_SUCCESS.equals(exitOn) ? snapshot(pipeline) : null;
            try {
                e.run(state, pipeline);
                if (EXIT_ON_SUCCESS.equals(exitOn))
                    return;
            } catch (FlowExitException x) {
                // Exits are passed on untouched, so a step's exit is never counted as a failure;
                // execute ends it with endExit.
                throw x;
            } catch (Exception x) {
                // The host's handler sees the failure in every mode, including before FAILURE
                // rethrows it.
                state.handleError(x, pipeline);
                if (EXIT_ON_FAILURE.equals(exitOn))
                    throw x;
                if (EXIT_ON_SUCCESS.equals(exitOn))
                    restore(pipeline, before);
                last = x;
            }
        }
        // Under SUCCESS, reaching here means every enabled step failed, so the last failure is
        // rethrown. With no enabled step nothing is thrown. Under DONE, failures end here without
        // being thrown.
        if (EXIT_ON_SUCCESS.equals(exitOn) && ranAny && last != null)
            throw last;
    }
}
