package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * An exit step: leaves its parent (<code>$parent</code>), the nearest loop
 * (<code>$loop</code>), the whole flow (<code>$flow</code>) or the step of a label, with
 * success or with failure and a message (which may hold <code>%path%</code> variables).
 */
public class FlowExit extends FlowElement
{
    /** The signals an exit can give. */
    public static final String[] signalOptions = { "SUCCESS", "FAILURE" };

    /**
     * These apply when from or signal is missing or empty: leave the parent, with success.
     */
    protected String from = "$parent";
    protected String signal = signalOptions[0];
    protected String failureMessage;
    /** True for an exit the server makes (a timeout) rather than one in the flow. */
    protected boolean generated;

    public FlowExit(Values v)
    {
        this(v, false);
    }

    public FlowExit(Values v, boolean generated)
    {
        super(v);
        this.generated = generated;
        if (v != null) {
            String f = v.getString("from");
            if (f != null && f.length() > 0)
                from = f;
            String s = v.getString("signal");
            if (s != null && s.length() > 0)
                signal = s.toUpperCase();
            failureMessage = v.getString("failure-message");
        }
    }

    protected boolean isOwnKey(String key)
    {
        return super.isOwnKey(key) || key.equals("from") || key.equals("signal") || key.equals("failure-message");
    }

    public String getFlowType()
    {
        return "EXIT";
    }

    protected void writeValues(Values v)
    {
        v.put("from", from);
        v.put("signal", signal);
        if (failureMessage != null)
            v.put("failure-message", failureMessage);
    }

    public String getFrom()
    {
        return from;
    }

    public boolean isFailure()
    {
        return signalOptions[1].equalsIgnoreCase(signal);
    }

    public boolean isGenerated()
    {
        return generated;
    }

    public void setLocalizedExceptionInfo(String key, String sourceId, Object[] args)
    {
        try {
            ResourceBundle b = ResourceBundle.getBundle(FlowExceptionBundle.class.getName());
            // If the bundle or key cannot be found, or formatting fails, the key itself becomes
            // the message.
            failureMessage = MessageFormat.format(b.getString(key), args == null ? new Object[0] : args);
        } catch (Exception e) {
            failureMessage = key;
        }
    }

    public void setLocalizedExceptionInfo(String key, String sourceId, String arg)
    {
        setLocalizedExceptionInfo(key, sourceId, new Object[] { arg });
    }

    /** The signal of this exit, leaving the given step's parent when it is not in a flow. */
    FlowExitException signal(FlowElement current, IData pipeline)
    {
        // Variables are filled from the pipeline as it is when the exit runs.
        String msg = failureMessage == null ? null : FlowCondition.substitute(failureMessage, pipeline);
        // For an exit with no parent of its own (one the server makes), the parent of the current
        // step is what $parent leaves.
        FlowElement p = parent != null ? parent : (current == null ? null : current.getParent());
        return new FlowExitException(from, isFailure(), msg, p);
    }

    protected void execute(FlowState state, IData pipeline) throws Exception
    {
        // This always throws. The exit ends in the first step up the flow whose isExitTarget
        // matches.
        throw signal(this, pipeline);
    }
}
