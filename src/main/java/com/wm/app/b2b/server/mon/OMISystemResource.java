/*
 * Gives a managed system resource a durable "location" attribute: construction registers an empty
 * key under that name, reads return its localized text, and writes pass a permission check before
 * being saved through the base class's durable-attribute storage.
 */
package com.wm.app.b2b.server.mon;

/**
  * Base class for resources that can be administered through the server
  */
abstract class OMISystemResource extends OMIManagedObject implements IOMISystemResource
{
    MessageKey gObjectLocation;

    OMISystemResource(MessageKey DisplayName, MessageKey ObjectDescription, MessageKey ContactInfo,
                      MessageKey ImplementationVendor, MessageKey ImplementationVersion, MessageKey ObjectStatus,
                      long LastStatusChange, String systemName)
    {
        super(DisplayName, ObjectDescription, ContactInfo, ImplementationVendor, ImplementationVersion,
                 ObjectStatus, LastStatusChange, systemName);

        initObjectLocation();
    }

    void initObjectLocation()
    {


        // A fresh empty key is created on every call, so calling this again replaces any earlier
        // location.
        gObjectLocation = new MessageKey();

        initDurableAttribute("location", gObjectLocation);
    }

    public LString getObjectLocation()
    {
        if (gObjectLocation != null)
        {
            return gObjectLocation.getLString();
        }
        return null;
    }

    public void setObjectLocation( LString newVal ) throws ISMException
    {
        // When setting is not permitted, this throws before saving, leaving the stored location
        // unchanged.
        if (permitSet() == false)
            throw new ResourceAccessException(getResourceName());

        saveDurableAttribute("location", gObjectLocation, newVal);
    }
}
