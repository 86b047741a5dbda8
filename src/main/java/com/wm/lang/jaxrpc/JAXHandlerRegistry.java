package com.wm.lang.jaxrpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * The handlers web service descriptors may use, by name, separately for provider (inbound)
 * and consumer (outbound) descriptors. A handler is initialised with its handler information
 * when it is registered.
 */
public class JAXHandlerRegistry
{
    /**
     * One registry is shared by the whole process; the protected constructor leaves room only for
     * subclasses.
     */
    private static final JAXHandlerRegistry current = new JAXHandlerRegistry();

    private final Map<String, Object> inbound = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> outbound = new ConcurrentHashMap<String, Object>();
    /**
     * Info is keyed by direction prefix, so the same name keeps separate information for each
     * direction. Example: inbound "auth" is stored as "in:auth".
     */
    private final Map<String, HandlerInfo> infos = new ConcurrentHashMap<String, HandlerInfo>();

    protected JAXHandlerRegistry()
    {
    }

    public static JAXHandlerRegistry current()
    {
        return current;
    }

    private static String key(String name, boolean isInbound)
    {
        return (isInbound ? "in:" : "out:") + name;
    }

    /**
     * Registers a handler (a JAX-RPC Handler or an IHandler) under a name for inbound or outbound
     * descriptors, initialising it with its information.
     */
    public void register(String name, Object handler, HandlerInfo info, boolean isInbound) throws JAXRPCException
    {
        // ConcurrentHashMap holds no null keys or values, so both are required.
        if (name == null || handler == null)
            throw new JAXRPCException("A handler needs a name and an implementation");
        if (!(handler instanceof Handler) && !(handler instanceof IHandler))
            throw new JAXRPCException("Handler " + name + " is neither a JAX-RPC Handler nor an IHandler");
        try {
            // With null info the handler is registered without init.
            if (info != null) {
                if (handler instanceof IHandler)
                    ((IHandler) handler).init(info);
                else
                    ((Handler) handler).init(info);
            }
        } catch (RuntimeException e) {
            // A handler whose init throws is not registered.
            throw new JAXRPCException("Handler " + name + " could not be initialised", e);
        }
        (isInbound ? inbound : outbound).put(name, handler);
        // Registering a name again replaces its handler without destroying the old one. It keeps
        // the old info when the new info is null.
        if (info != null)
            infos.put(key(name, isInbound), info);
    }

    /** Removes a handler; returns it, or null when none was registered under the name. */
    public Object unregister(String name, boolean isInbound)
    {
        infos.remove(key(name, isInbound));
        Object h = (isInbound ? inbound : outbound).remove(name);
        // destroy is called once the handler is removed. IHandler is checked first, so an object
        // of both types is destroyed as an IHandler.
        if (h instanceof IHandler)
            ((IHandler) h).destroy();
        else if (h instanceof Handler)
            ((Handler) h).destroy();
        return h;
    }

    /** The handler of a name; null when none is registered. */
    public Object find(String name, boolean isInbound)
    {
        // A null name gives null, because ConcurrentHashMap.get rejects a null key.
        return name == null ? null : (isInbound ? inbound : outbound).get(name);
    }

    public HandlerInfo getHandlerInfo(String name, boolean isInbound)
    {
        return infos.get(key(name, isInbound));
    }

    public String[] getHandlerNames(boolean isInbound)
    {
        Map<String, Object> m = isInbound ? inbound : outbound;
        // The names as of this call; later registrations do not change the array.
        return m.keySet().toArray(new String[m.size()]);
    }
}
