package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.LocalizedException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Captures information about a package state.
 */

public class PackageState
{
    /**
     * The node type associated with a load state.
     */
    public enum NodeType
    {
        /** A service. */
        SERVICE,
        
        /** A record schema. */
        RECORD_SCHEMA,
        
        /** A node other than a service or record. */
        OTHER,
    }
    
    /**
     * The load state of a node.
     */
    public enum LoadStateType
    {
        /** Loaded successfully. Used for services and record schemas. */
        LOADED_OK,
        
        /** Successfully loaded but with warnings. Only used for services.*/
        LOADED_WARNED,
        
        /** Not loaded. Used for services and record schemas. */
        NOT_LOADED,
    }
    
    /**
     * Package name.
     */
    private final String _name;
    
    /** Package. */
    private Package _package;
    
    /** Captures information about a node and its load state. */
    private static class LoadRecord
    {
        public LoadRecord(String name, NodeType type, LoadStateType loadState, String message, LocalizedException exception)
        {
            this.name = name;
            this.type = type;
            this.loadState = loadState;
            // A null message is stored as null; toMessages then maps the name to null unless an
            // exception is present.
            this.message = message;
            // Every record gets its own empty, mutable warnings list, so the warning scans can
            // call size() without a null check.
            warnings = new ArrayList<String>();
            this.exception = exception;
        }
        
        public String toString()
        {
            return "name: " + name + "; type: " + type + "; state: " + loadState + "; message: " + message + "; warnings: " + warnings;
        }

        /**
         * Name to uniquely identify the node.
         * Use the qualified name of the node. In other words, include 
         * the current namespace and scope as part of the identifier.
         * 
         * For services, this is just the FQN of the service.
         * For record schemas, this is the scope (NSRecord) or the 
         * FQN of the document type.
         */
        public String name;
        
        /** The node type. */
        public NodeType type;
        
        /**
         * A list of warnings generated during loading. 
         * Only used for services (not record schemas). 
         */
        public List<String> warnings;
        
        /** Indicates whether node was loaded (possibly with warnings) or not loaded. */
       public LoadStateType loadState;

        /**
         * The details of why the node was not loaded.
         */
        public String message;

        /**
         * The exception that caused the node to not load. 
         */
        public LocalizedException exception;
    }
    
    /** Name of nodes and their load state. Key is node name, value is Load state. */
    private final Map<String, LoadRecord> _loadStates;
    
    /** Indicates whether the package is enabled. */
    private boolean _isEnabled = false;
    
    /** Indicates whether the package is quiesced. */
    private boolean _isQuiesced = false;
    
    /** Indicates if a key is required to run any services in this package. */
    private boolean _isKeyRequired = false;
    
    /** Indicates if the key is currently valid. */
    private boolean _isKeyValid = false;
    
    /** Indicates whether this package should be hidden from the list of packages. */
    private boolean _isHidden = false;

    /**
     * A Package that is the associated package.
     *
     * @param pkg The package.
     */
    public PackageState(Package pkg)
    {
        _name = pkg.getName();
        _package = pkg;
        // TreeMap keeps node names sorted, so every list built by iterating the map comes out in
        // name order.
        _loadStates = new TreeMap<String, LoadRecord>();
    }

    /**
     * Returns the package name.
     *
     * @return The name of the package.
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Is the package enabled?
     *
     * @return <CODE>true</CODE> if the package is enabled and
     * <CODE>false</CODE> if the package is disabled.
     */
    public boolean isEnabled()
    {
        return _isEnabled;
    }
    
    /**
     * Set the package's enabled flag.
     * 
     * @param b Set <CODE>true</CODE> if enabled.
     */
    public void setEnabled(boolean b)
    {
        _isEnabled = b;
    }

    /**
     * Is the package quiesced?
     *
     * @return <CODE>true</CODE> if the package is quiesced and
     * <CODE>false</CODE> if the package is not quiesced.
     */
    public boolean isQuiesced()
    {
        return _isQuiesced;
    }
    
    /**
     * Set the package's quiesced flag.
     * 
     * @param b Set <CODE>true</CODE> to quiesce package.
     */
    public void setQuiesced(boolean b)
    {
        _isQuiesced = b;
    }

    /**
     * Returns a count of the number of nodes successfully loaded.
     *
     * @return The number of nodes successfully loaded.
     */
    public int getLoadOkCount()
    {
        // Counts every node type, so record schemas are included with services; LOADED_WARNED
        // nodes are not counted as OK.
        return getNameList(null, LoadStateType.LOADED_OK).size();
    }

    /**
     * Returns a count of the number of nodes not successfully loaded.
     *
     * @return The number of nodes not loaded.
     */
    public int getLoadErrorCount()
    {
        // Counts failed nodes of every type, services and record schemas alike.
        return getNameList(null, LoadStateType.NOT_LOADED).size();
    }

    /**
     * Called when a service could not be loaded.
     * 
     * @param svcName The name of the Service which could not be loaded.
     * @param exception The cause of the error.
     */
    public void setNotLoaded(String svcName, LocalizedException exception)
    {
        // Replaces any earlier record for the name, which drops its warnings and its earlier
        // state.
        _loadStates.put(svcName, new LoadRecord(svcName, NodeType.SERVICE, LoadStateType.NOT_LOADED, null, exception));
    }
    
    /**
     * Called when a service could not be loaded.
     *
     * @param name  The name of the Service which could not be loaded.
     * @param exception The cause of the error.
     */
    public void setNotLoaded(NSName name, LocalizedException exception)
    {
        setNotLoaded(name.getFullName(), exception);
    }

    /**
     * Called when a service could not be loaded.
     * 
     * @param svcName The name of the Service which could not be loaded.
     * @param msg Detailed message identifying the error.
     */
    public void setNotLoaded(String svcName, String msg)
    {
        // Overwrites any existing record, including one left by setLoadedWithWarning.
        _loadStates.put(svcName, new LoadRecord(svcName, NodeType.SERVICE, LoadStateType.NOT_LOADED, msg, null));
    }

    /**
     * Called when a service could not be loaded.
     * 
     * @param name The name of the Service which could not be loaded.
     * @param msg Detailed message identifying the error.
     */
    public void setNotLoaded(NSName name, String msg)
    {
        // A null message is turned into an empty string here, unlike the String overload, which
        // stores null as given.
        setNotLoaded(name.getFullName(), msg == null ? "" : msg);
    }

    /**
     * Returns a list of successfully loaded services.
     *
     * @return An enumeration containing the names of the successfully loaded
     * services. The service names are represented as <CODE>String</CODE> objects.
     * The enumeration will be empty if no services were loaded as part of the
     * package.
     */
    public Enumeration getLoaded()
    {
        // Services that loaded with warnings are not listed here, because only LOADED_OK is
        // matched.
        Set<String> services = getNameList(NodeType.SERVICE, LoadStateType.LOADED_OK);
        return new Vector<String>(services).elements();
    }

    /**
     * Returns the names of services that failed to load along with the
     * detailed error messages associated with the failure.
     *
     * @return A hashtable that maps the names of the failed service to an
     * <CODE>String</CODE> that contains the message explaining the failure.
     * The service name is represented by an <CODE>String</CODE> that gives
     * the full name of the service.  The hashtable will be empty if no
     * services failed to load.
     */
    public Hashtable getNotLoaded()
    {
        Set<String> names = getNameList(NodeType.SERVICE, LoadStateType.NOT_LOADED);
        Map<String,String> namesToMessages = toMessages(names);
        // Hashtable rejects null values, so a null message is given as an empty string.
        for (Map.Entry<String, String> e : namesToMessages.entrySet())
            if (e.getValue() == null)
                e.setValue("");
        return new Hashtable<String, String>(namesToMessages);
    }

    /**
     * Get a <b>copy</b> of the list of nodes that were <b>not</b> loaded and
     * their load state.
     * <p>
     * The key is the node name, value is the reason it did not load. The caller is 
     * free to modify the returned map without affecting the original list.
     * 
     * @return A map of node names and their associated load state.
     */
    public Map<String, String> getAllNotLoaded()
    {
        // Includes failed record schemas as well as services; the returned TreeMap is new on each
        // call.
        Set<String> names = getNameList(null, LoadStateType.NOT_LOADED);
        return toMessages(names);
    }
    
    /**
     * Given a list of names, return a list of namespace qualified names and 
     * their associated messages.
     * 
     * @param names The list of nodes.
     * @return A map where the key is the node name and value is the message.
     */
    protected Map<String, String> toMessages(Set<String> names)
    {
        Map<String,String> namesToMessages = new TreeMap<String, String>();
        
        // Key on the qualified node name and assign the message as its value.
        for (String name : names)
        {
            // Every name must come from _loadStates, as getNameList provides; an unknown name
            // gives a null record and a NullPointerException.
            LoadRecord rec = _loadStates.get(name);
            if (rec.exception == null)
            {
                namesToMessages.put(rec.name, rec.message);
            }
            else
            {
                // An exception takes priority over the stored message and is rendered in the
                // locale of the current invocation.
                String message = rec.exception.getLocalizedMessage(InvokeState.getCurrentLocale());
                namesToMessages.put(rec.name, message);
            }
        }
        
        return namesToMessages;
    }
    
    /**
     * Called when a service loads successfully.
     *
     * @param name  The name of the Service which loaded successfully.
     */
    public void setLoaded(NSName name)
    {
        setLoaded(name.getFullName());
    }

    /**
     * Called when a service loads successfully.
     * 
     * @param svcName The name of the Service which loaded successfully.
     */
    public void setLoaded(String svcName)
    {
        setLoaded(svcName, NodeType.SERVICE);
    }

    /**
     * Set a node to the "loaded" state using the specified name.
     * 
     * @param name The node name.
     * @param type The node type.
     */
    public void setLoaded(String name, NodeType type)
    {
        // An existing record is updated in place, so any warnings it collected survive the change
        // to LOADED_OK.
        LoadRecord rec = _loadStates.get(name);
        if (rec == null)
        {
            rec = new LoadRecord(name, type, LoadStateType.LOADED_OK, null, null);
            _loadStates.put(name, rec);
        }
        else
        {
            // The message and exception from an earlier failure are kept on the record, though
            // getNameList no longer lists it as not loaded.
            rec.type = type;
            rec.loadState = LoadStateType.LOADED_OK;
        }
    }

    /**
     * Called when a record schema loads successfully.
     *
     * @param name  The name of the record to set as loaded.
     */
    public void setRecordSchemaLoaded(NSName name)
    {
        setRecordSchemaLoaded(name.getFullName());
    }

    /**
     * Called when a record schema loads successfully.
     * 
     * @param name The namespace qualified name of the record to set as loaded. 
     */
    public void setRecordSchemaLoaded(String name)
    {
        // Replaces any previous record outright, unlike setLoaded(String, NodeType), which updates
        // one in place.
        _loadStates.put(name, new LoadRecord(name, NodeType.RECORD_SCHEMA, LoadStateType.LOADED_OK, null, null));
    }

    /**
     * Called when a record schema did not load successfully.
     * 
     * @param name The name of the record that did not load successfully.
     * @param msg Detailed message identifying the error.
     */
    public void setRecordSchemaNotLoaded(String name, String msg)
    {
        _loadStates.put(name, new LoadRecord(name, NodeType.RECORD_SCHEMA, LoadStateType.NOT_LOADED, msg, null));
    }

    /**
     * Called when a record schema did not load successfully.
     *
     * @param name The name of the record that did not load successfully.
     * @param msg Detailed message identifying the error.
     */
    public void setRecordSchemaNotLoaded(NSName name, String msg)
    {
        setRecordSchemaNotLoaded(name.getFullName(), msg);
    }

    /**
     * Called to remove the loaded state for a record schema.
     * 
     * @param name The name of the record. 
     */
    public void removeRecordSchemaLoaded(NSName name)
    {
        removeRecordSchemaLoaded(name.getFullName());
    }

    /**
     * Called to remove the loaded state for a record schema.
     * 
     * @param name The name of the record.
     */
    public void removeRecordSchemaLoaded(String name)
    {
        // Removes the entry whatever its type or state, so it also clears a service of the same
        // name.
        _loadStates.remove(name);
    }

    /**
     * Get a list of node names.
     * <p>
     * If <code>nodeType</code> and <code>loadState</code> are non-null, it only 
     * returns names whose type matches that specified in <code>nodeType</code> and
     * whose load state matches that specified in <code>loadState</code>.
     * <p>
     * If <code>nodeType</code> is non-null and <code>loadState</code> is null, then 
     * it only returns names matching specified the type.
     * <p>
     * If <code>nodeType</code> is null and <code>loadState</code> is non-null, then 
     * it only returns names matching specified load state.
     *  
     * @param nodeType Determines what type of service names can be returned. If 
     * null, all types are returned. Otherwise, only names with the specified
     * type are returned.
     * 
     * @param loadState Determines the load state for names that are returned.
     * If null, all load states are returned. Otherwise, only names with the 
     * specified load state are returned.
     *
     * @return The list of node names matching the specified criteria. Can be empty.
     */
    protected Set<String> getNameList(NodeType nodeType, LoadStateType loadState)
    {
        Set<String> list = new TreeSet<String>();
        for (String name : _loadStates.keySet())
        {
            // rec.type and rec.loadState are never null for records built by this class, so equals
            // is safe to call.
            LoadRecord rec = _loadStates.get(name);
            
            // Check type
            boolean typeOK = false;
            if (nodeType == null || rec.type.equals(nodeType))
                typeOK = true;
            if (!typeOK)
                continue;

            // Check load state
            boolean loadStateOK = false;
            if (loadState == null || rec.loadState.equals(loadState))
                loadStateOK = true;
            if (!loadStateOK)
                continue;

            // Passed, add real name to list
            list.add(rec.name);
        }

        return list;
    }
    
    /**
     * Returns a list of loaded services, not including the startup or shutdown
     * services.
     *
     * @param startup true to exclude startup services, false to exclude
     *		shutdown services.
     * @return List of loaded services, not including startup or shutdown
     * services.
     */
    public Enumeration getLoadedMinusStartups(boolean startup)
    {
        Set<String> loadedServices = getNameList(NodeType.SERVICE, LoadStateType.LOADED_OK);
        // The returned services are removed by equals on their elements, so only String entries
        // that match full names are taken out.
        List svcs = startup
            ? _package.getStartupServices()
            : _package.getShutdownServices();
        // With no startup or shutdown list configured, every service loaded OK is returned.
        if (svcs == null)
            return new Vector<String>(loadedServices).elements();
        try
        {
			// remove the start/shutdown services from this list.
			loadedServices.removeAll(svcs);
            // only the package services that are not startup/shutdown
            // services remain
			return new Vector<String>(loadedServices).elements();
		}
        catch (Exception e)
        {
			// Callers get null rather than an empty enumeration if removal throws.
			return null;
		}
    }

    /**
     * Called when a service is about to be reloaded or when an exception occurred
     * during shutdown. This means this node is going to be in the load state
     * from the load attempt.
     * 
     * @param name  The name of the node to change load state.
     */
    public void removeLoaded(NSName name)
    {
        removeLoaded(name.getFullName());
    }

    /**
     * Called when a service is about to be reloaded or when an exception occurred
     * during shutdown. This means this node is going to be in the load state
     * from the load attempt.
     * 
     * @param name The name of the service that has already been loaded.
     */
    public void removeLoaded(String name)
    {
        // Removes any entry by that name, not only loaded ones; removeNotLoaded does exactly the
        // same.
        _loadStates.remove(name);
    }

    /**
     * Called when a service is reloaded. This means this service is going to 
     * be in the load state from the load attempt.
     * 
     * @param name The name of the service that will be reloaded.
     */
    public void removeNotLoaded(NSName name)
    {
        removeNotLoaded(name.getFullName());
    }

    /**
     * Called when a service is reloaded. This means this service is going to 
     * be in the load state from the load attempt.
     * 
     * @param name The name of the service that will be reloaded.
     */
    public void removeNotLoaded(String name)
    {
        _loadStates.remove(name);
    }

    /**
     * Called then a record is about to be reloaded. 
     * 
     * @param name The name of the record.
     */
    public void removeRecordSchemaNotLoaded(NSName name)
    {
        removeRecordSchemaNotLoaded(name.getFullName());
    }

    /**
     * Called then a record is about to be reloaded. 
     * 
     * @param name The name of the record.
     */
    public void removeRecordSchemaNotLoaded(String name)
    {
        _loadStates.remove(name);
    }

    /**
     * Returns the load state of a service.
     * 
     * @return true if the service has been already been loaded; false if it 
     * did not load or has not yet been loaded.
     */
    public boolean isLoaded(NSName name)
    {
        return isLoaded(name.getFullName());
    }

    /**
     * Returns the load state of a service. 
     * 
     * @return true if the service has been already been loaded (possibly with
     * warnings); false if it did not load or has not yet been loaded.
     */
    public boolean isLoaded(String name)
    {
        LoadRecord rec = _loadStates.get(name);
        // LOADED_WARNED counts as loaded; an unknown name counts as not loaded.
        return (rec != null && !rec.loadState.equals(LoadStateType.NOT_LOADED));
    }
    
    /**
     * Returns the load state of a service. 
     * 
     * @return true if the service is not loaded; false if it is loaded.
     */
    public boolean isNotLoaded(NSName name)
    {
        return isNotLoaded(name.getFullName());
    }
    
    /**
     * Returns the load state of a service. 
     * 
     * @return true if the service is not loaded; false if it is loaded.
     */
    public boolean isNotLoaded(String name)
    {
        LoadRecord rec = _loadStates.get(name);
        // An unknown name counts as not loaded, so isNotLoaded is always the opposite of isLoaded.
        return (rec == null || rec.loadState.equals(LoadStateType.NOT_LOADED));
    }
    
    /**
     * Returns true if the given package requires a key. 
     * 
     * @return true if the package requires a key; false if it does not.
     */
    public boolean isKeyRequired()
    {
        return _isKeyRequired;
    }
    
    /**
     * Set the package's key required flag.
     * 
     * @param req Set <CODE>true</CODE> to require a key.
     */
    public void setKeyRequired(boolean req)
    {
        _isKeyRequired = req;
    }

    /**
     * Define whether the key is valid.
     * 
     * @return True if the key is valid or false otherwise.
     */
    public boolean isKeyValid()
    {
        return _isKeyValid;
    }
    
    /**
     * Set the state of the key.
     * 
     * @param valid True if the key is valid or false otherwise.
     */
    public void setKeyValid(boolean valid)
    {
        _isKeyValid = valid;
    }

    /**
     * Checks if the package is hidden.
     * 
     * @return True in case a package is hidden or false otherwise.
     */
    public boolean isHidden()
    {
        return _isHidden;
    }
    
    /**
     * Set the state of the hidden flag.
     * 
     * @param isHidden True if the package is hidden.
     */
    public void setHidden(boolean isHidden)
    {
        _isHidden = isHidden;
    }

    /**
     * Gets the list of services that loaded with warnings. Each service will
     * have a list of warnings. This list is copied from the members that track
     * warnings so the caller is free to modify it.
     * <p>
     * Key is the name of the service, value is a list of warning strings. 
     *
     * @return The list of services that loaded successfully but with warnings.
     * An empty, non-null hashtable is returned if there are no warnings to return.
     */
    public Hashtable getLoadedWithWarning()
    {
        // Generate list of services and their warning messages
        Map<String, List<String>> warnings = new TreeMap<String, List<String>>();
        for (String name : _loadStates.keySet())
        {
            LoadRecord rec = _loadStates.get(name);
            // Only records filled through setLoadedWithWarning, or kept in place by setLoaded,
            // have warnings.
            if (rec.warnings.size() > 0)
                warnings.put(rec.name, new Vector<String>(rec.warnings));
        }

        return new Hashtable<String, List<String>>(warnings);
    }

    /**
     * Get a vector of warnings associated with a a node. The vector
     * is <b>not</b> attached to the node and the caller is free to alter it
     * without affecting the warning list stored in the node.
     * <p>
     * The method will return an empty vector if there are no warnings.
     * 
     * @param name The name of the service to query.
     * 
     * @return A vector of warnings associated with the node.
     */
    public Vector getWarnings(NSName name)
    {
        String fullName = name.getFullName();
        LoadRecord rec = _loadStates.get(fullName);
        // Uses the full name as the key, so it matches records set through either the NSName or
        // the String overloads.
        List<String> warnings = (rec == null)
            ? null
            : rec.warnings;

        return (warnings == null) ? new Vector<String>() : new Vector<String>(warnings);
    }
    
    /**
     * Get a count of the number of nodes in this package that have
     * warnings.
     * 
     * @return The number of nodes that have at least one warning.
     */
    public int getLoadWarningCount()
    {
        // Only the count is used; names are unique map keys, so each node adds at most one.
        List<String> warned = new ArrayList<String>();
        for (String name : _loadStates.keySet())
        {
            LoadRecord rec = _loadStates.get(name);
            if (rec.warnings.size() > 0)
                warned.add(rec.name);
        }
        return warned.size();
    }

    /**
     * Called when a service loaded but with warnings.
     * 
     * @param name The name of the Service which loaded with warnings.
     * @param msg The warning generated when trying to load the service.
     */
    public void setLoadedWithWarning(NSName name, String msg)
    {
        String n = name.getFullName();
        setLoadedWithWarning(n, msg);
    }

    /**
     * Called when a service loaded but with warnings.
     * 
     * @param n The namespace qualified name of the node to mark as having
     * loaded with warnings.
     * @param msg The warning generated when trying to load the service.
     */
    public void setLoadedWithWarning(String n, String msg)
    {
        // An existing record is updated in place, so warnings accumulate into a list for that name.
        LoadRecord rec = _loadStates.get(n);
        if (rec == null)
        {
            rec = new LoadRecord(n, NodeType.SERVICE, LoadStateType.LOADED_WARNED, null, null);
            _loadStates.put(n, rec);
        }
        else
        {
            rec.type = NodeType.SERVICE;
            rec.loadState = LoadStateType.LOADED_WARNED;
        }
        rec.warnings.add(msg);
    }
}
