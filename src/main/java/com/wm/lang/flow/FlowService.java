package com.wm.lang.flow;

/**
 * A service implemented by a flow.
 */
public interface FlowService
{
    /** The web service descriptor the flow was generated for. */
    public void setParentWSD(String parentWSD);

    /**
     * The descriptor last passed to setParentWSD.
     */
    public String getParentWSD();
}
