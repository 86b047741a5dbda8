package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.lang.ns.NSName;

import java.io.IOException;

/**
 * Service Finder - responsible for resolving a service node to a BaseService.
 */
public interface IServiceFinder {

	/**
     * Updates the service package if necessary. 
     *
     * @param pstate The state of protocol.
     * @param svc The service name.
     * @return If the package is reloaded.
     * @exception IOException If an exception occurs.
     */
    public boolean updatePackage(ProtocolState pstate, NSName svc) throws IOException;

    /**
     * Finds a service using a ProtocolState.
     *
     * @param ps           The protocol state.
     * @param svcName   The service name.
     * @return The service.
     * @exception IOException If an IOException occurs.
     */
    public BaseService findService(ProtocolState ps, NSName svcName) throws IOException;

}
