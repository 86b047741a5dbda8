package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Defines the interface that must be supported to implement an invoke chain step.
 */
public interface InvokeChainProcessor {
    /**
     * Each step must call the next step in the chain itself; if it does not, the steps after it do
     * not run for this invocation.
     */
    public void process(Iterator chain, BaseService service,
                        IData pipeline, ServiceStatus status) throws ServerException;
}
