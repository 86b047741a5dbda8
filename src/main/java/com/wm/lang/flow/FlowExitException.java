package com.wm.lang.flow;

/**
 * An EXIT step's signal travelling up the flow to the step it exits: <code>$parent</code>,
 * <code>$loop</code>, <code>$flow</code> or the step of a label, with success or failure.
 */
public class FlowExitException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String target;
    private final boolean failure;
    private final FlowElement parentOfExit;
    private FlowElement targetElement;

    public FlowExitException(String target, boolean failure, String message, FlowElement parentOfExit)
    {
        super(message);
        // getTarget is never null: a missing target means $parent.
        this.target = target == null || target.length() == 0 ? "$parent" : target;
        this.failure = failure;
        this.parentOfExit = parentOfExit;
    }

    /** An exit aimed at one step (a step that timed out). */
    public FlowExitException(FlowElement target, String message)
    {
        // Always a failure. isExitTarget compares targetElement first, so "$step" is never matched
        // against labels.
        this("$step", true, message, null);
        this.targetElement = target;
    }

    public FlowElement getTargetElement()
    {
        return targetElement;
    }

    public String getTarget()
    {
        return target;
    }

    public boolean isFailure()
    {
        return failure;
    }

    /** The step that holds the EXIT step (what <code>$parent</code> exits). */
    public FlowElement getParentOfExit()
    {
        return parentOfExit;
    }

    /** The failure of the exited step. */
    public FlowException toFailure()
    {
        String m = getMessage();
        // An empty message gets a default text, so the failure always has one.
        return new FlowException(m == null || m.length() == 0 ? "Flow step exited with failure" : m);
    }
}
