package com.webmethods.common.cdbc.install;

/**
 * Stand-in for the parameters of one run of the database component installer: the
 * database (JDBC URL, user, password, DBMS type), the action (CREATE, MIGRATE,
 * DROP), the component and the versions.
 */
public class DCIParams
{
    private String userName;
    private String password;
    private String dbmsType;
    private String jdbcURL;
    private String actionName;
    private String componentName;
    private String componentVersion;
    private String fromVersionCode;

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getDbmsType()
    {
        return dbmsType;
    }

    public void setDbmsType(String dbmsType)
    {
        this.dbmsType = dbmsType;
    }

    public String getJdbcURL()
    {
        return jdbcURL;
    }

    public void setJdbcURL(String jdbcURL)
    {
        this.jdbcURL = jdbcURL;
    }

    public String getActionName()
    {
        return actionName;
    }

    public void setActionName(String actionName)
    {
        this.actionName = actionName;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }

    /** The version to create or migrate to; "latest" for the newest one the scripts have. */
    public String getComponentVersion()
    {
        return componentVersion;
    }

    public void setComponentVersion(String componentVersion)
    {
        this.componentVersion = componentVersion;
    }

    public String getFromVersionCode()
    {
        return fromVersionCode;
    }

    public void setFromVersionCode(String fromVersionCode)
    {
        this.fromVersionCode = fromVersionCode;
    }
}
