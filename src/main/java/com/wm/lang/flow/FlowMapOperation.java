package com.wm.lang.flow;

import com.wm.data.IData;

/**
 * An operation of a map step: it reads the source pipeline and changes the target pipeline
 * (the same pipeline, except in a transformer's own input and output maps).
 */
public interface FlowMapOperation
{
    /**
     * For a step running in the pipeline, source and target are the same document, so its writes
     * are seen by its own later reads.
     */
    public void map(FlowState state, IData source, IData target) throws Exception;

    /** The step's field paths: pairs of attribute name and path. */
    public String[][] getPathAttributes();

    /** Sets a field path attribute (as named by getPathAttributes). */
    public void setPathAttribute(String attribute, String path);
}
