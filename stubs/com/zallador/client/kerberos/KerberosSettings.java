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

    public String getClientPrincipal()
    {
        return clientPrincipal;
    }

    public String getClientPassword()
    {
        return clientPassword;
    }

    public String getServicePrincipal()
    {
        return servicePrincipal;
    }

    public String getServicePrincipalForm()
    {
        return servicePrincipalForm;
    }
}
