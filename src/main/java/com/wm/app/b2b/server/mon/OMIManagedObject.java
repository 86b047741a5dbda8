/*
 * Base for managed objects that carry a display name, description, contact info, vendor, version,
 * status and status time as MessageKey attributes. Before the remaining fields are set, the
 * constructor loads durable overrides for display name, description and contact info from the
 * attribute store. Those overrides are keyed by the concrete class name and by systemName plus an
 * attribute suffix. Subclasses decide access through permitGet and permitSet, and the guarded
 * getters and all setters throw ResourceAccessException naming getResourceName when refused.
 * Setters write the new value to the store and into the in-memory MessageKey together.
 */
package com.wm.app.b2b.server.mon;

/**
  * Base class
  */
abstract class OMIManagedObject implements IOMIManagedObject
{
    MessageKey gDisplayName;
    /**
     * Prefix of every durable store key, so it must be assigned before initPersistedFields runs.
     */
    String     gSystemName;
    MessageKey gObjectDescription;
    MessageKey gContactInfo;
    MessageKey gImplementationVendor;
    MessageKey gImplementationVersion;
    MessageKey gObjectStatus;
   
    long       gLastStatusChange;


    /**
     * constructor. Classes extending this class are responsible for logging the usage of attribute access
     */
    OMIManagedObject(MessageKey DisplayName, MessageKey ObjectDescription, MessageKey ContactInfo, MessageKey ImplementationVendor,
                     MessageKey ImplementationVersion, MessageKey ObjectStatus, long LastStatusChange, String systemName)
    {
        super();
        gSystemName = systemName;
        gDisplayName = DisplayName;
        gObjectDescription = ObjectDescription;
        gContactInfo = ContactInfo;

        // Must come after the assignments above, because stored values are applied onto those
        // three MessageKeys and the store key needs gSystemName. getClass reports the concrete
        // subclass here, so each subclass has its own store entries.
        initPersistedFields();

        gImplementationVendor = ImplementationVendor;
        gImplementationVersion = ImplementationVersion;
        gObjectStatus = ObjectStatus;
        gLastStatusChange = LastStatusChange;
    }

     /**
       * Verify if current user has some access network administration proviliges
       * @return true if access is granted
       */
    abstract boolean permitGet();

    /**
     * Verify if current user has set values to the object
     *
     * @return true if access is granted
     */
    abstract boolean permitSet();

    /**
     * Return a desriptive name of the resource
     */
    abstract String getResourceName();

    /**
     * Resolves through the key in the current locale, so when a message key exists a bundle entry
     * takes precedence over a persisted name; returns null when no display name was given.
     */
    public LString getDisplayName() throws ISMException
    {
       if (gDisplayName != null)
       {
           return gDisplayName.getLString();
       }
       return null;
    }

    public void setDisplayName( LString newVal ) throws ISMException
    {
        if (permitSet() == false)
            throw new ResourceAccessException(getResourceName());

        saveDurableAttribute("displayname", gDisplayName, newVal);
    }

    public LString getObjectDescription() throws ISMException
    {
        if (permitGet() == false) 
            throw new ResourceAccessException(getResourceName());

        // Reads the default pair directly instead of resolving the key, so a value saved through
        // setObjectDescription is what callers see.
        if (gObjectDescription != null)
            return new LString(gObjectDescription.getDefaultValue(), gObjectDescription.getDefaultLocale());
        return null;
    }

    public void setObjectDescription( LString newVal ) throws ISMException
    {
        if (permitSet() == false)
            throw new ResourceAccessException(getResourceName());

        saveDurableAttribute("objectdescription", gObjectDescription, newVal);
    }

    public LString getContactInfo() throws ISMException
    {
        if (permitGet() == false)
            throw new ResourceAccessException(getResourceName());

        if (gContactInfo != null)
            return new LString(gContactInfo.getDefaultValue(), gContactInfo.getDefaultLocale());

        return null;
    }

    public void setContactInfo( LString newVal ) throws ISMException
    {
        if (permitSet() == false)
            throw new ResourceAccessException(getResourceName());

        saveDurableAttribute("contactinfo", gContactInfo, newVal);
    }

    public LString getImplementationVendor() throws ISMException
    {
        if (permitGet() == false) 
            throw new ResourceAccessException(getResourceName());

        // Requires a non-null vendor MessageKey; there is no null guard here, unlike the
        // description and contact getters.
        return gImplementationVendor.getLString();
    }

    public LString getImplementationVersion() throws ISMException
    {
        if (permitGet() == false) 
            throw new ResourceAccessException(getResourceName());

        return gImplementationVersion.getLString();
    }

    public long getLastStatusChange() throws ISMException
    {
        if (permitGet() == false) 
            throw new ResourceAccessException(getResourceName());
        return gLastStatusChange;
    }

    public String getObjectStatus() throws ISMException
    {
        if (permitGet() == false) 
            throw new ResourceAccessException(getResourceName());
        
        return gObjectStatus.getValue();
    }

    /**
     * A missing store entry leaves the constructor-supplied default untouched. Example: systemName
     * srvA and attribute contactinfo give store key srvAcontactinfo under the concrete class name.
     * The attribute must be non-null whenever a stored value exists.
     */
    void initDurableAttribute( String attributeName, MessageKey attribute )
    {
        LString value = Util.getAttributeFromStore(this.getClass().getName(),
                                                   gSystemName + attributeName);

        if (value != null)
        {
            attribute.setLString(value);
        }
    }

    /**
     * Persists first and updates memory second, so if the store call throws, the in-memory value
     * stays as it was.
     */
    void saveDurableAttribute( String attributeName, MessageKey attribute, LString newVal )
    {
        Util.saveAttributeToStore(this.getClass().getName(),
                                  gSystemName + attributeName,
                                  newVal);

        attribute.setLString(newVal);
    }

    /**
     * load the durable attributes from the attribute store
     */
    void initPersistedFields()
    {
        //NOTE: the names of durable attributes are store keys and shall not be modified
        initDurableAttribute("displayname", gDisplayName);
        initDurableAttribute("objectdescription", gObjectDescription);
        initDurableAttribute("contactinfo", gContactInfo);
    }
}
