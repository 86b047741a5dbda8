package com.zallador.client.kerberos;

/**
 * Stand-in for the client library's Kerberos settings of an endpoint: the JAAS
 * context to log in with, the client principal and password, and the service
 * principal with its form ("username" or "hostbased").
 */
public class KerberosSettings
{
    private String jaasContext;
    private String clientPrincipal;
    private String clientPassword;
    private String servicePrincipal;
    private String servicePrincipalForm;

    public String getJaasContext()
    {
        return jaasContext;
    }

    public void setJaasContext(String jaasContext)
    {
        this.jaasContext = jaasContext;
    }

    public String getClientPrincipal()
    {
        return clientPrincipal;
    }

    public void setClientPrincipal(String clientPrincipal)
    {
        this.clientPrincipal = clientPrincipal;
    }

    public String getClientPassword()
    {
        return clientPassword;
    }

    public void setClientPassword(String clientPassword)
    {
        this.clientPassword = clientPassword;
    }

    public String getServicePrincipal()
    {
        return servicePrincipal;
    }

    public void setServicePrincipal(String servicePrincipal)
    {
        this.servicePrincipal = servicePrincipal;
    }

    public String getServicePrincipalForm()
    {
        return servicePrincipalForm;
    }

    public void setServicePrincipalForm(String servicePrincipalForm)
    {
        this.servicePrincipalForm = servicePrincipalForm;
    }
}
