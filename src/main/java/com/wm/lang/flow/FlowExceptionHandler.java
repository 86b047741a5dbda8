package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * What the flow interpreter asks of its host when a step fails: record the error (so a later
 * step can get the last error), give it back, and clear it.
 */
public abstract class FlowExceptionHandler
{
    /** The most recent error, as IData; null when there is none. */
    public abstract IData getException();

    /**
     * After this, getException gives null until the next handleError.
     */
    public abstract void resetException();

    /** Records an error raised by a step, with the pipeline at that moment. */
    public abstract void handleError(Exception e, Values pipeline);
}
