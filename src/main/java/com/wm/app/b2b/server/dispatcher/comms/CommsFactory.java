/*
 * Keeps a process-wide registry that maps a factory type name to a TransportFactory, held in one
 * static HashMap shared by every method here. registerFactory reads a CLASS name and an optional
 * ENDPOINTS block from the given properties, builds the factory by reflection through its IData
 * constructor, and stores it under the given name. registerFactoryAndInitialize then walks
 * ENDPOINTS and asks that factory to create one transport per client entry. start, shutdown and
 * reconnect fan a single call out to the registered factories or to their transports.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.JournalLogger;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class CommsFactory
{
    /**
     * Keyed by factory type name; registering a second factory under a name already present
     * replaces the first.
     */
    private static HashMap  _factoryRegistry = new HashMap(5);
    
    public static final String KEY_FACTORY_TYPE    = "FactoryType";
    public static final String KEY_TRANSPORT_TYPE  = "TransportType";
    
    
    /**
     * Taken once from the JVM default when the class loads, so later changes to the default locale
     * are not seen here.
     */
    private static Locale _locale = Locale.getDefault();
    public static Locale getLocale() 
    {
        return _locale;
    }
    public static void registerTransportFactory(
        String         factoryType,
        TransportFactory factory)
    {
    	// A null name or a null factory is ignored and nothing is stored.
    	if ( (null != factoryType) && (null != factory) )
    	{
    	  _factoryRegistry.put(factoryType, factory);
    	}
    }

    public static TransportFactory getFactory(String factoryType)
    {
        // Yields null when nothing is registered under that type.
        return (TransportFactory)_factoryRegistry.get(factoryType);
    }

    public static TransportFactory[] getAllFactories()
    {
        Collection c = _factoryRegistry.values();
        TransportFactory[] bt = new TransportFactory[c.size()];
        // toArray fills the presized array and returns it; the order follows HashMap iteration,
        // not the order of registration.
        return (TransportFactory[])c.toArray(bt);
    }

    public static BaseTransport[] getTransports(String factoryType)
    {
        // A null type returns null without touching the registry.
        if (null == factoryType)
        {
          return null;
        }
        TransportFactory tf = 
          (TransportFactory)_factoryRegistry.get(factoryType);
        return tf.getAllTransports();
    }

    public static BaseTransport getTransport(String factoryType, String id)
    {
        if (null == factoryType)
        {
          return null;
        }
        TransportFactory tf = 
          (TransportFactory)_factoryRegistry.get(factoryType);
        return tf.getTransport(id);
    }

    public static void shutdown()
        throws TransportException
    {
        // Each registered factory is shut down in turn; an exception from one propagates at once,
        // so the factories after it in iteration order are left as they were.
        Set keys = _factoryRegistry.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext())
        {
          TransportFactory tf = 
            (TransportFactory)_factoryRegistry.get(it.next());
          tf.shutdown();
        }
    }

    public static void start()
        throws TransportException
    {
        // Same walk as shutdown(); a failing start stops the loop and leaves later factories
        // unstarted.
        Set keys = _factoryRegistry.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext())
        {
          TransportFactory tf = 
            (TransportFactory)_factoryRegistry.get(it.next());
          tf.start();
        }
    }

    public static void shutdown(String factoryType)
        throws TransportException
    {
        TransportFactory tf = 
          (TransportFactory)_factoryRegistry.get(factoryType);
        // An unknown type is a no-op rather than an error.
        if (null != tf)
        {
          tf.shutdown();
        }
    }

    public static void reconnect(
        String         factoryType,
        IData          props)
        throws TransportException
    {
        TransportFactory tf = null;
                
        // Every transport of the named factory reconnects with that factory and the same props; a
        // null type does nothing.
        if (null != factoryType)
        {
          tf = 
            (TransportFactory)_factoryRegistry.get(factoryType);
          BaseTransport[] bt = tf.getAllTransports();
          int ix;
          for (ix = 0; ix < bt.length; ix++)
          {
            bt[ix].reconnect(tf, props);
          }
        }
    }

    public static TransportFactory registerFactory(
        String         factoryName,
        IData          props)
        throws TransportException
    {
        IDataCursor props_c = props.getCursor();
        IData endPoints = null;
        // ENDPOINTS is optional; when it is absent the factory constructor receives null.
        if (props_c.first("ENDPOINTS"))
        {
          endPoints = (IData)props_c.getValue();
        }
        
        String facClass = null;
        if (props_c.first("CLASS"))
        {
          facClass = (String)props_c.getValue();
        }
        
        // the factory class is loaded by name and built through its IData constructor
        TransportFactory tf = null;
        try
        {
          // A missing CLASS entry leaves facClass null, so Class.forName throws and the catch
          // below reports it as a registration failure.
          Class factoryClass = Class.forName(facClass);
          Class iDataclass= Class.forName("com.wm.data.IData");
          Class[] classes = new Class[1]; 
          classes[0] = iDataclass;
          // The factory class needs a public constructor that takes exactly one IData.
          Constructor factoryCon = factoryClass.getConstructor(classes);
          Object[] obj = new Object[1];
          obj[0] = endPoints;
          tf = (TransportFactory)factoryCon.newInstance(obj);
        }
        catch (Exception ce)
        {
          // Any failure, such as an unknown class, no such constructor, a constructor that throws,
          // or a class that is not a TransportFactory, surfaces as one TransportException naming
          // the class.
          throw new TransportException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_REGISTER_FACTORY, "", facClass);
        }
        // The factory is stored only after it was built, replacing any factory already under this
        // name.
        registerTransportFactory(factoryName, tf);
        JournalLogger.logDebugPlus(2, 28, 98, factoryName);
        props_c.destroy();
        return tf;
    }

    public static void registerFactoryAndInitialize(
        String         factoryName,
        IData          props)
        throws TransportException
    {
        // registerFactory opens its own cursor on props, so this method reads ENDPOINTS again with
        // a second one.
        TransportFactory tf = registerFactory(factoryName, props);
        
        IDataCursor propsCr = props.getCursor();
        // Expected shape: ENDPOINTS holds endpoint IData values, each with an optional CLIENTS
        // IData keyed by client id; for example an endpoint with CLIENTS {c1, c2} leads to
        // createTransport("c1", …) and then createTransport("c2", …).
        if (propsCr.first("ENDPOINTS"))
        {
          IData endPoints = (IData)propsCr.getValue();	 
          IDataCursor endPointsCr = endPoints.getCursor();
          // On a fresh cursor next() moves to the first entry, so every endpoint is visited;
          // endpoints without CLIENTS are skipped.
          while (endPointsCr.next())
          {
            IData endPoint = (IData)endPointsCr.getValue();
            IDataCursor endPointCr = endPoint.getCursor();
            
            if (endPointCr.first("CLIENTS"))
            {
              IData clients = (IData)endPointCr.getValue();
              IDataCursor clientsCr = clients.getCursor();
              while (clientsCr.next())
              {
                tf.createTransport(clientsCr.getKey(), (IData)clientsCr.getValue());
              }
            }
          }
        }
        propsCr.destroy();
    }
}
