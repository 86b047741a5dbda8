package com.webmethods.common.cdbc.install;

/**
 * Stand-in for a database component installed in a database, with its version.
 */
public class Component
{
    private final String componentName;
    private final String version;

    public Component(String componentName, String version)
    {
        this.componentName = componentName;
        this.version = version;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public String getVersion()
    {
        return version;
    }
}
