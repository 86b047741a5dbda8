package com.wm.lang.ns.rsd;

/**
 * The HTTP method a REST operation answers; DEFAULT answers any method without its own service.
 */
public enum RESTOperationType
{
    /**
     * Each constant's argument is the node name of the service in a resource folder.
     */
    GET("_get"), PUT("_put"), POST("_post"), PATCH("_patch"), DELETE("_delete"), DEFAULT("_default");

    private final String serviceName;

    RESTOperationType(String serviceName)
    {
        this.serviceName = serviceName;
    }

    /** The name of the service in a resource folder that handles this method. */
    public String getServiceName()
    {
        return serviceName;
    }

    /** The type for a REST service's node name (<code>_get</code>...); null for any other name. */
    public static RESTOperationType forServiceName(String name)
    {
        // Matching is case-sensitive and exact, so "_GET" or a name with spaces gives null.
        for (RESTOperationType t : values())
            if (t.serviceName.equals(name))
                return t;
        return null;
    }
}
