package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.List;
import java.util.Map;

/**
 * A WS-Addressing endpoint reference of an endpoint alias: the address with its attributes,
 * reference parameters, metadata and extension elements (as XML strings).
 */
public class EndpointReference
{
    private String address;
    private Map<String, String> attributes;
    private Map<String, String> addressAttributes;
    private Map<String, String> metadataAttributes;
    private List<String> referenceParameters;
    private List<String> metadataList;
    private List<String> extensibleElements;

    /**
     * Only the address is set. Every other part stays null, and getAsData then leaves out the
     * three lists.
     */
    public EndpointReference(String address)
    {
        this.address = address;
    }

    public EndpointReference(IData d)
    {
        // These are the same keys getAsData writes. The metadata list is stored under "metadata",
        // not "metadataList".
        address = WSData.str(d, "address");
        attributes = WSData.map(d, "attributes");
        addressAttributes = WSData.map(d, "addressAttributes");
        metadataAttributes = WSData.map(d, "metadataAttributes");
        referenceParameters = WSData.strings(d, "referenceParameters");
        metadataList = WSData.strings(d, "metadata");
        extensibleElements = WSData.strings(d, "extensibleElements");
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        WSData.put(d, "address", address);
        WSData.put(d, "attributes", WSData.fromMap(attributes));
        WSData.put(d, "addressAttributes", WSData.fromMap(addressAttributes));
        WSData.put(d, "metadataAttributes", WSData.fromMap(metadataAttributes));
        // The lists are written as String arrays, and only when they are set.
        if (referenceParameters != null)
            WSData.put(d, "referenceParameters", referenceParameters.toArray(new String[referenceParameters.size()]));
        if (metadataList != null)
            WSData.put(d, "metadata", metadataList.toArray(new String[metadataList.size()]));
        if (extensibleElements != null)
            WSData.put(d, "extensibleElements", extensibleElements.toArray(new String[extensibleElements.size()]));
        return d;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * The getters return the maps and lists held here, so a caller's change to them changes this
     * reference.
     */
    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public Map<String, String> getAddressAttributes()
    {
        return addressAttributes;
    }

    public Map<String, String> getMetadataAttributes()
    {
        return metadataAttributes;
    }

    public List<String> getReferenceParameters()
    {
        return referenceParameters;
    }

    public List<String> getMetadataList()
    {
        return metadataList;
    }

    public List<String> getExtensibleElements()
    {
        return extensibleElements;
    }
}
