package com.wm.app.b2b.server.dispatcher.wmmessaging;

public enum ClientAuthType
{
    /**
     * Authenticate with user name and password 
     */
    BASIC("basic"),

    /**
     * Client SSL certificate is used for authentication
     */
    SSL("ssl"), 

    /**
     * No client authorization required
     */
    NONE("none");
    
    private final String type;
    
    private ClientAuthType(String name)
    {
        type = name;
    }
    
    public String toString()
    {
        return type;
    }
    
    /**
     * Matches the lower-case config string such as "ssl", not the constant name "SSL"; returns
     * null for null, unknown or differently cased input.
     */
    public static ClientAuthType getEnumForValue(Object value)
    {
        ClientAuthType[] values = values();
        String enumValue = null;
        for (ClientAuthType eachValue : values)
        {
            enumValue = eachValue.toString();
            if (enumValue.equals(value))
            {
                return eachValue;
            }
        }
        
        return null;
    }
}
