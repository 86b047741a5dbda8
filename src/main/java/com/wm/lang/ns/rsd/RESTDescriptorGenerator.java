package com.wm.lang.ns.rsd;

import com.wm.lang.ns.NSRESTDescriptor;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a REST descriptor in an API description format.
 */
public interface RESTDescriptorGenerator
{
    /** A generator for the given descriptor. */
    public RESTDescriptorGenerator createInstance(NSRESTDescriptor nsNode);

    /** The description of the descriptor this generator was made for. */
    public String getRESTDescriptor() throws Exception;

    /**
     * Writes the description of the node passed here to the writer.
     */
    public void writeRESTDescriptor(NSRESTDescriptor nsNode, Writer writer) throws IOException;
}
