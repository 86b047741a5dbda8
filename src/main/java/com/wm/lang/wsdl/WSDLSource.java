package com.wm.lang.wsdl;

/**
 * A WSDL or schema document a web service descriptor was made from: where it was found and
 * its content.
 */
public class WSDLSource
{
    private final String location;
    private final String content;

    /**
     * ISImportsResolver matches the location by exact string equality, so it must be written
     * exactly as imports resolve to.
     */
    public WSDLSource(String location, String content)
    {
        this.location = location;
        this.content = content;
    }

    public String getLocation()
    {
        return location;
    }

    public String getContent()
    {
        return content;
    }
}
