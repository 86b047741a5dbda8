package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A repeat step: runs its children again while they fail (<code>FAILURE</code>, the default)
 * or while they succeed (<code>SUCCESS</code>), at most count more times (-1 for no limit),
 * waiting back-off seconds between runs. Before a run after a failure, the pipeline is put
 * back as it was.
 */
public class FlowRetry extends FlowSequence
{
    protected int count;
    protected long backoff;
    protected String repeatOn = "FAILURE";

    public FlowRetry(Values v)
    {
        super(v);
        if (v != null) {
            // Count and backoff are 0 when missing or not an integer.
            count = parse(v.getString("count"), 0);
            backoff = parse(v.getString("backoff"), 0);
            String r = v.getString("repeat-on");
            if (r != null && r.length() > 0)
                repeatOn = r.toUpperCase();
        }
    }

    private static int parse(String s, int def)
    {
        if (s == null || s.trim().length() == 0)
            return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("count") || key.equals("backoff") || key.equals("repeat-on");
    }

    public String getFlowType()
    {
        return "RETRY";
    }

    protected void writeValues(Values v)
    {
        v.put("count", Integer.toString(count));
        v.put("backoff", Long.toString(backoff));
        v.put("repeat-on", repeatOn);
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        boolean onSuccess = "SUCCESS".equals(repeatOn);
        int done = 0;
        while (true) {
            // A copy is taken before every run so a failed run can be undone; the pipeline is not
            // restored before a repeat after success.
            IData before = snapshot(pipeline);
            try {
                runChildren(state, pipeline);
                if (!onSuccess)
                    return;
            } catch (FlowExitException e) {
                endExit(e);
                return;
            } catch (Exception e) {
                if (onSuccess)
                    throw e;
                // Count limits reruns: 0 runs once, 2 runs up to three times, -1 has no limit.
                // Once the limit is reached, the last failure is thrown.
                if (count >= 0 && done >= count)
                    throw e;
                restore(pipeline, before);
            }
            if (onSuccess && count >= 0 && done >= count)
                return;
            done++;
            if (backoff > 0)
                Thread.sleep(backoff * 1000L);
            // Checked before every rerun, so even a loop with no limit can be stopped between
            // runs.
            state.checkInterrupt(this);
        }
    }
}
