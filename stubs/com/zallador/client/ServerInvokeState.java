package com.zallador.client;

/**
 * Stand-in for the state that the client library reads when it runs inside the
 * server: the invoking user, tenant and stage of the current invocation.
 */
public class ServerInvokeState
{
    private String userName;
    private String tenantId;
    private String stage;

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    public void setStage(String stage)
    {
        this.stage = stage;
    }
}
