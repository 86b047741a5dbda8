package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Factory for creating BaseTransports for a specific transport type.
 */
public abstract class TransportFactory
{

    /**
     * Hashtable used to register all the BaseTransports created by this factory. Key is the
     * transport id, and value is the BaseTransport object with that id.
     */
    protected Hashtable _transportRegistry = new Hashtable(5);


    /**
     * Create a BaseTransport
     *
     * @param id The transport ID to use for this BaseTransport
     * @param props Connection properties for the BaseTransport
     * @return a BaseTransport of the specific type for which this TransportFactory is tailored
     * @exception TransportException if the transport cannot be created
     */
    public abstract BaseTransport createTransport(String id, IData props) throws TransportException;


    /**
     * Get the BaseTransport with the given id, if found in the registry.
     *
     * @param id The transport ID to be used in the registry lookup
     * @return a BaseTransport if it is found in the registry or null if it is not
     */
    public BaseTransport getTransport(String id)
    {
        // Returns null for an unknown id. Hashtable throws NullPointerException for a null id.
        return (BaseTransport) _transportRegistry.get(id);
    }


    /**
     * Get all created BaseTransports
     *
     * @return BaseTransports created by this factory
     */
    public BaseTransport[] getAllTransports()
    {
        Collection c = _transportRegistry.values();
        // The array is a snapshot; transports added or removed later do not change it.
        BaseTransport[] bt = new BaseTransport[c.size()];
        return (BaseTransport[]) c.toArray(bt);
    }


    /**
     * Remove a BaseTransport from the registry
     *
     * @param id The transport ID to be removed from the registry
     */
    public void removeTransport(String id)
    {
        // An unknown id is ignored. The removed transport is not disconnected.
        _transportRegistry.remove(id);
    }


    /**
     * Start. Default implementation is empty method that does nothing.
     */
    public void start() throws TransportException {}


    /**
     * Shutdown. Default implementation walks through all registered transports disconnecting each.
     */
    public void shutdown() throws TransportException
    {
        // A TransportException from one transport is logged and the loop moves on; other
        // exceptions end it. Transports stay registered after shutdown.
        Enumeration e = _transportRegistry.elements();
        while (e.hasMoreElements())
        {
            try
            {
                ((BaseTransport) e.nextElement()).disconnect();
            }
            catch (TransportException tpe)
            {
                JournalLogger.logError(6, 99, tpe.getLocalizedMessage());
            }
        }
    }
}
